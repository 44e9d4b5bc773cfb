/*
 * Concrete AOJ session that runs a fixed three-step queue after connecting (read device info,
 * enable notifications, wait for disconnect), then serves pushed setting commands and incoming
 * notifications. Each step starts in handleMsgAction. GATT completion callbacks call advanceAction
 * and then handleMsgAction again, so completion events drive the flow. Notifications are split by
 * their first byte. Auth control frames set up sessionKey and are answered with an encrypted
 * AuthResponse. Other frames are decrypted with that key once it exists and parsed into device
 * data. pendingPushKeys links each pushed command code to its message key until the matching
 * confirmation is reported.
 */
package aoj.session;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.link.gatt.CloseReason;
import com.pridevan.plugin.ble.link.gatt.CharacteristicStatus;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattEvent;
import com.pridevan.plugin.ble.link.gatt.GattServiceInfo;
import com.pridevan.plugin.ble.link.gatt.GattWorkerCallback;
import com.pridevan.plugin.ble.link.gatt.WriteCallbackData;
import com.pridevan.plugin.ble.link.log.LogCategory;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import command.PushMessage;

import aoj.gatt.AojGattHandler;
import aoj.gatt.ProtoAction;
import aoj.gatt.ProtoMessage;
import aoj.gatt.ProtocolBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class AojDeviceSession extends AojGattHandler {
    /**
     * Keys are two-digit uppercase hex command codes; one pending message key per code, so a
     * second push of the same code replaces the first.
     */
    private Map<String, String> pendingPushKeys;
    /**
     * Derived from a RandomKey frame; while it is null, incoming data frames are parsed without
     * decryption.
     */
    private byte[] sessionKey;

    public AojDeviceSession(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void init(Context context, Handler handler, GattWorkerCallback callback) {
        super.init(context, handler, callback);
    }

    @Override
    public void onConnected(GattConnection gattConn, GattServiceInfo service, int retryCount) {
        // Resets per-connection state, then removes READ_DEVICE_INFO from the head and starts it.
        // Because this first step is removed rather than peeked, advanceAction's later remove of
        // it finds nothing and only peeks ENABLE_CHARACTERISTIC.
        super.onConnected(gattConn, service, retryCount);
        // >>Device data.
        this.deviceInfo = (BTDeviceInfo) gattConn.getDeviceInfo();
        notifyEnabled = false;
        pendingPushKeys = new ConcurrentSkipListMap<>();
        sessionKey = null;
        // >>Action flow initialization.
        actionQueue = createInitialQueue();
        currentStep = actionQueue.remove();
        currentAction = currentStep.getAction();
        // >>Notify action start.
        handleMsgAction(currentAction);
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    @Override
    protected void syncNextFile(String fileToken) {
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID service, int packageIndex, byte[] writeData) {
        return true;
    }

    /**
     * Example: cmdValue 0x0A looks up key "0A", the same format postPushMessage stores. The entry
     * is removed so each push is reported once. isOk false reports DeviceUnsupported. With no
     * pending keys nothing is logged or reported.
     */
    private void notifyPushConfirm(int cmdValue, boolean isOk) {
        if (null == pendingPushKeys || 0 == pendingPushKeys.size()) {
            return;
        }
        String cmdCode = String.format("%02X", cmdValue);
        String keyCode = pendingPushKeys.remove(cmdCode);
        String statusMsg = "#PushConfirm.Cmd=" + cmdCode + "; Key=" + keyCode + "; State=" + isOk;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, LogCategory.Warning_Message, null, true));
        // >>Results.
        if (null != keyCode) {
            BTErrorCode errorCode = BTErrorCode.Success;
            if (!isOk) {
                errorCode = BTErrorCode.DeviceUnsupported;
            }
            onSettingPushResults(mDeviceAddress, keyCode, isOk, errorCode);
        }
    }

    /**
     * Sends to the AOJ write characteristic; empty data returns silently here, before
     * writeCommandPacket's logged check is reached.
     */
    private void writeCommand(int cmd, byte[] data, String msgKey) {
        // >>Data validation
        if (null == data || 0 == data.length) {
            return;
        }
        writeCommandPacket(cmd, data, ProtocolBase.SERVICE_UUID_AOJ,
                ProtocolBase.CHARACTERISTIC_UUID_WRITE_AOJ, msgKey);
    }

    /**
     * The first argument is forwarded as writeResponsePacket's writeCmd; the GATT write type is
     * always no-response.
     */
    private synchronized void writeCommandPacket(int writeType, byte[] data, UUID svcUuid, UUID chUuid, String payloadKey) {
        if (null != data && 0 != data.length) {
            writeResponsePacket(data, svcUuid, chUuid, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, writeType, payloadKey);
            // >>Handling continuous BLE command events.
            handleNextBluetoothGattEvent();
        } else {
            String statusMsg = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, LogCategory.Warning_Message, null, true));
        }
    }

    /**
     * Starts one step. A device info read that cannot be started is skipped at once by recursing
     * with the next action; otherwise ReadDone advances later. Enabling waits for EnableDone.
     * WAITING_FOR_DISCONNECT is the last step: it reports ConnectSuccess and advances no further.
     */
    void handleMsgAction(ProtoAction action) {
        if (null == action) {
            String messageStatus = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
            return;
        }

        if (action == ProtoAction.READ_DEVICE_INFO) {
            List<String> readCharacteristics = new ArrayList<>();
            readCharacteristics.add("2A23");
            boolean isRead = readCharacteristic(readCharacteristics);
            if (!isRead) {
                // >>Read device info.
                handleMsgAction(advanceAction());
            }
        } else if (action == ProtoAction.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (action == ProtoAction.WAITING_FOR_DISCONNECT) {
            notifyConnectState(BTConnectState.ConnectSuccess);
        } else {
            String messageStatus = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
        }
    }

    /**
     * Frames without a payload are ignored, as are AuthResponse and Unknown types. AuthRequest
     * relies on a RandomKey frame arriving first, because the session id is decrypted with
     * sessionKey.
     */
    private void handlePacket(AojControlPacket packet) {
        if (null == packet.getPayload()) {
            return;
        }

        if (AuthPacketType.RandomKey == packet.getType()) {
            // Auth Key
            String authKey = DeviceCodec.buildDeviceSignature(mDeviceAddress, packet.getPayloadInt());
            // The log masks the derived key and shows only the random code it came from.
            String messageStatus = "#Key=***; Code=" + packet.getPayloadInt();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
            // >>convert the key to bytes
            sessionKey = BleByteUtils.hexToBytes(authKey);
        } else if (AuthPacketType.AuthRequest == packet.getType()) {
            // >>session id
            int sessionId = packet.decodeSessionId(sessionKey);
            String messageStatus = "#SessionID=" + sessionId;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
            // >>session id auth response
            AuthPacketType replyAuthPacketType = AuthPacketType.AuthResponse;
            byte[] sessionAuthResponseBytes = AojControlPacket.createAuthPacket(replyAuthPacketType, sessionKey, sessionId);
            // A null message key means no push result is tied to this reply.
            writeCommand(replyAuthPacketType.getCode(), sessionAuthResponseBytes, null);
        }
    }

    /**
     * Only these four states are forwarded, converted through their numeric status; GattConnected
     * and others are not reported.
     */
    private void notifyConnectState(BTConnectState connectionState) {
        if (BTConnectState.ConnectSuccess == connectionState
                || BTConnectState.Disconnect == connectionState
                || BTConnectState.ConnectFailure == connectionState
                || BTConnectState.Connecting == connectionState) {
            callbackConnectState(ConnectState.fromValue(connectionState.getStatus()));
        }
    }

    /**
     * Frames of 16 bytes or fewer are returned unchanged. Otherwise bytes 1 to 16 are decrypted in
     * place in the caller's array. Example: in a 20-byte frame, bytes 1 to 16 are replaced and
     * bytes 0 and 17 to 19 are kept.
     */
    private byte[] decryptPayload(byte[] packetArray) {
        if (null == packetArray || packetArray.length <= 16) {
            return packetArray;
        }

        byte[] payload = new byte[16];
        ByteBuffer packetBuffer = ByteBuffer.wrap(packetArray).order(ByteOrder.LITTLE_ENDIAN);
        // >>skip the first byte.
        packetBuffer.get();
        // >>get payload
        packetBuffer.get(payload, 0, 16);
        byte[] decryptBytes = DeviceCodec.decryptAes(payload, sessionKey);
        System.arraycopy(decryptBytes, 0, packetArray, 1, decryptBytes.length);
        return packetArray;
    }

    /**
     * The order matters: each step's completion handler only advances when the current action
     * matches, so the steps must run in this sequence.
     */
    private Queue<ProtoMessage> createInitialQueue() {
        Queue<ProtoMessage> actionQueue = new LinkedList<>();
        actionQueue.add(new ProtoMessage(ProtoAction.READ_DEVICE_INFO));
        actionQueue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        actionQueue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT));
        return actionQueue;
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    /**
     * ReadDone advances only during READ_DEVICE_INFO, but device info is reported on every read.
     * Worked case for EnableDone during ENABLE_CHARACTERISTIC: advancing sets currentAction to
     * WAITING_FOR_DISCONNECT, so the second check runs in the same call and calls
     * notifyPushConfirm, which returns at once when nothing is pending.
     */
    @Override
    protected void postCharacteristicActionStateChange(CharacteristicStatus status, UUID service, UUID characteristic) {

        if (CharacteristicStatus.ReadDone == status) {
            if (ProtoAction.READ_DEVICE_INFO == currentAction) {
                handleMsgAction(advanceAction());
            }
            callbackDeviceData(deviceInfo);
        } else if (CharacteristicStatus.EnableDone == status) {
            notifyEnabled = true;
            // >>Move on to the next step.
            if (currentAction == ProtoAction.ENABLE_CHARACTERISTIC) {
                handleMsgAction(advanceAction());
            }
            // >>PushMessage response.
            if (currentAction == ProtoAction.WAITING_FOR_DISCONNECT) {
                notifyPushConfirm(CharacteristicStatus.EnableCharacteristic.getCode(), true);
            }
        } else if (CharacteristicStatus.DisableDone == status) {
            notifyEnabled = false;
            // >>PushMessage response.
            if (currentAction == ProtoAction.WAITING_FOR_DISCONNECT) {
                notifyPushConfirm(CharacteristicStatus.DisableCharacteristic.getCode(), true);
            }
        }
    }

    /**
     * A first byte matching an auth code (0x40 to 0x42) goes to handlePacket. Anything else is
     * treated as device data, decrypted only once a session key exists, and reported only when
     * AojPacket yields data.
     */
    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] valueBytes) {
        if (null == valueBytes || valueBytes.length == 0) {
            return;
        }

        AuthPacketType dataType = AuthPacketType.fromCode(BleByteUtils.unsignedByte(valueBytes[0]));
        if (AuthPacketType.Unknown == dataType) {
            if (null != sessionKey && sessionKey.length > 0) {
                valueBytes = decryptPayload(valueBytes);
            }

            AojPacket dataMessage = new AojPacket(valueBytes);
            if (null != dataMessage.getDeviceData()) {
                callbackDeviceData(dataMessage.getDeviceData());
            }
        } else {
            AojControlPacket controlPacket = new AojControlPacket(valueBytes);
            handlePacket(controlPacket);
        }
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    /**
     * Pushes are accepted only in the final waiting step; earlier they fail with ManagerStateError
     * and nothing is recorded. The key is stored before dispatch. Enable and disable commands
     * either confirm at once when notifications are already in that state, or confirm on
     * EnableDone or DisableDone. Other commands with data are written and reported from
     * postCharacteristicWrite.
     */
    @Override
    protected void postPushMessage(PushMessage msg) {
        if (null == msg) {
            String messageStatus = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
            return;
        }

        if (currentAction != ProtoAction.WAITING_FOR_DISCONNECT) {
            String messageStatus = "failed to send setting cmd,state error." + currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, messageStatus, LogCategory.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, msg.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }
        // Example: cmd 5 becomes "05", matching the lookup in notifyPushConfirm.
        String cmdCode = String.format("%02X", msg.getCmd());
        pendingPushKeys.put(cmdCode, msg.getMsgKey());

        if (msg.getCmd() == CharacteristicStatus.DisableCharacteristic.getCode()) {
            if (!notifyEnabled) {
                // >>Already disable
                notifyPushConfirm(msg.getCmd(), true);
            } else {
                // >>disable it.
                disableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
            }
        } else if (msg.getCmd() == CharacteristicStatus.EnableCharacteristic.getCode()) {
            if (notifyEnabled) {
                // >>Already enabled.
                notifyPushConfirm(msg.getCmd(), true);
            } else {
                // >>enable it.
                enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
            }
        } else if (null == msg.getData() || 0 == msg.getData().length) {
            // Nothing to write: the push fails at once.
            notifyPushConfirm(msg.getCmd(), false);
        } else {
            writeCommand(msg.getCmd(), msg.getData(), msg.getMsgKey());
        }
    }

    @Override
    protected void postGattOperationTimeout(CharacteristicStatus status, GattEvent event) {
    }

    @Override
    public void onDisconnect(CloseReason cause) {
        super.onDisconnect(cause);
    }

    @Override
    protected boolean getReconnectPermission(int retriedCount) {
        return true;
    }

    /**
     * A push is reported as successful only once its last chunk is written (writtenCount equals
     * totalCount). For the three listed actions the next step starts 1000 ms later through
     * NextStepTask on mWorkerHandler.
     */
    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] resultData, WriteCallbackData callbackData) {
        // >>PushMessage response
        if (null != callbackData && callbackData.isPushMessage() && callbackData.getWrittenCount() == callbackData.getTotalCount()) {
            onSettingPushResults(mDeviceAddress, callbackData.getMsgKey(), true, BTErrorCode.Success);
        }
        // >>Handling continuous BLE command events.
        handleNextBluetoothGattEvent();
        // >>Run the next step after a delay.
        if (currentAction == ProtoAction.GET_HISTORY_DATA
                || currentAction == ProtoAction.SYNC_STATUS
                || currentAction == ProtoAction.WRITE_UTC_TIME) {
            mWorkerHandler.postDelayed(new NextStepTask(this), 1000);
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] valueBytes) {
        if (ProtocolBase.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)
                && characteristicUuid != null
                && !characteristicUuid.equals(ProtocolBase.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            // >>Device information
            onDeviceInfoRead(serviceUuid, characteristicUuid, valueBytes);
        }
        // >>Handling continuous BLE command events.
        handleNextBluetoothGattEvent();
    }
}
