package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * srcData is the frame payload; cmd is set by the packet parser.
 */
public class AHTempErrorData extends IDeviceData {

    public AHTempErrorData(byte[] srcData) {
        this.srcData = srcData;
    }
}
