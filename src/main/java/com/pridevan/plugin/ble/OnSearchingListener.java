/*
 * Receives each device that a search lets through, one call per result.
 */
package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

/**
 * 扫描结果回调
 */
public interface OnSearchingListener {

	void onSearchResults(BTDeviceInfo deviceInfo);
}
