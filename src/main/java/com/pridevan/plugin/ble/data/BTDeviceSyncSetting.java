package com.pridevan.plugin.ble.data;

/**
 * A sync setting; subclasses keep their command code in cmd.
 */
public abstract class BTDeviceSyncSetting extends IDeviceSetting {
    protected int cmd;
}
