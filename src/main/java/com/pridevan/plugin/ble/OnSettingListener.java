/*
 * Its empty methods let a subclass override only the outcome it needs.
 */
package com.pridevan.plugin.ble;

/**
 * 设置推送结果回调, 每次推送只回调一次
 */
public class OnSettingListener {

	public OnSettingListener() {
	}

	public void onSuccess(String deviceMac) {
	}

	public void onFailure(int errorCode) {
	}
}
