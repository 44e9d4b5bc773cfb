/*
 * Decodes one glucose measurement record from a little-endian byte array whose first byte is a set
 * of flags deciding which optional fields follow. The fixed part is the flag, a 2-byte index and a
 * 7-byte timestamp, which becomes utc and measureTime. The time offset, the value with its data
 * type, and the status are read only when their flag bit is set, and in that order. The battery
 * level is passed in separately and stored with the record.
 */
package com.pridevan.plugin.ble.data.gls;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GLSData extends IDeviceData {

    public GLSData(byte[] data, int battery) {
        // Empty or null input returns before battery is stored, so every field, battery included,
        // keeps its default.
        if (data == null || data.length == 0) {
            return;
        }
        this.battery = battery;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int flag = toUnsignedInt(buffer.get());
        // Flag 0x0B (bits 0, 1 and 3) reads the time offset, value and status. The shortest record
        // (flag 0) is 10 bytes and the longest is 17.
        boolean hasTimeOffset = (flag & 0x01) != 0;
        boolean hasValue = (flag & 0x02) != 0;
        boolean isMmol = (flag & 0x04) != 0;
        boolean hasStatus = (flag & 0x08) != 0;

        // Little-endian, so bytes 0x05 0x00 give index 5.
        index = toUnsignedInt(buffer.getShort());

        byte[] bytes = new byte[7];
        buffer.get(bytes, 0, 7);
        utc = new BTCurrentTime(bytes).getUtc();
        measureTime = IDeviceData.formatUtc(utc);
        if (hasTimeOffset) {
            // Kept signed, so a negative offset survives.
            timeOffset = buffer.getShort();
        }
        if (hasValue) {
            bytes = new byte[2];
            buffer.get(bytes, 0, 2);
            value = BleByteUtils.bytesToFloat(bytes);
            // The data type byte comes directly after the value, so it is present only when the
            // value bit is set.
            dataType = toUnsignedInt(buffer.get());
            unit = "kg/l";
            // isMmol is ignored unless the value bit is also set; without a value, unit stays
            // null.
            if (isMmol) {
                unit = UNIT_MMOL;
                value *= 1000;
            }
        }
        if (hasStatus) {
            status = toUnsignedInt(buffer.getShort());
        }
    }

    public static final int BASE_TIME_ZONE = 48;

    public static final String UNIT_MMOL = "mmol/L";
    public static final String UNIT_MG = "mg/dL";
    //血糖值
    private float value;
    //单位
    private String unit;
    //timestamp
    private long utc;
    //状态
    private int status;
    //数据类型
    private int dataType;
    //index
    private int index;
    //时间偏差
    private int timeOffset;
    //电池电量
    private int battery;

    public int getBattery() {
        return battery;
    }

    public int getDataType() {
        return dataType;
    }

    public int getIndex() {
        return index;
    }

    public int getStatus() {
        return status;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public long getUtc() {
        return utc;
    }

    public float getValue() {
        return value;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public void setUtc(long utc) {
        this.utc = utc;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "BloodSugarData{" +
                ", value=" + value +
                ", unit='" + unit + '\'' +
                ", utc=" + utc +
                ", status=" + status +
                ", dataType=" + dataType +
                ", index=" + index +
                ", timeOffset=" + timeOffset +
                ", battery=" + battery +
                '}';
    }
}
