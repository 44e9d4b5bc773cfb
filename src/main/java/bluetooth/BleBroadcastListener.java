package bluetooth;

/**
 * Hears the Bluetooth adapter state (BluetoothAdapter.STATE_*) passed on by BleStateReceiver.
 */
public interface BleBroadcastListener {
    void onBluetoothStateChanged(int state);
}
