package com.pridevan.plugin.ble.link.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The connection's worker thread handler; messages go to the connection's gatt handler.
 */
class WorkerHandler extends Handler {
    final GattConnection connection;

    WorkerHandler(GattConnection connection, Looper looper) {
        super(looper);
        this.connection = connection;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.connection.getGattHandler() != null) {
            this.connection.getGattHandler().postHandleMessage(msg);
        }
    }
}
