/*
 * Decodes one continuous glucose monitor reading from a 13-byte big-endian record. The record
 * holds a two-byte year, then month, day, hour, minute and second bytes, a two-byte temperature in
 * tenths, and four bytes holding the glucose value as float bits. LatestDataResp records are
 * parsed without a length check, while SyncDataResp records shorter than 13 bytes are taken as the
 * end of a history transfer. The parsed date becomes utc and measureTime through BTCurrentTime and
 * IDeviceData.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBloodSugarData extends IDeviceData {

    private double value;
    private int srcValue;

    private double temperature;
    private boolean historyMarker;
    private int index;

    public AHBloodSugarData(AHCGMCmd cmd, byte[] srcData) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        // A null or empty payload leaves every field at its default, with historyMarker false.
        if(srcData != null && srcData.length > 0){
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            if(this.cmd == AHCGMCmd.LatestDataResp.getValue()){
                this.historyMarker = false;
                // Fewer than 13 bytes on this path throws BufferUnderflowException, since there is
                // no length guard here.
                int year = toUnsignedInt(byteBuffer.getShort());
                int month = toUnsignedInt(byteBuffer.get());
                int day = toUnsignedInt(byteBuffer.get());
                // A zero day byte is replaced with 1 before the date is formatted.
                if(day <= 0) day = 1;
                int hour = toUnsignedInt(byteBuffer.get());
                int minute = toUnsignedInt(byteBuffer.get());
                int seconds = toUnsignedInt(byteBuffer.get());
                System.err.println("year >>"+year+"; month >>"+month+"; day >>"+day+"; seconds"+seconds);
                // Temperature is read as signed here, so bytes 0x01 0x72 give about 37.0 and 0xFF
                // 0xF6 give -1.0.
                this.temperature = com.pridevan.plugin.ble.utils.BleByteUtils.toSignedInt(byteBuffer.getShort()) * 0.1;
                this.srcValue = byteBuffer.getInt();
                this.value = decodeScaledFloat(this.srcValue, 1, 0);
                this.utc = BTCurrentTime.formatTime(year, month, day, hour, minute, seconds);
                this.measureTime = IDeviceData.formatUtc(this.utc);
            }else if(this.cmd == AHCGMCmd.SyncDataResp.getValue()){
                System.err.println("CMD >>"+(srcData.length)+"; byte >>"+ com.pridevan.plugin.ble.utils.BleByteUtils.toHexString(srcData));
                this.historyMarker = true;
                // 2+1+1+1+1+1+2+4 = 13 bytes make a full record; anything shorter is treated as
                // the end marker.
                if(srcData.length >= 13){
                    int year = toUnsignedInt(byteBuffer.getShort());
                    int month = toUnsignedInt(byteBuffer.get());
                    int day = toUnsignedInt(byteBuffer.get());
                    if(day <= 0) day = 1;
                    int hour = toUnsignedInt(byteBuffer.get());
                    int minute = toUnsignedInt(byteBuffer.get());
                    int seconds = toUnsignedInt(byteBuffer.get());
                    // Here the temperature is read unsigned, so 0xFF 0xF6 gives 6552.6 rather than
                    // -1.0.
                    this.temperature = toUnsignedInt(byteBuffer.getShort()) * 0.1;
                    this.srcValue = byteBuffer.getInt();
                    this.value = decodeScaledFloat(this.srcValue, 1, 0);
                    this.utc = BTCurrentTime.formatTime(year, month, day, hour, minute, seconds);
                    this.measureTime = IDeviceData.formatUtc(this.utc);
                }else{
                    // index and value are zeroed so that isHistorySyncEnd reports true for this
                    // frame.
                    this.index = 0;
                    this.value = 0;
                }
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public int getSrcValue() {
        return srcValue;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getValue() {
        return value;
    }

    public boolean isHistoryMarker() {
        return historyMarker;
    }

    public boolean isHistorySyncEnd(){
        // index is only ever set through setIndex, so a full sync record whose value decodes to
        // exactly 0.0 also reads as the end of the transfer.
        return this.historyMarker && this.index == 0 && this.value == 0;
    }

    public void setHistoryMarker(boolean historyMarker) {
        this.historyMarker = historyMarker;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSrcValue(int srcValue) {
        this.srcValue = srcValue;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setValue(double value) {
        this.value = value;
    }

    // Reads the raw bits as an IEEE 754 float, then applies scale and offset
    public double decodeScaledFloat(int raw, int scale, int offset) {
        // For example, raw 0x40A00000 is the float 5.0, so scale 1 and offset 0 give 5.0, while
        // scale 2 and offset 1 would give 11.0.
        return Float.intBitsToFloat(raw) * scale + offset;
    }

    @Override
    public String toString() {
        return "AHBloodSugarData{" +
                ", value=" + value +
                ", srcValue=" + srcValue +
                ", temperature=" + temperature +
                ", utc=" + utc +
                ", measureTime=" + measureTime +
                ", historyMarker=" + historyMarker +
                ", index=" + index +
                '}';
    }
}
