/*
 * Receives a device's updates keyed by its MAC: state changes, refreshed device information, and
 * each decoded measurement as an IDeviceData.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * 同步回调: 连接状态, 设备信息, 测量数据
 */
public interface OnSyncingListener {

	void onStateChanged(String deviceMac, BTConnectState state);

	void onDeviceInfoUpdate(String deviceMac, BTDeviceInfo deviceInfo);

	void onDeviceDataUpdate(String deviceMac, IDeviceData data);
}
