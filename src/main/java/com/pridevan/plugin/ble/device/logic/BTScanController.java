/*
 * Runs a BLE scan through BluetoothAdapterHelper and turns each ScanResult into a BTDeviceInfo,
 * which is stored in scanCaches and passed to the listener set by searchDevice. Single and batch
 * results take the same path through handleScanResult. The cache outlives stopSearch, and only
 * clearScanCaches empties it. BTSyncController reads it through getScanCache to fill in the type,
 * protocol and broadcast id of devices the app adds.
 */
package com.pridevan.plugin.ble.device.logic;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.pridevan.plugin.ble.OnSearchingListener;
import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.IBManagerConfig;
import com.pridevan.plugin.ble.utils.BleByteUtils;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.LogCategory;

import aoj.gatt.ProtocolManager;
import aoj.session.DeviceCodec;

import bluetooth.BluetoothAdapterHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 扫描控制: LE 扫描, 扫描结果转换为 BTDeviceInfo 并缓存
 */
public final class BTScanController extends BaseLogPlugin {

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static BTScanController instance;

    /**
     * Volatile so that a listener cleared by stopSearch is seen by the scan callbacks;
     * handleScanResult copies it to a local before the null check.
     */
    private volatile OnSearchingListener searchingListener;
    /**
     * Keyed by the MAC upper-cased without colons.
     */
    private final Map<String, BTDeviceInfo> scanCaches = new ConcurrentSkipListMap<String, BTDeviceInfo>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results == null) {
                return;
            }
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged, because searchDevice has already returned, so the
            // listener hears nothing.
            printLogMessage(getGeneralLogInfo(null, "#OnScanFailed=" + errorCode, LogCategory.Warning_Message, null, true));
        }
    };

    private BTScanController() {
    }

    public static synchronized BTScanController getInstance() {
        if (instance == null) {
            instance = new BTScanController();
        }
        return instance;
    }

    public void initControler(Context context) {
    }

    /**
     * Every device the scan finds is cached and handed to the listener.
     */
    public boolean searchDevice(BTBroadcastType broadcastType, Object scanTag, OnSearchingListener listener) {
        // The listener is set before the scan starts so that early results are reported; it stays
        // set even when startScan returns false.
        this.searchingListener = listener;
        boolean started = BluetoothAdapterHelper.getInstance().startScan(scanCallback);
        printLogMessage(getGeneralLogInfo(null, "#StartScan=" + started + "; type=" + broadcastType + "; tag=" + scanTag,
                LogCategory.Operating_Msg, null, true));
        return started;
    }

    public void stopSearch() {
        // Cleared before stopping, so results still in flight are cached but not reported.
        this.searchingListener = null;
        BluetoothAdapterHelper.getInstance().stopScan();
    }

    public void clearScanCaches() {
        scanCaches.clear();
    }

    public void setScanIntervalConfig(IBManagerConfig config) {
        // The interval config carries no values.
    }

    BTDeviceInfo getScanCache(String mac) {
        // The key is normalized, so aa:bb:cc:11:22:33 and AABBCC112233 find the same entry.
        return scanCaches.get(DeviceConnectionManager.formatKey(mac));
    }

    private void handleScanResult(ScanResult result) {
        // Results without a device are dropped and nothing is cached.
        if (result == null || result.getDevice() == null) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // The advertised name wins over the name the system holds for the device; both may be
        // null.
        String name = (record != null && record.getDeviceName() != null) ? record.getDeviceName() : result.getDevice().getName();
        String mac = result.getDevice().getAddress().toUpperCase();
        String manufactureData = record == null ? null : formatManufacturerData(record.getManufacturerSpecificData());
        List<UUID> services = new ArrayList<UUID>();
        if (record != null && record.getServiceUuids() != null) {
            for (ParcelUuid uuid : record.getServiceUuids()) {
                services.add(uuid.getUuid());
            }
        }
        // The type is resolved from the name and the manufacturer string together, and either may
        // be null here.
        int type = DeviceCodec.resolveDeviceType(name, manufactureData);

        BTDeviceInfo deviceInfo = new BTDeviceInfo();
        deviceInfo.setDeviceName(name);
        deviceInfo.setMacAddress(mac);
        deviceInfo.setRssi(result.getRssi());
        deviceInfo.setManufactureData(manufactureData);
        // The protocol comes from the advertised service UUIDs; the list is empty when there is no
        // scan record.
        deviceInfo.setProtocolType(ProtocolManager.getInstance().getProtocolTypeFor(services).toString());
        deviceInfo.setDeviceType(type);
        deviceInfo.setBroadcastID(DeviceConnectionManager.formatKey(mac));
        // A later result for the same MAC replaces the earlier entry, so the cache keeps the
        // latest RSSI and name.
        scanCaches.put(DeviceConnectionManager.formatKey(mac), deviceInfo);

        OnSearchingListener listener = this.searchingListener;
        if (listener != null) {
            listener.onSearchResults(deviceInfo);
        }
    }

    /**
     * Each manufacturer field as advertised: company id (little endian) then its data, in upper
     * case hex. Null when there is none.
     */
    private static String formatManufacturerData(SparseArray<byte[]> data) {
        if (data == null || data.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Fields are joined with no separator, in the SparseArray's ascending key order.
        for (int i = 0; i < data.size(); i++) {
            int companyId = data.keyAt(i);
            // The id is written low byte first: key 0x1234 gives "3412", followed by the data
            // bytes.
            sb.append(String.format("%02X%02X", companyId & 0xFF, (companyId >> 8) & 0xFF));
            sb.append(BleByteUtils.toHexString(data.valueAt(i)));
        }
        return sb.toString();
    }
}
