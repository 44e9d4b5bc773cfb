/*
 * Reads a record count from the first two bytes of a CGM summary packet, big-endian, and keeps the
 * raw bytes in srcData.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHCGMSummary extends IDeviceData {

    private int count;

    public AHCGMSummary(byte[] data) {
        this.srcData = data;
        if (data == null || data.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        // Bytes 0x00 0x0A give 10. A one-byte packet throws BufferUnderflowException, and any
        // extra bytes are ignored.
        count = toUnsignedInt(buffer.getShort());
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "AHCGMSummary{" +
                ", count=" + count +
                '}';
    }
}
