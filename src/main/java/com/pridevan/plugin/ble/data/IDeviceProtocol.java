package com.pridevan.plugin.ble.data;

import java.util.UUID;

/**
 * Binds a device type and a protocol to the GATT service that carries it.
 */
public class IDeviceProtocol {
    private BTDeviceType deviceType;
    private BTProtocolType protocol;
    private UUID service;

    public BTDeviceType getDeviceType() {
        return deviceType;
    }

    public BTProtocolType getProtocol() {
        return protocol;
    }

    public UUID getService() {
        return service;
    }

    public void setDeviceType(BTDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setProtocol(BTProtocolType protocol) {
        this.protocol = protocol;
    }

    public void setService(UUID service) {
        this.service = service;
    }
}
