package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0xD6 frame; cmd is its first byte and srcData the whole payload.
 */
public class AHBpmDeviceSn extends IDeviceData {

    public AHBpmDeviceSn(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = toUnsignedInt(srcData[0]);
    }
}
