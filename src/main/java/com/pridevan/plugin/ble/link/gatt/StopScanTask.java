/*
 * Runnable that stops the Bluetooth scan through BluetoothAdapterHelper when run.
 */
package com.pridevan.plugin.ble.link.gatt;

import bluetooth.BluetoothAdapterHelper;

class StopScanTask implements Runnable {
    final GattManager manager;

    StopScanTask(GattManager manager) {
        this.manager = manager;
    }

    /**
     * 停止搜索
     */
    @Override
    public void run() {
        BluetoothAdapterHelper.getInstance().stopScan();
    }
}
