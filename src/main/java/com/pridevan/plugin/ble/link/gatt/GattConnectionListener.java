/*
 * Callbacks a GattConnection uses to report state changes, handler data and final closure, each
 * with the device address and the connection itself.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * 类/接口功能摘要：
 *    Gatt连接监听
 */
public interface GattConnectionListener {
    void onConnectionState(String deviceAddress,ConnectState state,GattConnection connection);
    void onConnectionData(String deviceAddress, GattConnection connection,Object data);
    void onConnectionClosed(String deviceAddress,GattConnection connection);
}
