package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0xCB frame; cmd is its first byte and srcData the whole payload.
 */
public class AHBpmProcessData extends IDeviceData {

    public AHBpmProcessData(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = toUnsignedInt(srcData[0]);
    }
}
