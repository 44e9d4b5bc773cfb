/*
 * Passes every adapter state change it hears to the plugin's analyseBluetoothStatus.
 */
package com.pridevan.plugin.ble;

import bluetooth.BleBroadcastListener;

/**
 * 蓝牙开关广播交给插件处理
 */
class BroadcastListenerAdapter implements BleBroadcastListener {
	final AHDevicePlugin plugin;

	BroadcastListenerAdapter(AHDevicePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onBluetoothStateChanged(int state) {
		this.plugin.analyseBluetoothStatus(state);
	}
}
