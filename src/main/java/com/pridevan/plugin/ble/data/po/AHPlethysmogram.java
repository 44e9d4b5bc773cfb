package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0x80 plethysmogram packet (11 bytes, checksum dropped); cmd is the packet type.
 */
public class AHPlethysmogram extends IDeviceData {

    public AHPlethysmogram(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = 0x80;
    }
}
