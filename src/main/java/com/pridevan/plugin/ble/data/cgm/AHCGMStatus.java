/*
 * Decodes a CGM status packet into battery, sampling interval, magnetic state and firmware
 * version, plus a start time and init time for long packets. The constructor picks the layout by
 * length: more than 7 bytes means the long form, which begins with a 7-byte timestamp, and
 * anything else means the short 4-byte form. Multi-byte fields are big-endian, and the setters let
 * callers overwrite decoded values afterwards.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHCGMStatus extends IDeviceData {

    public AHCGMStatus(byte[] data) {
        // The raw bytes are kept even when they are empty or null; the early return then leaves
        // every decoded field at its default (0 or null).
        this.srcData = data;
        if (data == null || data.length == 0) {
            return;
        }

        int dataLength = data.length;
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // The long form needs 16 bytes: year(2), month, day, hour, minute, second, initTime(2),
        // interval(2), battery, version, magneticState. A packet of 8 to 15 bytes runs out, and
        // ByteBuffer throws BufferUnderflowException.
        if (dataLength > 7) {
            buffer = buffer.order(ByteOrder.BIG_ENDIAN);
            int year = toUnsignedInt(buffer.getShort());
            int month = toUnsignedInt(buffer.get());
            int day = toUnsignedInt(buffer.get());
            // A zero day is raised to 1 so formatTime gets a valid day of month.
            if (day <= 0) {
                day = 1;
            }
            int hour = toUnsignedInt(buffer.get());
            int minute = toUnsignedInt(buffer.get());
            int second = toUnsignedInt(buffer.get());
            startTime = BTCurrentTime.formatTime(year, month, day, hour, minute, second);

            // Big-endian, so bytes 0x01 0x2C give 300.
            initTime = toUnsignedInt(buffer.getShort());
            interval = toUnsignedInt(buffer.getShort());
            battery = toUnsignedInt(buffer.get());
            int version = toUnsignedInt(buffer.get());
            int major, mid, minor;
            // The version byte holds three decimal digits: 123 gives "1.2.3" and 45 gives "0.4.5".
            major = version / 100;
            mid = (version / 10) % 10;
            minor = version % 10;
            this.version = String.format("%d.%d.%d", major, mid, minor);
            magneticState = toUnsignedInt(buffer.get());
            return;
        }

        // The short form is 4 bytes: battery, version, magneticState, then interval as a single
        // byte. startTime and initTime stay 0, and input of 1 to 3 bytes throws
        // BufferUnderflowException.
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        battery = toUnsignedInt(buffer.get());
        int version = toUnsignedInt(buffer.get());
        int major, mid, minor;
        major = version / 100;
        mid = (version / 10) % 10;
        minor = version % 10;
        this.version = String.format("%d.%d.%d", major, mid, minor);
        magneticState = toUnsignedInt(buffer.get());
        interval = toUnsignedInt(buffer.get());
    }

    private int battery;    //电量
    private int interval;   //采样间隔
    private int magneticState;
    private long startTime;
    private int initTime;
    /**
     * Neither layout fills this; only setRuntime does.
     */
    private int runtime;
    private String version; //传感版本号

    public int getBattery() {
        return battery;
    }

    public int getInitTime() {
        return initTime;
    }

    public int getInterval() {
        return interval;
    }

    public int getMagneticState() {
        return magneticState;
    }

    public int getRuntime() {
        return runtime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getVersion() {
        return version;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setInitTime(int initTime) {
        this.initTime = initTime;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMagneticState(int magneticState) {
        this.magneticState = magneticState;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "AHCGMStatus{" +
                ", battery=" + battery +
                ", interval=" + interval +
                ", magneticState=" + magneticState +
                ", startTime=" + startTime +
                ", initTime=" + initTime +
                ", runtime=" + runtime +
                ", version='" + version + '\'' +
                '}';
    }
}
