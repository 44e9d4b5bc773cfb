package com.pridevan.plugin.ble.device.logic;

import com.pridevan.plugin.ble.OnSyncingListener;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.LogCategory;

import aoj.gatt.ProtocolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 同步控制: 维护需同步的设备, 开始/停止数据同步服务
 */
public final class BTSyncController extends BaseLogPlugin {

    private static BTSyncController instance;

    /**
     * Keyed by the MAC upper-cased without colons.
     */
    private final Map<String, BTDeviceInfo> deviceMap = new ConcurrentSkipListMap<String, BTDeviceInfo>();
    private volatile BTManagerStatus managerStatus = BTManagerStatus.Free;
    private volatile OnSyncingListener syncingListener;

    private BTSyncController() {
    }

    public static synchronized BTSyncController getInstance() {
        if (instance == null) {
            instance = new BTSyncController();
        }
        return instance;
    }

    /**
     * A device added from the app carries only name, MAC and user number; its type, protocol and
     * broadcast id come from the scan cache when the device was seen in a search.
     */
    public boolean addDevice(BTDeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.getMacAddress() == null || deviceInfo.getMacAddress().length() == 0) {
            return false;
        }
        BTDeviceInfo scanned = BTScanController.getInstance().getScanCache(deviceInfo.getMacAddress());
        if (scanned != null) {
            deviceInfo.setDeviceType(scanned.getDeviceType());
            deviceInfo.setProtocolType(scanned.getProtocolType());
            deviceInfo.setBroadcastID(scanned.getBroadcastID());
        }
        deviceMap.put(DeviceConnectionManager.formatKey(deviceInfo.getMacAddress()), deviceInfo);
        printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), "#AddDevice=" + deviceInfo.getMacAddress()
                + "; protocol=" + deviceInfo.getProtocolType() + "; type=" + deviceInfo.getType(), LogCategory.Operating_Msg, null, true));
        return true;
    }

    /**
     * The device's connection is closed too.
     */
    public boolean removeDevice(String mac) {
        if (mac == null || mac.length() == 0) {
            return false;
        }
        BTDeviceInfo removed = deviceMap.remove(DeviceConnectionManager.formatKey(mac));
        DeviceConnectionManager.getInstance().closeConnection(mac);
        return removed != null;
    }

    /**
     * Removes every device and closes its connection.
     */
    public void clearDevices() {
        List<String> macs = new ArrayList<String>(deviceMap.keySet());
        deviceMap.clear();
        for (String mac : macs) {
            DeviceConnectionManager.getInstance().closeConnection(mac);
        }
    }

    public Map<String, BTDeviceInfo> getDeviceMap() {
        return deviceMap;
    }

    public BTManagerStatus getManagerStatus() {
        return managerStatus;
    }

    public void registerDataSyncListener(OnSyncingListener listener) {
        this.syncingListener = listener;
    }

    OnSyncingListener getDataSyncListener() {
        return syncingListener;
    }

    /**
     * Connects every device with a known protocol. Calling it again while syncing connects only
     * the devices that have no connection yet.
     */
    public boolean startDataSyncService(OnSyncingListener listener) {
        if (listener != null) {
            this.syncingListener = listener;
        }
        managerStatus = BTManagerStatus.Syncing;
        List<BTDeviceInfo> devices = ProtocolManager.getInstance().getDevicesWithKnownProtocol(deviceMap);
        printLogMessage(getGeneralLogInfo(null, "#StartSync.Devices=" + (devices == null ? 0 : devices.size())
                + "/" + deviceMap.size(), LogCategory.Operating_Msg, null, true));
        if (devices != null) {
            for (BTDeviceInfo device : devices) {
                DeviceConnectionManager.getInstance().connect(device);
            }
        }
        return true;
    }

    public boolean stopDataSyncService() {
        managerStatus = BTManagerStatus.Free;
        DeviceConnectionManager.getInstance().closeAllConnections();
        GattManager.getInstance().clearConnectQueue();
        return true;
    }

    /**
     * Bluetooth is back on while syncing: the sync starts again with the stored listener.
     */
    public void restartDataSyncService() {
        stopDataSyncService();
        startDataSyncService(syncingListener);
    }
}
