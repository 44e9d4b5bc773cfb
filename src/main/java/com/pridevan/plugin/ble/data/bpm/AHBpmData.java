/*
 * Decodes one blood pressure frame entirely in its constructor; the getters only return what it
 * stored. The frame length picks the path: an error path with the receive time, or a full reading
 * that reads the device time when enough bytes follow.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A measurement result, big-endian: 0xCC, user, systolic(2), diastolic(2), pulse, then
 * optionally the time as year - 2000, month, day, hour, minute[, second]. Without a time the
 * receive time is used. A payload too short for diastolic and pulse is an error report, and its
 * systolic field holds the error code.
 */
public class AHBpmData extends IDeviceData {
    private int userNumber;
    private int systolic;
    private int diastolic;
    private int pulse;
    private boolean error;

    public AHBpmData(byte[] srcData) {
        this.srcData = srcData;
        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        this.cmd = toUnsignedInt(buffer.get());
        // A one-byte frame leaves the user number at 0.
        this.userNumber = buffer.hasRemaining() ? toUnsignedInt(buffer.get()) : 0;
        // Seven bytes are cmd, user, two 2-byte pressures and pulse. For example, the 4-byte frame
        // CC 01 00 05 gives error true, user 1 and systolic 5.
        if (srcData.length < 7) {
            this.error = true;
            if (buffer.remaining() >= 2) {
                this.systolic = toUnsignedInt(buffer.getShort());
            } else if (buffer.hasRemaining()) {
                // A 3-byte frame has one byte left, and that byte is read as the code.
                this.systolic = toUnsignedInt(buffer.get());
            }
            this.utc = System.currentTimeMillis() / 1000;
            this.measureTime = IDeviceData.formatUtc(utc);
            return;
        }
        // Read unsigned, so 0xFFFF gives 65535 rather than -1.
        this.systolic = toUnsignedInt(buffer.getShort());
        this.diastolic = toUnsignedInt(buffer.getShort());
        this.pulse = toUnsignedInt(buffer.get());
        // Five bytes cover year through minute, with the year byte plus 2000; a sixth byte is
        // taken as seconds, otherwise seconds are 0.
        if (buffer.remaining() >= 5) {
            int year = 2000 + toUnsignedInt(buffer.get());
            int month = toUnsignedInt(buffer.get());
            int day = toUnsignedInt(buffer.get());
            int hour = toUnsignedInt(buffer.get());
            int minute = toUnsignedInt(buffer.get());
            int second = buffer.hasRemaining() ? toUnsignedInt(buffer.get()) : 0;
            // Converted in the local time zone; the month is 1-based here, as formatTime expects.
            this.utc = BTCurrentTime.formatTime(year, month, day, hour, minute, second);
        } else {
            this.utc = System.currentTimeMillis() / 1000;
        }
        this.measureTime = IDeviceData.formatUtc(utc);
    }

    public int getSystolic() {
        return systolic;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public boolean isError() {
        return error;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    @Override
    public String toString() {
        return "AHBpmData{" +
                ", userNumber=" + userNumber +
                ", systolic=" + systolic +
                ", diastolic=" + diastolic +
                ", pulse=" + pulse +
                ", error=" + error +
                ", measureTime='" + measureTime + '\'' +
                '}';
    }
}
