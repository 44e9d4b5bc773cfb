/*
 * Runs one blood pressure monitor session over the AOJ GATT handler. On connect it builds a fixed
 * queue of protocol actions, and handleMsgAction starts them one at a time. The device info read
 * and notification enable steps move on from postCharacteristicActionStateChange, while the
 * time-sync and status writes move on through a BaseStepTask posted 800 ms after each write
 * callback. Incoming notifications are decoded in postCharacteristicChange; measurement results
 * are answered, tagged with the current user and forwarded through callbackDeviceData. Setting
 * pushes are only written once the queue reaches WAITING_FOR_DISCONNECT, and their message keys
 * wait in pendingKeys, indexed by command code, until a completion reports the result.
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
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmCmd;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfig;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigSetting;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmStatus;
import com.pridevan.plugin.ble.link.gatt.CharacteristicStatus;
import com.pridevan.plugin.ble.link.gatt.CloseReason;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class BpmDeviceManager extends AojGattHandler {

    /**
     * 当前用户
     */
    private int currentUser = 0;

    /**
     * 初始化时间,秒
     */
    private long startTime;
    /**
     * Maps a command code, formatted as two upper-case hex digits, to the message key of the push
     * waiting on it. A new map is made in onConnected, so it is null before the first connect, and
     * handlePushConfirm checks for that.
     */
    private Map<String, String> pendingKeys;

    public BpmDeviceManager(String mac) {
        super(mac);
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID serviceUUID, int commandFlag, byte[] fileData) {
        return true;
    }

    @Override
    protected boolean getReconnectPermission(int reconnect) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    public void init(Context context, Handler handler, GattWorkerCallback callback) {
        super.init(context, handler, callback);
        // Stored in whole seconds (milliseconds divided by 1000) so postCharacteristicChange can
        // compare it directly with a reading's UTC value to decide whether the reading is from
        // this session.
        startTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    @Override
    public void onConnected(GattConnection connection, GattServiceInfo serviceInfo, int retryCount) {
        super.onConnected(connection, serviceInfo, retryCount);
        // Session state is reset on each connection: notifications count as off until EnableDone
        // arrives, and push keys from an earlier link are dropped with the new map.
        this.deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        this.notifyEnabled = false;
        this.pendingKeys = new ConcurrentSkipListMap<>();

        // 创建指令队列
        this.actionQueue = buildActionQueue();
        // 处理下一个任务
        this.currentStep = this.actionQueue.remove();
        // The head step is removed from the queue before it runs, so the queue then holds only the
        // actions still to come. The GATT callbacks compare against currentAction to decide
        // whether a completion belongs to the running step.
        this.currentAction = currentStep.getAction();
        handleMsgAction(currentAction);
    }

    @Override
    public void onDisconnect(CloseReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    protected void postCharacteristicActionStateChange(CharacteristicStatus status, UUID serviceUUID, UUID charaUUID) {

        // A finished read only advances the queue while the device info step is running, but the
        // device info is reported after every completed read.
        if (CharacteristicStatus.ReadDone == status) {
            if (currentAction == ProtoAction.READ_DEVICE_INFO) {
                handleMsgAction(advanceAction());
            }

            // 回调设备信息
            callbackDeviceData(deviceInfo);
        } else if (CharacteristicStatus.EnableDone == status) {
            this.notifyEnabled = true;
            // 通知功能开启
            if (currentAction == ProtoAction.ENABLE_CHARACTERISTIC) {
                handleMsgAction(advanceAction());
            }

            // This is checked after the possible advance above, so it sees whatever action is
            // current by then. In the idle step, an enable completion confirms the push keyed by
            // the enable command code.
            if (currentAction == ProtoAction.WAITING_FOR_DISCONNECT) {
                handlePushConfirm(CharacteristicStatus.EnableCharacteristic.getCode(), true);
            }
        } else if (CharacteristicStatus.DisableDone == status) {
            notifyEnabled = false;
            // A disable completion confirms the push keyed by the disable command code, whatever
            // action is running.
            handlePushConfirm(CharacteristicStatus.DisableCharacteristic.getCode(), true);
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID charaUUID, byte[] bytes) {
        // The packet decodes itself from the raw notification bytes. A null getDeviceData means
        // the bytes matched no known frame, so only the hex dump is logged and nothing is
        // forwarded.
        AojPacket pkt = new AojPacket(bytes);

        // 无法解析的数据包
        if (pkt.getDeviceData() == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to parse bpm packet,undefined=" + BleByteUtils.toHexString(pkt.getSrcData()), LogCategory.Warning_Message, null, true));
            return;
        }

        final IDeviceData data = pkt.getDeviceData();

        final int cmd = data.getCmd();
        // Every measurement result is acknowledged to the device with a Response setting before it
        // is forwarded, whether or not the decoded object is an AHBpmData.
        if (cmd == AHBpmCmd.MeasurementResults.getValue()) {
            ///////////////////////////////////////////////////////////////////////////////////////
            // 收到测压结果,响应结果
            ///////////////////////////////////////////////////////////////////////////////////////
            AHBpmConfigSetting resp = new AHBpmConfigSetting(AHBpmConfig.Response);

            writeCommand(resp.getCmd(), resp.encodeCmdBytes(), resp.getMsgKey());

            // A reading counts as new when its UTC plus 30 is greater than startTime, so it must
            // be in the same unit. With startTime 1000, UTC 975 gives 1005 > 1000 and is new; UTC
            // 960 gives 990 and is not. Only readings with user number 0 are reassigned, and they
            // go to the user from the latest status packet.
            if (data instanceof AHBpmData) {
                // 未分配用户的新数据归当前用户
                final boolean isNewUnassignedData = (data.getUtc() + 30) > startTime && (((AHBpmData) data).getUserNumber() == 0);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, String.format("#Data.User=%d,Utc=%d,Time=%d", ((AHBpmData) data).getUserNumber(), data.getUtc(), startTime), LogCategory.Warning_Message, null, true));

                if (isNewUnassignedData) {
                    ((AHBpmData) data).setUserNumber(currentUser);
                }
            }
        }

        // Config data is forwarded unchanged. A status packet updates currentUser, which later
        // unassigned readings inherit.
        if (data instanceof AHBpmConfigData) {
            AHBpmConfigData configData = (AHBpmConfigData) data;
        } else if (data instanceof AHBpmStatus) {
            // 收到状态
            currentUser = ((AHBpmStatus) data).getCurrentUser();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Device.User=" + currentUser + "; Mac=" + mDeviceAddress, LogCategory.Warning_Message, null, true));
        }

        // 回调数据
        callbackDeviceData(data);
    }

    /**
     * Values from the device information service go to onDeviceInfoRead, except the serial number
     * characteristic. The next queued GATT event is started after every read either way.
     */
    @Override
    protected void postCharacteristicRead(UUID serviceUUID, UUID charaUUID, byte[] bytes) {
        // 设备信息
        if (ProtocolBase.DEVICEINFO_SERVICE_UUID.equals(serviceUUID) && charaUUID != null && !charaUUID.equals(ProtocolBase.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            onDeviceInfoRead(serviceUUID, charaUUID, bytes);
        }

        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID charaUUID, byte[] bytes, WriteCallbackData callback) {
        // Success is reported only once the last chunk is written, when the written count equals
        // the total count. A failed write reports nothing here.
        if (callback != null && callback.isSuccess()) {
            if (callback.getWrittenCount() == callback.getTotalCount())
                onSettingPushResults(mDeviceAddress, callback.getMsgKey(), true, BTErrorCode.Success);
        }

        // This call comes before the step check, so queued GATT operations go on whichever action
        // is running.
        handleNextBluetoothGattEvent();

        // Commands are written without response, so these two steps move on through a BaseStepTask
        // posted 800 ms after the write callback rather than from a device reply.
        if (currentAction == ProtoAction.WRITE_UTC_TIME || currentAction == ProtoAction.GET_STATUS) {
            mWorkerHandler.postDelayed(new BaseStepTask(this), 800);
        }
    }

    @Override
    protected void syncNextFile(String fileToken) {
    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    protected void postGattOperationTimeout(CharacteristicStatus status, GattEvent event) {
    }

    /**
     * Checks run in this order. A null message is only logged, because there is no key to report.
     * A push outside WAITING_FOR_DISCONNECT fails with ManagerStateError. Empty data fails with
     * DeviceUnsupported.
     */
    @Override
    protected void postPushMessage(PushMessage msg) {
        if (msg == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogCategory.Warning_Message, null, true));
            return;
        }

        if (currentAction != ProtoAction.WAITING_FOR_DISCONNECT) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,state error." + currentAction, LogCategory.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, msg.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }

        if (null == msg.getData() || 0 == msg.getData().length) {
            // Nothing to write: the push fails at once.
            onSettingPushResults(mDeviceAddress, msg.getMsgKey(), false, BTErrorCode.DeviceUnsupported);
            return;
        }

        // The key is indexed by the command as two hex digits; for example, cmd 10 becomes "0A". A
        // second push with the same command replaces the earlier key. ConcurrentSkipListMap
        // rejects null values, so the message key must be set.
        pendingKeys.put(String.format("%02X", msg.getCmd()), msg.getMsgKey());
        writeCommand(msg.getCmd(), msg.getData(), msg.getMsgKey());
    }

    /**
     * Starts the work for one queued action and returns. Completion arrives later through a GATT
     * callback, which calls back here with the next action. A null action is logged and ignored.
     */
    void handleMsgAction(ProtoAction action) {
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogCategory.Warning_Message, null, true));
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Device Info
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.READ_DEVICE_INFO) {
            List<String> characteristicUUIDs = new ArrayList<>();
            characteristicUUIDs.add("2A23");
            // If the read cannot be started, the step is skipped at once, because this queue
            // otherwise only advances from ReadDone.
            final boolean success = readCharacteristic(characteristicUUIDs);
            if (!success) {
                handleMsgAction(advanceAction());
            }

            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 开通通信通道
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.ENABLE_CHARACTERISTIC) {
            // Enables every characteristic of the device service. The queue moves on when
            // EnableDone arrives.
            enableCharacteristic(null, mDeviceGattService.getCharacteristics());
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 写入UTC时间
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.WRITE_UTC_TIME) {
            AHBpmConfigSetting syncTime = new AHBpmConfigSetting(AHBpmConfig.TimeSync);
            // This is an internal step with no message key, so nothing is added to pendingKeys.
            writeCommand(syncTime.getCmd(), syncTime.encodeCmdBytes(), null);
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 读取设备状态
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.GET_STATUS) {
            AHBpmConfigSetting configSetting = new AHBpmConfigSetting(AHBpmConfig.StatusSync);
            writeCommand(configSetting.getCmd(), configSetting.encodeCmdBytes(), null);
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 同步历史数据
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.GET_HISTORY_DATA) {
            AHBpmConfigSetting configSetting = new AHBpmConfigSetting(AHBpmConfig.StatusSync);
            writeCommand(configSetting.getCmd(), configSetting.encodeCmdBytes(), null);
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 等待设备主动断开连接
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.WAITING_FOR_DISCONNECT) {
            // Entering the idle step sends one more status request and reports ConnectSuccess.
            // From here on, postPushMessage accepts setting pushes.
            AHBpmConfigSetting configSetting = new AHBpmConfigSetting(AHBpmConfig.StatusSync);
            writeCommand(configSetting.getCmd(), configSetting.encodeCmdBytes(), null);

            handleConnectState(BTConnectState.ConnectSuccess);
            return;
        }

        printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + action, LogCategory.Warning_Message, null, true));
    }

    /**
     * Only these four states are forwarded, translated through their numeric status into the
     * link-layer ConnectState. Any other state is dropped.
     */
    private void handleConnectState(BTConnectState connectState) {
        if (BTConnectState.ConnectSuccess == connectState || BTConnectState.Disconnect == connectState || BTConnectState.ConnectFailure == connectState || BTConnectState.Connecting == connectState) {
            callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    /**
     * Completes a push stored by postPushMessage, looked up by the code formatted as two hex
     * digits. An empty or null map returns silently. An unknown code is logged with a null key and
     * reports nothing.
     */
    private void handlePushConfirm(final int code, final boolean isSuccess) {
        // 空字典
        if (pendingKeys == null || pendingKeys.size() == 0) {
            return;
        }

        final String key = String.format("%02X", code);
        final String msgKey = pendingKeys.remove(key);

        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#PushConfirm.Cmd=" + key + "; Key=" + msgKey + "; State=" + isSuccess, LogCategory.Warning_Message, null, true));

        if (msgKey != null) {
            onSettingPushResults(mDeviceAddress, msgKey, isSuccess, isSuccess ? BTErrorCode.Success : BTErrorCode.DeviceUnsupported);
        }
    }

    /**
     * Steps run in the order added: device info read, notification enable, time sync, status
     * request, then the idle WAITING_FOR_DISCONNECT step.
     */
    private Queue<ProtoMessage> buildActionQueue() {
        Queue<ProtoMessage> queue = new LinkedList<>();

        ProtoMessage msg1 = new ProtoMessage(ProtoAction.READ_DEVICE_INFO);
        ProtoMessage msg2 = new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC);
        ProtoMessage msg3 = new ProtoMessage(ProtoAction.GET_STATUS);
        ProtoMessage msg4 = new ProtoMessage(ProtoAction.WRITE_UTC_TIME);
        ProtoMessage msg5 = new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT);

        queue.add(msg1);
        queue.add(msg2);
        queue.add(msg4);
        queue.add(msg3);
        queue.add(msg5);

        return queue;
    }

    /**
     * Null or empty payloads are dropped without a log. Every command goes to the AOJ write
     * characteristic.
     */
    private void writeCommand(int cmd, byte[] data, String msgKey) {
        if (data != null && data.length > 0) {
            writeCommandWithUuids(cmd, data, ProtocolBase.SERVICE_UUID_AOJ, ProtocolBase.CHARACTERISTIC_UUID_WRITE_AOJ, msgKey);
        }
    }

    /**
     * Synchronized on this manager, so two calls through here never run at once. Each packet is
     * written without response, and then the next queued GATT event is started.
     */
    private synchronized void writeCommandWithUuids(int cmd, byte[] data, UUID serviceUUID, UUID charUUID, String msgKey) {
        if (data != null && data.length > 0) {
            writeResponsePacket(data, serviceUUID, charUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, msgKey);

            handleNextBluetoothGattEvent();
        } else {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogCategory.Warning_Message, null, true));
        }
    }
}
