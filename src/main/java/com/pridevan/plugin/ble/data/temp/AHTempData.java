/*
 * Parses temperature frames from the device into one record holding temperature, mode, record
 * number and measurement time. The byte-array constructor goes by length: four bytes are a live
 * reading stamped with the current time, eight or more are a stored record with its own date, and
 * null or any other short frame marks the end of a sync, reported by isEndResp. The second
 * constructor parses only the newer sync-data response layout, which has its own mode byte and a
 * seconds byte.
 */
package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHTempData extends IDeviceData {
    private AHTempMode mode;
    private float temp;
    /**
     * Reading in degrees at full hundredths precision; temp holds the same reading rounded to one
     * decimal.
     */
    private double value;
    private int num;
    private boolean historyMarker;
    /**
     * Never filled by parsing, only through the setter.
     */
    private int deviceType;
    private boolean endResp; // 同步结果结束标准

    public AHTempData(byte[] data) {
        this.srcData = data;

        // Live frame, big-endian: record number byte, unsigned 16-bit temperature in hundredths,
        // mode byte.
        if ((data != null) && (data.length == 4)) {          //实时
            this.historyMarker = false;
            ByteBuffer buf= ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            num = toUnsignedInt(buf.get());
            // For example, raw 3657 gives 36.57 here, and temp then rounds it to 36.6.
            value = toUnsignedInt(buf.getShort()) * 0.01;
            this.temp = (float)value;
            temp = (float) (Math.round(temp*10) * 0.1);// round to one decimal place
            mode = AHTempMode.getMode(toUnsignedInt(buf.get()));
            this.utc = System.currentTimeMillis()/1000;
        } else if( (data == null) || (data.length < 8) ){
            this.endResp = true; // 同步结束
            return;
        } else {   //历史
            this.historyMarker = true;
            System.err.println("his data="+BleByteUtils.toHexString(data));
            // Stored-record layout reads exactly eight bytes: number, year since 2000, month byte,
            // day, hour, minute, 16-bit temperature; any extra bytes are ignored.
            ByteBuffer buf= ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            num = toUnsignedInt(buf.get());
            int year = 2000 + toUnsignedInt(buf.get());
            int month =toUnsignedInt(buf.get());
            int day = toUnsignedInt(buf.get());
            if (day<= 0) {
                day= 1;
            }
            // high nibble holds the mode, low nibble the month
            mode = AHTempMode.getMode((month & 0xf0) >> 4);
            // For example, a month byte of 0x25 gives mode 2 and month 5; a zero month or day is
            // raised to 1.
            month &= 0x0f;
            if (month<= 0) {
                month = 1;
            }
            int hour = toUnsignedInt(buf.get());
            int min= toUnsignedInt(buf.get());
            int rawTemp = toUnsignedInt(buf.getShort());
            System.err.println("his data="+BleByteUtils.toHexString(data)+"; year="+year+"; month="+month+"; day="+day+"; minute="+min);
            value = rawTemp * 0.01;
            this.temp = (float)value;
            temp = (float) (Math.round(temp*10) * 0.1);// round to one decimal place
            this.utc = BTCurrentTime.formatTime(year, month ,day,hour,min);
        }
        this.measureTime = IDeviceData.formatUtc(utc);
    }

    public AHTempData(AHTempCmd cmd, byte[]data) {
        this.srcData = data;
        // Only NewSyncDataResp is parsed; any other command keeps just srcData and leaves every
        // other field at its default.
        if(cmd == AHTempCmd.NewSyncDataResp){
            this.endResp = false;
            // Here a null or one-byte payload is the end marker, unlike the under-eight-bytes rule
            // of the first constructor.
            if( (data == null) || (data.length == 1) ){
                this.endResp = true; // 同步结束
                return;
            } else {    //历史
                this.historyMarker = true;
                // The new layout needs eleven big-endian bytes: mode, number, year since 2000,
                // month, day, hour, minute, second, 16-bit temperature in hundredths. The month
                // byte is used whole with no mode nibble, and only the day is raised from 0 to 1.
                ByteBuffer buf= ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                mode = AHTempMode.getMode(toUnsignedInt(buf.get()));
                num = toUnsignedInt(buf.get());
                int year = 2000 + toUnsignedInt(buf.get());
                int month = toUnsignedInt(buf.get());
                int day = toUnsignedInt(buf.get());
                if (day<= 0) {
                    day = 1;
                }
                int hour = toUnsignedInt(buf.get());
                int min = toUnsignedInt(buf.get());
                int second = toUnsignedInt(buf.get());
                int rawTemp = toUnsignedInt(buf.getShort());
                System.err.println("his data="+BleByteUtils.toHexString(data)+"; year="+year+"; month="+month+"; day="+day+"; minute="+min);
                value = rawTemp * 0.01;
                temp = (float) (Math.round((float)value*10) * 0.1);// round to one decimal place
                this.utc = BTCurrentTime.formatTime(year, month ,day,hour,min,second);
            }
            this.measureTime = IDeviceData.formatUtc(utc);
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public AHTempMode getMode() {
        return mode;
    }

    public int getNum() {
        return num;
    }

    public float getTemp() {
        return temp;
    }

    public double getValue() {
        return value;
    }

    public boolean isEndResp() {
        return endResp;
    }

    public boolean isHistoryMarker() {
        return this.historyMarker;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEndResp(boolean endResp) {
        this.endResp = endResp;
    }

    public void setHistoryMarker(boolean historyMarker) {
        this.historyMarker = historyMarker;
    }

    public void setMode(AHTempMode mode) {
        this.mode = mode;
    }

    public void setNum(int num) {
        this.num = num;
    }
    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AHTempData{" +
                ", cmd=" + cmd +
                ", temp=" + temp +
                ", value=" + value +
                ", mode=" + mode +
                ", measureTime='" + measureTime + '\'' +
                ", utc=" + utc +
                ", num=" + num +
                ", historyMarker=" + historyMarker +
                ", deviceType=" + deviceType +
                '}';
    }
}
