/*
 * Holds one packet write as it travels with its write event. GattEventProcessor reads the service
 * and characteristic UUIDs, write type and data to find and write the characteristic. The other
 * fields ride along for whoever handles the result. Unset fields keep Java defaults: 0, null or
 * false.
 */
package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

/**
 * 类/接口功能摘要：
 *   写特征的回调数据，随写事件原路返回
 * writeType carries the GATT write type, type the command, msgKey the push message key; index is the
 * 1-based packet number of total packets.
 */
public class WriteCallbackData {
    private int type;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * Left at 0, the processor keeps the characteristic's current write type.
     */
    private int writeType;
    private String msgKey;
    private byte[] data;
    private int index;
    private int total;
    private boolean success;

    public void setType(int type) {
        this.type = type;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public void setWriteType(int writeType) {
        this.writeType = writeType;
    }

    public int getWriteType() {
        return writeType;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getMsgKey() {
        return msgKey;
    }

    /**
     * A write that carries a message key belongs to a pushed message.
     */
    public boolean isPushMessage() {
        // Only null counts as not a push; an empty key still marks a push message.
        return msgKey != null;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns index, the 1-based packet number: for packet 2 of 5 this is 2.
     */
    public int getWrittenCount() {
        return index;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalCount() {
        return total;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // For example, packet 2 of 5 prints as "packet=2/5".
        return "WriteCallbackData{cmd=" + type + ", writeType=" + writeType + ", key=" + msgKey + ", packet=" + index + "/" + total + ", success=" + success + "}";
    }
}
