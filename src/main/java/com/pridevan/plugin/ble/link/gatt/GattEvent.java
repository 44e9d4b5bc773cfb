/*
 * Describes one queued GATT operation: the gatt, an optional target characteristic or
 * WriteCallbackData, the operation kind in status, and an MTU for RequestMtu. Service and
 * characteristic ids come from the characteristic when it is set, else from the write data.
 * getDescription builds the log line and appends the write data only when printable is set.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * 类/接口功能摘要：
 *   一个 GATT 操作（读、写、开关通知、MTU）或一个完成标记，由 GattEventProcessor 逐个执行
 */
public class GattEvent {
    private final BluetoothGatt gatt;
    private final WriteCallbackData writeCallbackData;
    private BluetoothGattCharacteristic characteristic;
    /**
     * This stays Unknown until setStatus is called; a RequestMtu event also needs setMtu.
     */
    private CharacteristicStatus status = CharacteristicStatus.Unknown;
    /**
     * Read only when status is RequestMtu; it is 0 until set.
     */
    private int mtu;
    /**
     * Label written into the log with the event.
     */
    private String printLabel;
    /**
     * Whether the event's data may be logged.
     */
    private boolean printable;

    public GattEvent(BluetoothGatt gatt) {
        // With no write data, the ids can come only from a characteristic set later.
        this(gatt, null);
    }

    public GattEvent(BluetoothGatt gatt, WriteCallbackData writeCallbackData) {
        this.gatt = gatt;
        this.writeCallbackData = writeCallbackData;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public WriteCallbackData getWriteCallbackData() {
        return writeCallbackData;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public CharacteristicStatus getStatus() {
        return status;
    }

    public void setStatus(CharacteristicStatus status) {
        this.status = status;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setPrintLabel(String printLabel) {
        this.printLabel = printLabel;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    /**
     * From the characteristic, else from the write callback data; null when neither has it.
     */
    public UUID getServiceId() {
        if (characteristic != null && characteristic.getService() != null) {
            return characteristic.getService().getUuid();
        }
        return writeCallbackData != null ? writeCallbackData.getServiceUuid() : null;
    }

    public UUID getCharacteristicId() {
        if (characteristic != null) {
            return characteristic.getUuid();
        }
        return writeCallbackData != null ? writeCallbackData.getCharacteristicUuid() : null;
    }

    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        // An event with no characteristic and no write data prints as Unknown[null/null].
        builder.append(status).append("[").append(getServiceId()).append("/").append(getCharacteristicId()).append("]");
        if (CharacteristicStatus.RequestMtu == status) {
            builder.append("; mtu=").append(mtu);
        }
        if (printLabel != null) {
            builder.append("; label=").append(printLabel);
        }
        // The write data's toString is added only when printable is true and write data exists.
        if (printable && writeCallbackData != null) {
            builder.append("; ").append(writeCallbackData);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Wraps the same text as getDescription, so logs and toString match.
        return "GattEvent{" + getDescription() + "}";
    }
}
