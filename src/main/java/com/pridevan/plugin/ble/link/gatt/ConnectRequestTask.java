/*
 * Runnable that, when the manager has a current device, logs that device's address and connection
 * interval at level 3 and then asks the manager to connect to it; with no current device it does
 * nothing.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.link.log.LogCategory;

class ConnectRequestTask implements Runnable {
    final GattManager manager;

    ConnectRequestTask(GattManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.currentDevice == null){
            return;
        }
        String reconnectLog = "#sendConnectRequest.Delay=" + manager.currentDevice.getDeviceAddress() + "; interval=" + manager.getConnectionInterval();
        manager.writeLog(manager.currentDevice.getDeviceAddress(), LogCategory.Operating_Msg,reconnectLog,3);
        this.manager.tryConnect(manager.currentDevice);
    }
}
