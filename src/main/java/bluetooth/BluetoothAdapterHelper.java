/*
 * Wraps the system Bluetooth adapter in a singleton that is created on first use. init stores the
 * context that most calls need, and getAdapter finds the adapter through BluetoothManager, or
 * through the default adapter when that fails. LE scan results fill a MAC-keyed cache that
 * findCachedDevice reads. startScan and stopScan share one stored callback wrapper. connect,
 * discoverServices, disconnect and close pass a GattConnection's device and callback to the system
 * and report the outcome to a GattListener.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.IBGattUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one place that talks to the system Bluetooth adapter: state, device lookup, LE scan, and the
 * gatt calls of the connect queue. MAC keys are upper case with colons.
 */
public class BluetoothAdapterHelper {
    /**
     * Created by the first getInstance call and kept for the life of the class.
     */
    private static BluetoothAdapterHelper instance;

    /**
     * Null until init is given a context; while null, isSupportBLE returns false and
     * getConnectedDevices returns null.
     */
    private Context context;
    /**
     * Devices seen by the scan, by MAC.
     */
    private final Map<String, BluetoothDevice> scanCache = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Wrapper from the latest startScan; the scanner stops a scan only when given the same
     * callback object it was started with.
     */
    private ScanCallback currentScanCallback;

    private BluetoothAdapterHelper() {
    }

    /**
     * Synchronized so two threads making the first call cannot build two instances.
     */
    public static synchronized BluetoothAdapterHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothAdapterHelper();
        }
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            // The application context is kept when there is one, so a passed Activity is not held
            // by the singleton; a null argument keeps the previous context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private BluetoothAdapter getAdapter() {
        if (this.context != null) {
            // With no context or no manager, the default adapter is used instead.
            BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                return manager.getAdapter();
            }
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = this.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isSupportBLE() {
        if (this.context == null || this.getAdapter() == null) {
            return false;
        }
        // Needs both a context and an adapter before it asks the package manager about the LE
        // feature.
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public BluetoothDevice findCachedDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        // The key is normalised the same way cacheDevice stores it, so any case of the same MAC
        // finds the entry.
        return this.scanCache.get(IBGattUtils.formatMapKey(mac));
    }

    public BluetoothDevice findBondedDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        Set<BluetoothDevice> devices = this.getBondedDevices();
        if (devices == null) {
            return null;
        }
        String key = IBGattUtils.formatMapKey(mac);
        // Linear search over the bonded set; the comparison ignores case, so it does not depend on
        // how the system reports the address.
        for (BluetoothDevice device : devices) {
            if (device != null && key.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    public BluetoothDevice getRemoteDevice(String mac) {
        String key = IBGattUtils.formatMapKey(mac);
        BluetoothAdapter adapter = this.getAdapter();
        // Returns null instead of calling getRemoteDevice with a malformed address;
        // checkBluetoothAddress expects the upper-case colon form that formatMapKey gives.
        if (adapter == null || TextUtils.isEmpty(key) || !BluetoothAdapter.checkBluetoothAddress(key)) {
            return null;
        }
        return adapter.getRemoteDevice(key);
    }

    /**
     * Devices the system holds a GATT link with.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        if (this.context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null means there is no context or manager, which is not the same as an empty list.
        return manager != null ? manager.getConnectedDevices(BluetoothProfile.GATT) : null;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = this.getAdapter();
        return adapter != null ? adapter.getBondedDevices() : null;
    }

    /**
     * Starts an unfiltered LE scan; each result's device goes to the scan cache before the result
     * reaches the callback.
     */
    public synchronized boolean startScan(final ScanCallback callback) {
        BluetoothLeScanner scanner = this.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Each device is cached before the caller's callback runs, so findCachedDevice already
        // sees a device when the caller hears about it.
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                cacheDevice(result);
                callback.onScanResult(callbackType, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                if (results != null) {
                    for (ScanResult result : results) {
                        cacheDevice(result);
                    }
                }
                callback.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        // Low-latency mode with a null filter list, so every advertiser in range is reported and
        // cached.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Stored before the scan starts, so stopScan can reach this wrapper even while results are
        // already arriving.
        this.currentScanCallback = scanCallback;
        scanner.startScan(null, settings, scanCallback);
        return true;
    }

    private void cacheDevice(ScanResult result) {
        // Results with no device or no address are skipped; a later result for the same MAC
        // replaces the stored device.
        if (result != null && result.getDevice() != null && !TextUtils.isEmpty(result.getDevice().getAddress())) {
            this.scanCache.put(IBGattUtils.formatMapKey(result.getDevice().getAddress()), result.getDevice());
        }
    }

    public synchronized void stopScan() {
        // The field is cleared first, so repeated stopScan calls do nothing after the first one.
        ScanCallback scanCallback = this.currentScanCallback;
        this.currentScanCallback = null;
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = this.getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * The listener hears the new gatt, a null gatt, or onDeviceDone when connectGatt throws.
     */
    public void connect(GattConnection connection, GattListener listener) {
        String mac = connection.getDeviceAddress();
        BluetoothGatt gatt;
        try {
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            gatt = connection.getBluetoothDevice().connectGatt(this.context, false, connection.getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            e.printStackTrace();
            // A throwing connectGatt is reported as the device being done, so the connect queue
            // can move past it.
            listener.onDeviceDone(mac, true);
            return;
        }
        // When connectGatt returns null, the listener gets null with created set to false.
        listener.onGattCreated(mac, gatt, gatt != null);
    }

    public boolean discoverServices(BluetoothGatt gatt, String mac) {
        // True only means the request was started; the discovered services arrive through the
        // connection's gatt callback.
        return gatt.discoverServices();
    }

    public void disconnect(BluetoothGatt gatt, String mac) {
        gatt.disconnect();
    }

    /**
     * Closes the gatt, then tells the listener the device is done, so the connect queue moves on.
     */
    public void close(BluetoothGatt gatt, String mac, GattListener listener) {
        // close runs before onDeviceDone, so the next device starts only after this gatt has been
        // released.
        gatt.close();
        listener.onDeviceDone(mac, true);
    }
}
