package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0x81 SpO2 packet, the bytes after the type; cmd is the packet type.
 */
public class AHSpO2 extends IDeviceData {

    public AHSpO2(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = 0x81;
    }
}
