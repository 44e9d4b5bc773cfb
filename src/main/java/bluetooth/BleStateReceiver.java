package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the adapter state of every ACTION_STATE_CHANGED broadcast to all registered listeners.
 * The list is static, so listeners registered without a receiver instance hear it too.
 */
public class BleStateReceiver extends BroadcastReceiver {
    private static final List<BleBroadcastListener> listeners = new CopyOnWriteArrayList<BleBroadcastListener>();

    public BleStateReceiver(BleBroadcastListener listener) {
        registerListener(listener);
    }

    public static void registerListener(BleBroadcastListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        for (BleBroadcastListener listener : listeners) {
            listener.onBluetoothStateChanged(state);
        }
    }
}
