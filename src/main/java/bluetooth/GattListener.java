package bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Told by BluetoothAdapterHelper what became of a connect or close call.
 */
public interface GattListener {
    /**
     * A gatt with true when connectGatt gave one; null with false when it gave none.
     */
    void onGattCreated(String macAddress, BluetoothGatt gatt, boolean created);

    /**
     * The device's gatt is done with (closed, or connectGatt threw), so the next device may go.
     */
    void onDeviceDone(String macAddress, boolean removeCallbackOrNot);
}
