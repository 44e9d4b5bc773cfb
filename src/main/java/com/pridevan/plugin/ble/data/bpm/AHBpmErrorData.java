package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * A measurement that ended in an error. It keeps the MeasurementResults command, so the result
 * is acknowledged like any other.
 */
public class AHBpmErrorData extends IDeviceData {
    private int errorCode;

    public AHBpmErrorData(int errorCode) {
        this.cmd = AHBpmCmd.MeasurementResults.getValue();
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "AHBpmErrorData{" +
                ", errorCode=" + errorCode +
                '}';
    }
}
