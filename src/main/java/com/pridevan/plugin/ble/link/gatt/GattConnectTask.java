/*
 * Runnable that, when run, hands its stored address and gatt to
 * GattManager.handleServiceDiscoveryTimeout.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

class GattConnectTask implements Runnable {
    final GattManager manager;
    final BluetoothGatt gatt;
    final String address;

    GattConnectTask(GattManager manager, String address, BluetoothGatt gatt) {
        this.manager = manager;
        this.address = address;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        this.manager.handleServiceDiscoveryTimeout(this.address, this.gatt);
    }
}
