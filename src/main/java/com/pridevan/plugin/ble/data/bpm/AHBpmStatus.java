/*
 * Holds a device status frame and exposes the user number read from its second byte as an unsigned
 * value.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * The 0xD8 status frame: 0xD8, then the current user.
 */
public class AHBpmStatus extends IDeviceData {
    private int currentUser;

    public AHBpmStatus(byte[] srcData) {
        this.srcData = srcData;
        this.cmd = toUnsignedInt(srcData[0]);
        // A one-byte frame leaves currentUser at 0; an empty array throws at srcData[0] before
        // this check.
        if (srcData.length > 1) {
            this.currentUser = toUnsignedInt(srcData[1]);
        }
    }

    public int getCurrentUser() {
        return currentUser;
    }

    @Override
    public String toString() {
        return "AHBpmStatus{" +
                ", currentUser=" + currentUser +
                '}';
    }
}
