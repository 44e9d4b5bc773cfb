/*
 * Operations the device plugin offers the app: init and receiver registration, filtered search,
 * the device list and auto-connect sync, setting pushes, and config and debug hooks. Results come
 * back through the listener interfaces.
 */
package com.pridevan.plugin.ble;

import android.content.Context;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.IBManagerConfig;

import java.util.List;

/**
 * 设备插件能力
 */
public interface IDevicePluginAbility {

	boolean addDevice(BTDeviceInfo deviceInfo);

	void appendlog(String message);

	BTConnectState checkConnectState(String deviceMac);

	void clearScanCache();

	List<BTDeviceInfo> getDeviceCaches();

	BTManagerStatus getManagerStatus();

	String getVersion();

	boolean initPlugin(Context context);

	boolean isBluetoothAvailable();

	boolean isSupportBLE();

	void openDebugMode(String debugName);

	/**
	 * The outcome comes back through the listener, once per push.
	 */
	void pushSetting(String macAddress, BTDeviceSyncSetting setting, OnSettingListener listener);

	void registerReceiver(Context context);

	boolean removeDevice(String deviceId);

	void resetSyncingListener(OnSyncingListener listener);

	void saveDebugMessage(boolean active, String saasUrl, String saasKey);

	/**
	 * Each match goes to the callback; a filter whose types are null reports every device.
	 */
	boolean searchDevice(BTScanFilter filter, OnSearchingListener callback);

	boolean setDevices(List<BTDeviceInfo> deviceInfos);

	/**
	 * Takes any IBManagerConfig subclass, such as BTConnectionConfig or BTLoggerConfig.
	 */
	void setManagerConfig(IBManagerConfig config);

	/**
	 * States, device info and measurements arrive through the given OnSyncingListener.
	 */
	boolean startAutoConnect(OnSyncingListener callback);

	boolean stopAutoConnect();

	boolean stopSearch();

	void unregisterReceiver();
}
