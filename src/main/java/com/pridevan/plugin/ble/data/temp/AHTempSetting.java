package com.pridevan.plugin.ble.data.temp;

import aoj.session.AojPacket;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHTempSetting extends BTDeviceSyncSetting {

    public AHTempSetting(AHTempCmd cmd) {
        this.cmd = cmd.getValue();
    }

    /**
     * The frame is laid out like a device frame: 0xAA, device type, command, payload length, the
     * payload, then the XOR of every byte after 0xAA.
     */
    private byte[] formatBytes(byte[] payload) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(5 + payload.length).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) AojPacket.PACKET_CMD_TEMP);
        byteBuffer.put((byte) BTDeviceType.Thermometer.getValue());
        byteBuffer.put((byte) this.cmd);
        byteBuffer.put((byte) payload.length);
        byteBuffer.put(payload);
        int xor = 0;
        for (int i = 1; i < byteBuffer.position(); i++) {
            xor ^= byteBuffer.get(i);
        }
        byteBuffer.put((byte) xor);
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The time commands carry year - 2000, month, day, hour, minute, second, as the history
        // records do (the getBpmTime layout); every other command pads its payload with one zero
        // byte.
        if (this.cmd == AHTempCmd.NewSyncTime.getValue() || this.cmd == AHTempCmd.SyncTime.getValue()) {
            return formatBytes(BTCurrentTime.getBpmTime());
        }
        return formatBytes(new byte[]{0});
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public String toString() {
        return "AHTempSetting{" +
                ",cmd=" + cmd +
                '}';
    }
}
