/*
 * Builds outgoing continuous glucose monitor command frames. encodeCmdBytes writes a body made of
 * the glucose meter device type byte, the opcode byte and a payload: the current time for
 * SyncTime, the interval for ConfigMode, otherwise a single zero. formatBytes then wraps it as
 * 0xAA, a two-byte length, the body and an XOR checksum.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHCGMSetting extends BTDeviceSyncSetting {
    /**
     * Sent only for ConfigMode, as one byte, so values above 255 lose their high bits.
     */
    private int interval;

    public AHCGMSetting(AHCGMCmd cmd){
        this.cmd = cmd.getValue();
    }

    /**
     * XORs every byte in turn; the int may carry sign-extended high bits from negative bytes, but
     * only the low 8 bits are sent.
     */
    private int checkXor(byte[] bytes) {
        int xor = 0;
        for (byte b : bytes) {
            xor = b ^ xor;
        }
        return xor;
    }

    private byte[] formatBytes(byte[] bytes){
        // 数据长度
        ByteBuffer byteBuffer = ByteBuffer.allocate(20 + bytes.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // The length is the body plus 3, covering the two length bytes and the checksum but not
        // the 0xAA header; a 3-byte body gives 6 and a 7-byte frame in all.
        byteBuffer.putShort((short)(bytes.length + 3));
        byteBuffer.put(bytes);
        bytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

        // 校验
        int xor = checkXor(bytes);

        // The checksum covers the length bytes and the body and is computed before 0xAA is
        // prepended, so the header is excluded from it.
        byteBuffer = ByteBuffer.allocate(20 + bytes.length).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) 0xAA);
        byteBuffer.put(bytes);
        byteBuffer.put((byte)xor);
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    @Override
    public byte[] encodeCmdBytes() {
        if(this.cmd == AHCGMCmd.SyncTime.getValue()){
            byte[] bytes = BTCurrentTime.getCgmProtocolTime();
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte)BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte)this.cmd);
            byteBuffer.put(bytes);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(this.cmd == AHCGMCmd.ConfigMode.getValue()){
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte)BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte)this.cmd);
            byteBuffer.put((byte)this.interval);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else{
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte)BTDeviceType.BloodGlucoseMeter.getValue());
            byteBuffer.put((byte)this.cmd);
            byteBuffer.put((byte)0);
            return formatBytes(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return "AHCGMSetting{" +
                ",interval=" + interval +
                ",cmd=" + cmd +
                '}';
    }
}
