package com.pridevan.plugin.ble.link.gatt;

class ConnectTimeoutTask implements Runnable {
    final GattConnection connection;

    ConnectTimeoutTask(GattConnection connection) {
        this.connection = connection;
    }

    /**
     * A connect that took too long is cancelled and its gatt closed.
     */
    @Override
    public void run() {
        this.connection.cancelGattConnection(CloseReason.Close);
    }
}
