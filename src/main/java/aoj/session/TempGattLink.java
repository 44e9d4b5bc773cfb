/*
 * Runs a temperature device's GATT session on top of AojGattHandler. On connect it queues four
 * steps: read device info, enable notifications, write the time, then wait; it advances through
 * them as read, enable and write callbacks arrive. Incoming notifications are decoded with
 * AojPacket and forwarded through callbackDeviceData, and history markers are counted into a
 * summary sent when a SyncDataResp decodes to no data object. Outgoing commands, including
 * settings from postPushMessage, go through sendCommand to the AOJ write characteristic, and
 * pushes are accepted only at the final step. The history count, pending settings and summary are
 * reset on every connect.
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
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempMode;
import com.pridevan.plugin.ble.data.temp.AHTempSetting;
import com.pridevan.plugin.ble.data.cgm.AHCGMSummary;
import com.pridevan.plugin.ble.link.gatt.CharacteristicStatus;
import com.pridevan.plugin.ble.link.gatt.CloseReason;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattEvent;
import com.pridevan.plugin.ble.link.gatt.GattServiceInfo;
import com.pridevan.plugin.ble.link.gatt.GattWorkerCallback;
import com.pridevan.plugin.ble.link.gatt.WriteCallbackData;
import com.pridevan.plugin.ble.link.log.LogCategory;

import aoj.gatt.AojGattHandler;
import aoj.gatt.ProtoAction;
import aoj.gatt.ProtoMessage;
import aoj.gatt.ProtocolBase;
import command.PushMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class TempGattLink extends AojGattHandler {

    /**
     * Number of history-marker readings since the connect or since the last summary was sent.
     */
    private int historyCount;
    /**
     * One summary object per connection, reused; its count and source bytes are overwritten each
     * time it is sent.
     */
    private AHCGMSummary historySummary;
    /**
     * Keyed by the command as two upper-case hex digits, so command 10 becomes "0A"; pushing the
     * same command again replaces its msgKey.
     */
    private Map<String, String> pendingSettings;

    /**
     * 构造方法、初始化链接地址
     * @param address 链接地址
     */
    public TempGattLink(String address) {
        super(address);
    }

    /**
     *定义设置推送的数据方法
     * @param cmd          命令id
     * @param payload payload
     */
    private void sendCommand(int cmd, byte[] payload, String msgKey) {
        // A null or empty payload is dropped silently, with no push result reported.
        if (payload == null || payload.length == 0) {
            return;
        }
        //填充write特征
        writeCommand(cmd, payload, ProtocolBase.SERVICE_UUID_AOJ,
                ProtocolBase.CHARACTERISTIC_UUID_WRITE_AOJ, msgKey);
    }

    /**
     *定义设置推送的数据方法
     * @param cmd 消息命令id
     */
    private synchronized void writeCommand(int cmd, byte[] data, UUID serviceUUID,
                                           UUID characteristicUUID, String msgKey) {
        // synchronized on this link, so only one thread writes at a time; data goes out as a write
        // without response.
        if (data == null || data.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!",
                    LogCategory.Warning_Message, null, true));
            return;
        }
        writeResponsePacket(data, serviceUUID, characteristicUUID,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, msgKey);
        //处理下一个蓝牙事件
        handleNextBluetoothGattEvent();

    }

    /**
     *action handle
     * @param msgAction 操作类型
     */
    void handleAction(ProtoAction msgAction) {
        //如果消息action对象为空，写入错误信息并返回
        if (msgAction == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress,
                    "failed to handle msg action,is null.", LogCategory.Warning_Message, null, true));
            return;
        }
        //如果是获取设备信息
        if (msgAction == ProtoAction.READ_DEVICE_INFO) {
            List<String> characteristics = new ArrayList<String>();
            // 2A23 is the Bluetooth SIG short UUID of the System ID characteristic.
            characteristics.add("2A23");
            //根据serviceuuid和特征uuid读取数据
            if (!readCharacteristic(characteristics)) {
                // If the read cannot start, no ReadDone will arrive to advance the sequence, so it
                // moves on immediately.
                handleAction(advanceAction());
            }
            return;
        }
        //如果是使能特征,执行配置服务的方法
        if (msgAction == ProtoAction.ENABLE_CHARACTERISTIC) {//nofity
            // The next step is taken in postCharacteristicActionStateChange when EnableDone
            // arrives, not here.
            enableCharacteristic(null, mDeviceGattService.getCharacteristics());
            return;
        }

        if (msgAction == ProtoAction.WRITE_UTC_TIME) {
            //时间同步命令
            AHTempSetting setting = new AHTempSetting(AHTempCmd.NewSyncTime);
            //传输命令
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
            return;
        }

        if (msgAction == ProtoAction.GET_HISTORY_DATA) {
            //同步历史数据
            AHTempSetting setting = new AHTempSetting(AHTempCmd.SyncData);
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
            return;
        }

        if (msgAction == ProtoAction.WAITING_FOR_DISCONNECT) {
            //通知连接状态成功
            notifyConnectState(BTConnectState.ConnectSuccess);
            //查询状态
            AHTempSetting setting = new AHTempSetting(AHTempCmd.QueryStatus);
            //传输数据
            sendCommand(setting.getCmd(), setting.encodeCmdBytes(), setting.getMsgKey());
            return;
        }

        // Any other action is only logged, and the session stays on it.
        String errMsg = "failed to handle msg action,undefined=" + msgAction;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, LogCategory.Warning_Message, null, true));
    }


    /**
     *通知连接状态
     */
    private void notifyConnectState(BTConnectState connectState) {
        // Only these four states are forwarded; all others are dropped.
        if (BTConnectState.ConnectSuccess != connectState && BTConnectState.Disconnect != connectState
                && BTConnectState.ConnectFailure != connectState && BTConnectState.Connecting != connectState) {
            return;
        }
        //回调连接状态
        callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
    }


    /**
     *创建操作队列
     * @return queue 消息队列
     */
    private Queue<ProtoMessage> createActionQueue() {
        //初始化action队列
        Queue<ProtoMessage> queue = new LinkedList<>();

        //添加指定的元素到此列表的结尾
        queue.add(new ProtoMessage(ProtoAction.READ_DEVICE_INFO));
        // Each step advances only on its own callback (ReadDone, EnableDone, write completion), so
        // the steps run strictly in this order.
        queue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        queue.add(new ProtoMessage(ProtoAction.WRITE_UTC_TIME));
        queue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT));

        return queue;
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID uuid, int fileType, byte[] data) {
        // Every file data print is allowed.
        return true;
    }

    @Override
    protected boolean getReconnectPermission(int count) {
        // Reconnecting is allowed whatever the retry count.
        return true;
    }


    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }


    @Override
    public void init(Context context, Handler workerHandler, GattWorkerCallback callback) {
        super.init(context, workerHandler, callback);
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    @Override
    public void onConnected(GattConnection connection, GattServiceInfo serviceInfo, int retryCount) {
        super.onConnected(connection, serviceInfo, retryCount);
        //获取设备信息
        deviceInfo = (BTDeviceInfo) connection.getDeviceInfo();
        // Per-connection state is reset before the first action, because handleAction may already
        // send commands.
        notifyEnabled = false;

        historyCount = 0;
        pendingSettings = new ConcurrentSkipListMap<>();
        historySummary = new AHCGMSummary(null);

        //初始化创建的action队列
        actionQueue = createActionQueue();
        //移除并调整action队列
        currentStep = actionQueue.remove();
        //获取当前任务step对应的操作类型
        ProtoAction firstAction = currentStep.getAction();
        currentAction = firstAction;
        handleAction(firstAction);
    }

    @Override
    public void onDisconnect(CloseReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    protected void postCharacteristicActionStateChange(CharacteristicStatus status, UUID serviceUUID,
                                                       UUID characteristicUUID) {
        if (CharacteristicStatus.ReadDone == status) {//读取完成
            if (currentAction == ProtoAction.READ_DEVICE_INFO) {
                // Only a read made for the info step advances the sequence, but deviceInfo is
                // reported after every completed read.
                handleAction(advanceAction());
            }

            //回调device信息
            callbackDeviceData(deviceInfo);
            return;
        }

        if (CharacteristicStatus.EnableDone == status) {//notify使能完成
            notifyEnabled = true;
            if (currentAction == ProtoAction.ENABLE_CHARACTERISTIC) {
                //获取当前任务并处理
                handleAction(advanceAction());
            }
        } else if (CharacteristicStatus.DisableDone == status) {//notify已关闭
            notifyEnabled = false;
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID,
                                            byte[] data) {
        // The one-argument constructor never applies the CGM layout; only temperature, BPM and PO
        // frames decode here.
        AojPacket packet = new AojPacket(data);

        if (packet.getDeviceData() != null) {
            if (packet.getDeviceData() instanceof AHTempData) {
                AHTempData tempData = (AHTempData) packet.getDeviceData();
                if (tempData.isHistoryMarker()) {
                    historyCount++;
                }

                tempData.setDeviceType(deviceInfo.getType());
                // For a DigitalThermometer, the temperature is copied from the raw value and the
                // mode set to Unknown.
                if (deviceInfo.getType() == BTDeviceType.DigitalThermometer.getValue()) {
                    tempData.setTemp((float) tempData.getValue());
                    tempData.setMode(AHTempMode.Unknown);
                }
            }

            // Every decoded object is stamped with the device's broadcast id before it is
            // delivered.
            packet.getDeviceData().setBroadcastId(deviceInfo.getBroadcastID());
            callbackDeviceData(packet.getDeviceData());
            return;
        }

        // A SyncDataResp with no data object (missing or truncated length) ends a history sync.
        // For example, three marker readings followed by such a frame send a summary with count 3
        // and the frame's raw bytes, then the count resets to 0.
        if (packet.getCmd() == AHTempCmd.SyncDataResp.getValue()) { //同步数据回复
            historySummary.setCount(historyCount);
            historySummary.setSrcData(packet.getSrcData());
            historySummary.setBroadcastId(deviceInfo.getBroadcastID());
            callbackDeviceData(historySummary);
            historyCount = 0;
            return;
        }

        AHTempCmd.getRequestCmd(AHTempCmd.getCmd(packet.getCmd()));

    }

    @Override
    protected void postCharacteristicRead(UUID serviceUUID,
                                          UUID characteristicUUID, byte[] data) {
        // Device-information reads other than the serial number go to onDeviceInfoRead; every read
        // then continues with the next GATT event.
        if (ProtocolBase.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
            if (characteristicUUID != null
                    && !characteristicUUID.equals(ProtocolBase.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                onDeviceInfoRead(serviceUUID, characteristicUUID, data);
            }
        }
        handleNextBluetoothGattEvent();
    }


    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID,
                                           byte[] data, WriteCallbackData callbackData) {
        if (callbackData != null) {
            // Success is reported only when every chunk has been written; failed or partial writes
            // report nothing here.
            if (callbackData.isSuccess() && callbackData.getWrittenCount() == callbackData.getTotalCount()) {
                onSettingPushResults(mDeviceAddress, callbackData.getMsgKey(), true, BTErrorCode.Success);
            }
        }
        handleNextBluetoothGattEvent();
        // During these two steps, the next step runs from ActionRunnable posted 1000 ms later on
        // the worker handler.
        if (currentAction == ProtoAction.GET_HISTORY_DATA || currentAction == ProtoAction.WRITE_UTC_TIME) {
            mWorkerHandler.postDelayed(new ActionRunnable(this), 1000L);
        }
    }

    /**
     * Timeouts, handler messages and MTU changes are ignored by this link.
     */
    @Override
    protected void postGattOperationTimeout(CharacteristicStatus status, GattEvent gattEvent) {

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    protected void postPushMessage(PushMessage message) {
        if (message == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress,
                    "failed to send setting cmd,no data.", LogCategory.Warning_Message, null, true));
            return;
        }

        // Settings are accepted only at the final waiting step; earlier pushes get a
        // ManagerStateError failure result.
        if (currentAction != ProtoAction.WAITING_FOR_DISCONNECT) {
            String msgError = "failed to send setting cmd,state error." + currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msgError, LogCategory.Warning_Message, null, true));

            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }

        // The command is recorded before sending, so an empty payload is still recorded even
        // though sendCommand then drops it.
        pendingSettings.put(String.format("%02X", message.getCmd()), message.getMsgKey());
        sendCommand(message.getCmd(), message.getData(), message.getMsgKey());
    }


    @Override
    protected void syncNextFile(String fileName) {

    }

}
