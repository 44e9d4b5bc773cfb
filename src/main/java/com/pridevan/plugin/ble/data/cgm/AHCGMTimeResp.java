/*
 * Parses a CGM time response made of a status byte followed by a 4-byte big-endian runtime, so at
 * least 5 bytes are needed.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHCGMTimeResp extends IDeviceData {

    public AHCGMTimeResp(byte[] data) {
        srcData = data;
        if (data == null || data.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        int code = toUnsignedInt(buffer.get());
        // Only a status byte of 0 counts as success.
        respCode = code == 0;
        // This is read as a signed int without toUnsignedInt, so a leading byte of 0x80 or higher
        // yields a negative runtime.
        runtime = buffer.getInt();
    }

    private boolean respCode;
    private int runtime;

    public int getRuntime() {
        return runtime;
    }

    public boolean isRespCode() {
        return respCode;
    }

    public void setRespCode(boolean respCode) {
        this.respCode = respCode;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    @Override
    public String toString() {
        return "AHCGMTimeResp{" +
                ",respCode=" + respCode +
                ",runtime=" + runtime +
                '}';
    }
}
