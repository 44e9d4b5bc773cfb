package com.pridevan.plugin.ble.link.gatt;

/**
 * What a connection needs to know about its device.
 */
public abstract class BluetoothDeviceInfo {

    /**
     * MAC address in upper-case colon form, e.g. AA:BB:CC:11:22:33.
     */
    public abstract String getDeviceMac();

    /**
     * BTDeviceType value of the device.
     */
    public abstract int getType();

    public abstract String getAdvertisementData();

    /**
     * Delay in ms before the next device in the queue is connected. -1 means no interval of its
     * own, so GattManager takes its default of 5000 ms.
     */
    public int getConnectionInterval() {
        return -1;
    }
}
