package com.pridevan.plugin.ble.link.gatt;

class ReconnectTask implements Runnable {
    final GattConnection connection;

    ReconnectTask(GattConnection connection) {
        this.connection = connection;
    }

    /**
     * Puts the connection back into the manager's connect queue.
     */
    @Override
    public void run() {
        GattManager.getInstance().addConnectRequest(this.connection.getDeviceAddress(), this.connection);
    }
}
