/*
 * Sends a PushMessage over a given GattConnection and turns the connection's setting callbacks
 * into a single success or failure for an OnSettingListener. serviceRegistered is only a flag set
 * by registerService and unregisterService and written to the log; sendMessage pushes either way.
 */
package com.pridevan.plugin.ble.device.logic;

import android.content.Context;

import com.pridevan.plugin.ble.OnSettingListener;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.link.gatt.FilePushListener;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.LogCategory;

import command.PushMessage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 消息服务: 把设置推送给设备连接, 并把推送结果交给 OnSettingListener
 */
public final class DeviceMessageService extends BaseLogPlugin {

    private static DeviceMessageService instance;

    private volatile boolean serviceRegistered;

    private DeviceMessageService() {
    }

    public static synchronized DeviceMessageService getInstance() {
        if (instance == null) {
            instance = new DeviceMessageService();
        }
        return instance;
    }

    public void initControler(Context context) {
    }

    public void registerService() {
        serviceRegistered = true;
    }

    public void unregisterService() {
        serviceRegistered = false;
    }

    public void sendMessage(GattConnection connection, String mac, PushMessage message, OnSettingListener listener) {
        // The message is read here and the listener is called from the callback, so neither may be
        // null.
        printLogMessage(getGeneralLogInfo(mac, "#SendMessage=" + message.getMsgKey() + "; service=" + serviceRegistered,
                LogCategory.Operating_Msg, null, true));
        // Each send gets its own result listener, bound to this message's key.
        connection.pushMessage(message, new SettingResultListener(mac, message.getMsgKey(), listener));
    }

    /**
     * Handlers also report their own set-up writes, under other keys; only the result for this
     * message's key reaches the listener, and only once.
     */
    private static final class SettingResultListener implements FilePushListener {
        private final String mac;
        private final String msgKey;
        private final OnSettingListener listener;
        /**
         * Keeps delivery to once, even if results arrive on several threads.
         */
        private final AtomicBoolean done = new AtomicBoolean(false);

        SettingResultListener(String mac, String msgKey, OnSettingListener listener) {
            this.mac = mac;
            this.msgKey = msgKey;
            this.listener = listener;
        }

        /**
         * Progress, state and raw response callbacks are ignored; only the final results matter.
         */
        @Override
        public void onFilePushProgressChanged(String deviceMac, String fileToken, int percent) {
        }

        @Override
        public void onFilePushStateChanged(String deviceMac, String fileToken, int fileType, int pushStatus) {
        }

        @Override
        public void onSettingPushResponse(String deviceMac, String settingName, Object settingResponse) {
        }

        @Override
        public void onSettingPushResults(String deviceMac, String settingName, boolean success, BTErrorCode errorCode) {
            // With msgKey "X", a result for a set-up write under another key returns here; the
            // first result for "X" sets done and is delivered, and any later one is dropped.
            if (settingName == null || !settingName.equals(msgKey) || !done.compareAndSet(false, true)) {
                return;
            }
            if (success) {
                // Reports the MAC given to sendMessage, not the deviceMac of the callback.
                listener.onSuccess(mac);
            } else {
                // On failure only the numeric code of errorCode is passed on, so errorCode must be
                // non-null.
                listener.onFailure(errorCode.getCode());
            }
        }
    }
}
