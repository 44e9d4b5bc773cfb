/*
 * Command byte values of the blood pressure frames; MeasurementResults is the first byte that
 * AHBpmData reads.
 */
package com.pridevan.plugin.ble.data.bpm;

public enum AHBpmCmd {
    // 测量结果
    MeasurementResults(0xCC),
    // 同步/删除用户数据
    DataProcess(0xD7);

    private int value;

    AHBpmCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
