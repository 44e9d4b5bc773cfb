/*
 * Abstract contract for a protocol handler bound to one connection. It is initialised with a
 * context, an Android Handler and a worker callback, is told about connect, disconnect and cancel,
 * and is fed characteristic reads, writes, changes and action states, MTU results, push messages,
 * raw messages and operation timeouts through its post methods. Its query methods answer whether
 * file data may be printed, whether a reconnect is allowed for a given count, and report status
 * text.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import command.PushMessage;

import com.pridevan.plugin.ble.link.log.BaseLogPlugin;

import java.util.UUID;

/**
 * 类/接口功能摘要：
 *   GattHandler
 */
public abstract class GattHandler extends BaseLogPlugin {

    /**
     * The Handler passed here is the one the handler is given to post its work on; the callback is
     * how it reports back.
     */
    protected abstract void init(Context context,Handler handler,GattWorkerCallback callback);

    protected abstract void onConnected(GattConnection connection,GattServiceInfo serviceInfo,int count);
    protected abstract void onDisconnect(CloseReason status);
    protected abstract void onCancel(int code);

    protected abstract void postMtuChanged(BluetoothGatt gatt,int mtu,int status);
    protected abstract void postPushMessage(PushMessage message);
    protected abstract void syncNextFile(String fileToken);
    protected abstract void postCharacteristicRead(UUID serviceId, UUID characteristicId,byte[] value);
    protected abstract void postCharacteristicChange(UUID serviceId,UUID characteristicId,byte[] value);
    protected abstract void postCharacteristicActionStateChange(CharacteristicStatus status, UUID serviceId, UUID characteristicId);
    protected abstract void postCharacteristicWrite(UUID serviceId, UUID characteristicId, byte[] value, WriteCallbackData callbackData);
    protected abstract void postHandleMessage(Message msg);
    protected abstract void postGattOperationTimeout(CharacteristicStatus status, GattEvent event);

    protected abstract boolean checkFileDataPrintPermission(UUID serviceId, int fileType, byte[] fileProfile);
    protected abstract boolean getReconnectPermission(int count);
    protected abstract String getWriteCharacteristicStatus();

    protected abstract String getCurrentStatus();
}
