package com.pridevan.plugin.ble.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * Device time fields to and from epoch seconds. Times are read and written in the local time
 * zone; month is 1-12 on the wire.
 */
public class BTCurrentTime {
    private long utc;

    /**
     * SIG Date Time, 7 little-endian bytes: year(2), month, day, hour, minute, second.
     */
    public BTCurrentTime(byte[] dateTime) {
        ByteBuffer buffer = ByteBuffer.wrap(dateTime).order(ByteOrder.LITTLE_ENDIAN);
        int year = buffer.getShort() & 0xFFFF;
        int month = buffer.get() & 0xFF;
        int day = buffer.get() & 0xFF;
        int hour = buffer.get() & 0xFF;
        int minute = buffer.get() & 0xFF;
        int second = buffer.get() & 0xFF;
        this.utc = formatTime(year, month, day, hour, minute, second);
    }

    public static long formatTime(int year, int month, int day, int hour, int minute) {
        return formatTime(year, month, day, hour, minute, 0);
    }

    public static long formatTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * SIG Current Time, 10 bytes: year(2, little-endian), month, day, hour, minute, second,
     * day of week (1 Monday .. 7 Sunday), fractions256, adjust reason.
     */
    public static byte[] getSigCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }
        ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        putDateTime(buffer, calendar);
        buffer.put((byte) dayOfWeek);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        return buffer.array();
    }

    /**
     * 7 bytes as the CGM frames carry a time: year(2, big-endian), month, day, hour, minute,
     * second.
     */
    public static byte[] getCgmProtocolTime() {
        Calendar calendar = Calendar.getInstance();
        ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN);
        putDateTime(buffer, calendar);
        return buffer.array();
    }

    /**
     * 6 bytes: year - 2000, month, day, hour, minute, second.
     */
    public static byte[] getBpmTime() {
        Calendar calendar = Calendar.getInstance();
        return new byte[]{
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)
        };
    }

    /**
     * Same layout as getBpmTime.
     */
    public static byte[] getBpmSystemTime() {
        return getBpmTime();
    }

    /**
     * year(2, in the buffer's byte order), month, day, hour, minute, second.
     */
    private static void putDateTime(ByteBuffer buffer, Calendar calendar) {
        buffer.putShort((short) calendar.get(Calendar.YEAR));
        buffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
        buffer.put((byte) calendar.get(Calendar.DAY_OF_MONTH));
        buffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
        buffer.put((byte) calendar.get(Calendar.MINUTE));
        buffer.put((byte) calendar.get(Calendar.SECOND));
    }

    public long getUtc() {
        return utc;
    }
}
