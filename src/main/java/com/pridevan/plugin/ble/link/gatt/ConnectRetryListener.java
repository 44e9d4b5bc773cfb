/*
 * Forwards each Bluetooth adapter state change it receives as a broadcast listener to
 * GattManager.handleBluetoothStateChanged, unchanged.
 */
package com.pridevan.plugin.ble.link.gatt;

import bluetooth.BleBroadcastListener;

class ConnectRetryListener implements BleBroadcastListener {
    final GattManager manager;

    ConnectRetryListener(GattManager manager) {
        this.manager = manager;
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        this.manager.handleBluetoothStateChanged(state);
    }
}
