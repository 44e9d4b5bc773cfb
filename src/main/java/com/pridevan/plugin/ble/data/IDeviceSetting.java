package com.pridevan.plugin.ble.data;

import java.util.UUID;

/**
 * A command pushed to a device. msgKey is made once per instance and is never null: the push
 * result comes back under this key.
 */
public abstract class IDeviceSetting {
    protected String deviceMac;
    protected String deviceModel;
    protected final String msgKey;

    public IDeviceSetting() {
        this.msgKey = UUID.randomUUID().toString();
    }

    public abstract byte[] encodeCmdBytes();

    public abstract int getCmd();

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
