/*
 * Holds one device's scan and identity fields. Its BluetoothDeviceInfo overrides point the base
 * type's accessors at these fields: getDeviceMac reads macAddress, getType reads deviceType and
 * getAdvertisementData reads manufactureData. Link code that sees only the base type therefore
 * reads the same values the app set.
 */
package com.pridevan.plugin.ble.data;

import com.pridevan.plugin.ble.link.gatt.BluetoothDeviceInfo;

/**
 * A device as scanned or added by the app. The fields are serialised by Gson as they are.
 * deviceType holds a BTDeviceType value; macAddress is kept in upper-case colon form.
 */
public class BTDeviceInfo extends BluetoothDeviceInfo {
    /**
     * setMacAddress stores the string unchanged, so the upper-case colon form has to come from the
     * caller.
     */
    private String macAddress;
    private String deviceName;
    private int rssi;
    /**
     * Both getDeviceType and getType return this number, so a type filter compares against
     * whatever int was set here.
     */
    private int deviceType;
    /**
     * Returned both as manufactureData and as the base type's advertisement data.
     */
    private String manufactureData;
    private String broadcastID;
    private String protocolType;
    /**
     * Has a setter but no getter here; it shows up in toString and in serialised output.
     */
    private int deviceUserNumber;
    /**
     * The three version fields are also set-only in this class.
     */
    private String hardwareVersion;
    private String firmwareVersion;
    private String softwareVersion;

    public BTDeviceInfo() {
    }

    @Override
    public String getAdvertisementData() {
        return manufactureData;
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    @Override
    public String getDeviceMac() {
        return getMacAddress();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The base type's type is the same deviceType value, not a separate field.
     */
    @Override
    public int getType() {
        return deviceType;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public String toString() {
        return "BTDeviceInfo{" +
                ", macAddress='" + macAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", rssi=" + rssi +
                ", deviceType=" + deviceType +
                ", manufactureData='" + manufactureData + '\'' +
                ", broadcastID='" + broadcastID + '\'' +
                ", protocolType='" + protocolType + '\'' +
                ", deviceUserNumber=" + deviceUserNumber +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                '}';
    }
}
