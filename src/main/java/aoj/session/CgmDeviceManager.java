/*
 * Runs one continuous glucose monitor session over the AOJ GATT handler. On connect it queues a
 * fixed list of protocol actions, and handleMsgAction starts them one by one. The MTU request,
 * device info read and notification enable each move on from their own completion callback. The
 * time-sync, status-query and history-query writes move on from a runnable posted 1000 ms after
 * each write callback. Notifications are decoded as glucose packets: readings are forwarded at
 * once, and a history-end flag triggers a clear-data command. Summary and time packets are cached
 * so that later count and status packets can be filled in from them. Setting pushes are only
 * written once the queue reaches WAITING_FOR_DISCONNECT.
 */
package aoj.session;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarSummary;
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;
import com.pridevan.plugin.ble.data.cgm.AHCGMSummary;
import com.pridevan.plugin.ble.data.cgm.AHCGMTimeResp;
import com.pridevan.plugin.ble.link.gatt.CharacteristicStatus;
import com.pridevan.plugin.ble.link.gatt.CloseReason;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattEvent;
import com.pridevan.plugin.ble.link.gatt.GattServiceInfo;
import com.pridevan.plugin.ble.link.gatt.GattWorkerCallback;
import com.pridevan.plugin.ble.link.gatt.WriteCallbackData;
import com.pridevan.plugin.ble.link.log.LogCategory;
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

public class CgmDeviceManager extends AojGattHandler {
    /**
     * Holds the latest summary packet; its count is copied into each following
     * AHBloodSugarSummary. It is replaced by every new summary and reset on every connect.
     */
    private AHCGMSummary summary;
    /**
     * Holds the latest time response; its runtime is copied into each following AHCGMStatus.
     */
    private AHCGMTimeResp timeResp;
    /**
     * Maps a command code, as two upper-case hex digits, to the message key of a pending push. It
     * is rebuilt on every connect.
     */
    private Map<String, String> pendingKeys;

    public CgmDeviceManager(String mac) {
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
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    @Override
    public void onConnected(GattConnection connection, GattServiceInfo serviceInfo, int retryCount) {
        super.onConnected(connection, serviceInfo, retryCount);
        // State is reset per connection: notifications count as off until EnableDone arrives.
        this.deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        this.notifyEnabled = false;
        //创建Pending列表
        this.pendingKeys = new ConcurrentSkipListMap<>();
        //创建容器
        this.summary = new AHCGMSummary(null);
        // Both caches start as objects built from null, so a count or status packet that arrives
        // before its companion packet still has an object to read from instead of a null field.
        this.timeResp = new AHCGMTimeResp(null);

        // 创建指令队列
        this.actionQueue = buildActionQueue();
        // 处理头任务
        this.currentStep = this.actionQueue.remove();
        // The first action, RESET_MTU, is taken off the queue and started. The rest run as their
        // completions come in.
        this.currentAction = currentStep.getAction();
        handleMsgAction(currentAction);
    }

    @Override
    public void onDisconnect(CloseReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    protected void postCharacteristicActionStateChange(CharacteristicStatus status, UUID serviceUUID, UUID charaUUID) {

        // The device info step advances on a completed read, and the device info is reported after
        // every read.
        if (CharacteristicStatus.ReadDone == status) {
            if (currentAction == ProtoAction.READ_DEVICE_INFO) {
                handleMsgAction(advanceAction());

            }

            // 回调设备信息
            callbackDeviceData(deviceInfo);

        } else if (CharacteristicStatus.EnableDone == status) {
            // 通知功能开启
            this.notifyEnabled = true;
            // Only the enable step advances the queue. An enable at any other time just sets the
            // flag.
            if (currentAction == ProtoAction.ENABLE_CHARACTERISTIC) {
                handleMsgAction(advanceAction());
                return;
            }

        } else if (CharacteristicStatus.DisableDone == status) {
            // 通知功能关闭
            notifyEnabled = false;
        }
    }


    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID charaUUID, byte[] bytes) {
        // Decoded as glucose meter data. Packets that cannot be decoded are dropped without a log.
        AojPacket pkt = new AojPacket(bytes, BTDeviceType.BloodGlucoseMeter);

        // 无法解析的数据包
        if (pkt.getDeviceData() == null) {
            return;
        }

        // A reading is stamped with the device's broadcast ID and forwarded first. If it is
        // flagged as the end of a history sync, the device is then sent a clear-data command.
        if (pkt.getDeviceData() instanceof AHBloodSugarData) {
            final AHBloodSugarData bloodSugarData = (AHBloodSugarData) pkt.getDeviceData();
            pkt.getDeviceData().setBroadcastId(deviceInfo.getBroadcastID());
            callbackDeviceData(pkt.getDeviceData());

            if (bloodSugarData.isHistorySyncEnd()) {
                // 同步结束
                clearHistoryData();
            }
        } else {
            // 保存不同组包数据
            IDeviceData deviceData = null;

            // Grouped packets are matched by type. Summaries and time responses replace the
            // caches, while blood sugar summaries and status packets are completed from those
            // caches. Any other type is forwarded without a broadcast ID.
            if (pkt.getDeviceData() instanceof AHCGMSummary) {
                ///////////////////////////////////////////////////////////////////////
                // 长度
                ///////////////////////////////////////////////////////////////////////
                summary = (AHCGMSummary) pkt.getDeviceData();
                summary.setBroadcastId(deviceInfo.getBroadcastID());
                deviceData = summary;
            } else if (pkt.getDeviceData() instanceof AHBloodSugarSummary) {
                ///////////////////////////////////////////////////////////////////////
                // 数据
                ///////////////////////////////////////////////////////////////////////
                deviceData = pkt.getDeviceData();
                ((AHBloodSugarSummary) deviceData).setCount(summary.getCount());
                deviceData.setBroadcastId(deviceInfo.getBroadcastID());
            } else if (pkt.getDeviceData() instanceof AHCGMTimeResp) {
                ///////////////////////////////////////////////////////////////////////
                // 时间
                ///////////////////////////////////////////////////////////////////////
                timeResp = (AHCGMTimeResp) pkt.getDeviceData();
                timeResp.setBroadcastId(deviceInfo.getBroadcastID());
                deviceData = timeResp;
            } else if (pkt.getDeviceData() instanceof AHCGMStatus) {
                ///////////////////////////////////////////////////////////////////////
                // 状态
                ///////////////////////////////////////////////////////////////////////
                deviceData = pkt.getDeviceData();
                ((AHCGMStatus) deviceData).setRuntime(timeResp.getRuntime());
                deviceData.setBroadcastId(deviceInfo.getBroadcastID());
            } else {
                deviceData = pkt.getDeviceData();
            }

            // Every non-reading packet is forwarded once, after the branch above has filled it in.
            callbackDeviceData(deviceData);
        }

    }

    /**
     * Device information values other than the serial number go to onDeviceInfoRead. The next
     * queued GATT event starts after every read.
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
        // A write counts as delivered only when all its chunks are written, and only then is
        // success reported for its key.
        if (callback != null && callback.isSuccess()) {
            if (callback.getWrittenCount() == callback.getTotalCount())
                onSettingPushResults(mDeviceAddress, callback.getMsgKey(), true, BTErrorCode.Success);
        }

        handleNextBluetoothGattEvent();

        // Write 行为
        if (currentAction == ProtoAction.GET_HISTORY_DATA || currentAction == ProtoAction.GET_VERSION || currentAction == ProtoAction.WRITE_UTC_TIME) {
            // These three steps write without response, so each moves on to the next action one
            // second after its write callback.
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleMsgAction(advanceAction());
                }
            }, 1000);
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
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#onMtuChanged." + mtu + "; status=" + status + "; action=" + currentAction, LogCategory.Warning_Message, null, true));

        // 重置MTU
        if (currentAction == ProtoAction.RESET_MTU) {
            // The queue advances after any MTU change while RESET_MTU runs, whatever the status
            // value, so the session goes on even if the requested size is not granted.
            handleMsgAction(advanceAction());
        }
    }

    @Override
    protected void postGattOperationTimeout(CharacteristicStatus status, GattEvent event) {

    }

    /**
     * Checks run in this order. A null message only logs, as there is no key to report. A push
     * outside WAITING_FOR_DISCONNECT fails with ManagerStateError. Empty data fails with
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

        // The command is stored as two hex digits; for example, cmd 10 gives "0A". A repeat push
        // with the same command overwrites the earlier key, and a null message key would be
        // rejected by ConcurrentSkipListMap.
        pendingKeys.put(String.format("%02X", msg.getCmd()), msg.getMsgKey());
        writeCommand(msg.getCmd(), msg.getData(), msg.getMsgKey());
    }

    /**
     * Starts one queued action and returns. Its completion callback or delayed runnable calls back
     * here with the next action. A null action is logged and ignored.
     */
    private void handleMsgAction(ProtoAction action) {
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogCategory.Warning_Message, null, true));
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 设置MTU
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.RESET_MTU) {
            // Asks for an MTU of 240 bytes. The step ends in postMtuChanged.
            requestMtu(240);
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Device Info
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.READ_DEVICE_INFO) {

            List<String> characteristicUUIDs = new ArrayList<>();
            characteristicUUIDs.add("2A23");
            // If the read cannot be started, the step is skipped at once, since the queue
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
            // Enables every characteristic of the device service. EnableDone then advances the
            // queue.
            enableCharacteristic(null, this.mDeviceGattService.getCharacteristics());
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 写入时间
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.WRITE_UTC_TIME) {
            // Unlike a push, this write adds no entry to pendingKeys.
            AHCGMSetting setting = new AHCGMSetting(AHCGMCmd.SyncTime);
            writeCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());

            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 获取状态
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.GET_VERSION) {
            // The GET_VERSION step sends the QueryStatus command.
            AHCGMSetting setting = new AHCGMSetting(AHCGMCmd.QueryStatus);

            writeCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());

            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 同步历史数据
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.GET_HISTORY_DATA) {
            // History readings are handled in postCharacteristicChange, and the one flagged as the
            // end of the sync leads to clearHistoryData.
            AHCGMSetting setting = new AHCGMSetting(AHCGMCmd.QueryHistory);

            writeCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // 等待设备主动断开连接
        ///////////////////////////////////////////////////////////////////////////
        if (action == ProtoAction.WAITING_FOR_DISCONNECT) {

            // No command is sent in the idle step. ConnectSuccess is reported, and from now on
            // postPushMessage accepts pushes.
            handleConnectState(BTConnectState.ConnectSuccess);
            return;
        }

        printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + action, LogCategory.Warning_Message, null, true));
    }

    /**
     * Only these four states are passed on, converted through their numeric status. Others are
     * ignored.
     */
    private void handleConnectState(BTConnectState connectState) {
        if (BTConnectState.ConnectSuccess == connectState || BTConnectState.Disconnect == connectState || BTConnectState.ConnectFailure == connectState || BTConnectState.Connecting == connectState) {
            callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    /**
     * Called from postCharacteristicChange when a history sync ends. It sends ClearData through
     * the same write path as the queued steps.
     */
    private void clearHistoryData() {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Clear History Data", LogCategory.Warning_Message, null, true));
        AHCGMSetting setting = new AHCGMSetting(AHCGMCmd.ClearData);

        writeCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
    }


    /**
     * Steps run in the order added: MTU request, device info read, notification enable, time sync,
     * status query, history query, then the idle step.
     */
    private Queue<ProtoMessage> buildActionQueue() {
        Queue<ProtoMessage> queue = new LinkedList<>();

        queue.add(new ProtoMessage(ProtoAction.RESET_MTU));
        queue.add(new ProtoMessage(ProtoAction.READ_DEVICE_INFO));
        queue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        queue.add(new ProtoMessage(ProtoAction.WRITE_UTC_TIME));
        queue.add(new ProtoMessage(ProtoAction.GET_VERSION));
        queue.add(new ProtoMessage(ProtoAction.GET_HISTORY_DATA));
        queue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT));

        return queue;
    }

    /**
     * Null or empty payloads are dropped silently. All commands target the AOJ write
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
