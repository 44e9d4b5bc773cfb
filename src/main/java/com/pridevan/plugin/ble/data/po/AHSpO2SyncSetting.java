/*
 * Holds an on/off flag for the SpO2 sync setting and turns it into a device command, picking the
 * enable or the disable characteristic status code.
 */
package com.pridevan.plugin.ble.data.po;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.link.gatt.CharacteristicStatus;

public class AHSpO2SyncSetting extends BTDeviceSyncSetting {

    private boolean enable;

    public AHSpO2SyncSetting(boolean enable) {
        this.enable = enable;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Both this byte and getCmd read the flag at call time, so setEnable changes what is sent
        // next; the status code is cast down to one byte.
        return enable ? new byte[]{(byte)CharacteristicStatus.EnableCharacteristic.getCode()}
                : new byte[]{(byte)CharacteristicStatus.DisableCharacteristic.getCode()};
    }

    @Override
    public int getCmd() {
        return (enable ? CharacteristicStatus.EnableCharacteristic : CharacteristicStatus.DisableCharacteristic).getCode();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "AHSpO2SyncSetting{" +
                ",enable=" + enable +
                '}';
    }

}
