package com.pridevan.plugin.ble;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTScanFilter;

/**
 * 按设备类型过滤扫描结果; searchDevice uses it when the filter carries a type list (not null);
 * an empty list lets nothing through.
 */
class FilteredSearchListener implements OnSearchingListener {
	final AHDevicePlugin plugin;
	final BTScanFilter filter;
	final OnSearchingListener listener;

	FilteredSearchListener(AHDevicePlugin plugin, BTScanFilter filter, OnSearchingListener listener) {
		this.plugin = plugin;
		this.filter = filter;
		this.listener = listener;
	}

	@Override
	public void onSearchResults(BTDeviceInfo deviceInfo) {
		if (deviceInfo != null && this.plugin.checkScanFilter(this.filter.getTypes(), deviceInfo.getType())) {
			this.listener.onSearchResults(deviceInfo);
		}
	}
}
