/*
 * Callbacks a connection uses to report file push progress and state, and a setting push's
 * response and final outcome, each tagged with the device MAC.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.data.BTErrorCode;

/**
 * 类/接口功能摘要：
 *   文件及设置推送的回调
 */
public interface FilePushListener {
    void onFilePushProgressChanged(String deviceMac, String fileToken, int percent);

    void onFilePushStateChanged(String deviceMac, String fileToken, int fileType, int pushStatus);

    void onSettingPushResponse(String deviceMac, String settingName, Object settingResponse);

    void onSettingPushResults(String deviceMac, String settingName, boolean success, BTErrorCode errorCode);
}
