package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0x82 alarm packet, the bytes after the type; cmd is the packet type.
 */
public class AHSpO2Alarm extends IDeviceData {

    public AHSpO2Alarm(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = 0x82;
    }
}
