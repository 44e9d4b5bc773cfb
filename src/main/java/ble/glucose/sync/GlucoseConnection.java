/*
 * Drives one glucose meter connection over GATT by stepping through a fixed action list after
 * connecting, then relaying measurements and setting pushes. onConnected builds the list (MTU
 * request, notification enable, time write, wait), takes the first step and calls handleAction.
 * Each asynchronous step ends in a callback that calls handleAction on advanceAction's result:
 * postMtuChanged, postCharacteristicActionStateChange, or a delayed ActionRunnable posted by
 * postCharacteristicWrite. Steps that need no callback fall through and advance at once. At
 * WAITING_FOR_DISCONNECT, connect success is reported and postPushMessage starts accepting control
 * point writes, while sequence service notifications set the number stamped on each later
 * measurement.
 */
package ble.glucose.sync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import aoj.gatt.AojGattHandler;
import aoj.gatt.ProtoAction;
import aoj.gatt.ProtoMessage;
import aoj.gatt.ProtocolBase;

import command.PushMessage;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.gls.GLSData;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Glucose 蓝牙通讯通信协议实现
 */
public class GlucoseConnection extends AojGattHandler {


    /**
     * Last value reported by the sequence service; it starts at 0 and is attached to every
     * measurement wrapped in GLSData until the next sequence notification.
     */
    private int sequenceNumber = 0;

    /**
     * Message keys of pushed settings, keyed by the command code as two uppercase hex digits; a
     * fresh map is created on each onConnected, so postPushMessage needs a prior connection.
     */
    private Map<String, String> settingsByCode;

    public GlucoseConnection(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Left empty, so requests to sync a next file do nothing here.
     */
    @Override
    protected void syncNextFile(String deviceAddress){}

    @Override
    protected void postPushMessage(PushMessage msgObj){
        // A null message is only logged, and no result callback is sent because there is no key to
        // report against.
        if (msgObj == null) {
            String logInfo = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
            return;
        }

        // Settings are accepted only once the connect sequence has reached its final waiting step;
        // pushes before that fail at once with ManagerStateError.
        boolean readyForSync = this.currentAction == ProtoAction.WAITING_FOR_DISCONNECT;
        if (!readyForSync) {
            String logInfo = "failed to send setting cmd,state error." + this.currentAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message,
                    null, true));
            onSettingPushResults(mDeviceAddress, msgObj.getMsgKey(), false, BTErrorCode.ManagerStateError);
            return;
        }

        // Example: command 0x05 is stored as "05" and 255 as "FF", so a repeated command code
        // replaces the earlier key.
        settingsByCode.put(String.format("%02X", msgObj.getCmd()), msgObj.getMsgKey());
        writeControlPoint(msgObj.getCmd(), msgObj.getData(), msgObj.getMsgKey());
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] data,
                                           WriteCallbackData callbackData) {


        // Success is reported only when every packet of the write went out, e.g. 3 of 3 counted
        // but not 2 of 3; failed or partial writes send no result here.
        if (callbackData != null && callbackData.isSuccess()
                && callbackData.getWrittenCount() == callbackData.getTotalCount()) {
            onSettingPushResults(mDeviceAddress, callbackData.getMsgKey(), true, BTErrorCode.Success);
        }

        // Runs after every write callback, whether or not a result was reported.
        handleNextBluetoothGattEvent();
        // A write issued during one of these steps finishes that step only after a one second
        // delay, when ActionRunnable advances the sequence on the worker handler.
        if(this.currentAction == ProtoAction.GET_HISTORY_DATA
                || this.currentAction == ProtoAction.GET_VERSION
                || this.currentAction == ProtoAction.WRITE_UTC_TIME){
             mWorkerHandler.postDelayed(new ActionRunnable( this),1000);
        }
    }

    @Override
    protected void postHandleMessage(Message msg){

    }

    @Override
    protected void postCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        // Device information reads are forwarded except the serial number characteristic; every
        // read, including that one, still lets the next GATT event run.
        boolean isBasicInfo = ProtocolBase.DEVICEINFO_SERVICE_UUID.equals(serviceUUID);
        if(isBasicInfo && characteristicUUID!=null && !characteristicUUID.equals(ProtocolBase.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)){
            onDeviceInfoRead(serviceUUID,characteristicUUID, data);
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        // Measurement is matched first, by characteristic; a null payload is ignored on both
        // paths.
        if (GlucoseUuids.MEASUREMENT.equals(characteristicUUID) && data != null) {
            callbackDeviceData(new GLSData(data, sequenceNumber));
        } else if (SequenceServiceUuids.SERVICE.equals(serviceUUID) && data != null && data.length > 0) {
            // Only the first byte of a non-empty payload is kept, so each measurement is stamped
            // with whatever sequence value arrived last before it.
            sequenceNumber = BleByteUtils.toUnsignedInt(data[0]);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status){
        String logInfo="#onMtuChanged." + mtu + "; status=" + status + "; action=" + currentAction;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
        // The MTU callback advances only while the RESET_MTU step is current, so MTU changes at
        // other times never skip a step.
        if(currentAction == ProtoAction.RESET_MTU){
            handleAction(advanceAction());
        }
    }

    @Override
    protected void postCharacteristicActionStateChange(
            CharacteristicStatus curStatus, UUID serviceUUID
            , UUID characteristicUUID) {
        // ReadDone advances only the READ_DEVICE_INFO step, but deviceInfo is reported after every
        // completed read.
        if (CharacteristicStatus.ReadDone == curStatus) {
            if (currentAction == ProtoAction.READ_DEVICE_INFO) {
                handleAction(advanceAction());
            }
            callbackDeviceData( deviceInfo);
        } else if (CharacteristicStatus.EnableDone == curStatus) {
            // EnableDone also finishes the ENABLE_CHARACTERISTIC step when that step is current.
            notifyEnabled = true;
            if (currentAction == ProtoAction.ENABLE_CHARACTERISTIC) {
                handleAction(advanceAction());
            }
        } else if (CharacteristicStatus.DisableDone == curStatus) {
            notifyEnabled = false;
        }
    }

    /**
     * Timeouts are ignored here, so a timed-out GATT operation does not move the action sequence.
     */
    @Override
    protected void postGattOperationTimeout(CharacteristicStatus characteristicStatus, GattEvent eventType){

    }

    /**
     * Returns true whatever service, property value and payload are passed.
     */
    @Override
    protected boolean checkFileDataPrintPermission(UUID deviceDefaultServiceUUID, int notifyCharacterPropValue, byte[] data){
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus(){
        return null;
    }

    /**
     * Grants reconnection for every function code.
     */
    @Override
    protected boolean getReconnectPermission(int funcCode){
        return true;
    }

    @Override
    public void init(Context context, Handler handler,GattWorkerCallback callback){
        super.init(context,handler,callback);
    }

    @Override
    public void onCancel(int stackStateBeforeCancel){
        super.onCancel(stackStateBeforeCancel);
    }

    @Override
    public void onDisconnect(CloseReason closeReason){
        super.onDisconnect(closeReason);
    }

    @Override
    public void onConnected(GattConnection gattConnection, GattServiceInfo serviceInfo, int retryCount){
        super.onConnected(gattConnection,serviceInfo,retryCount);
        // State is rebuilt on every connect: device info taken from the connection, notifications
        // marked off, an empty settings map and a fresh action list.
        this.deviceInfo = (BTDeviceInfo)gattConnection.getDeviceInfo();
        this.notifyEnabled = false;
        this.settingsByCode = new ConcurrentSkipListMap<>();

        this.actionQueue = createActionQueue();
        // The first step is taken directly from the queue, not through advanceAction, so
        // currentStep and currentAction are set before handleAction runs.
        this.currentStep = actionQueue.remove();
        this.currentAction = currentStep.getAction();
        handleAction(currentAction);
    }

    void handleAction(ProtoAction action){
        // A null action is only logged and stops the sequence.
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogCategory.Warning_Message, null, true));
            return;
        }
        else if (action == ProtoAction.RESET_MTU) {
            // Returns to wait for postMtuChanged, which advances the step; 240 is the requested
            // MTU.
            requestMtu(240);
            return;
        }
        else if(action==ProtoAction.READ_DEVICE_INFO){
        	List<String> list=new ArrayList<String>();
            // If the read of the single listed characteristic starts, ReadDone advances later;
            // otherwise control falls through and advances now.
            list.add("2A23");
            if(readCharacteristic(list))  return;
        }
        else if (action == ProtoAction.ENABLE_CHARACTERISTIC) {
            // Enables every notify characteristic of the device service; the EnableDone status
            // then advances the step.
            enableCharacteristic(null,mDeviceGattService.getNotifyCharacteristics());
            return;
        }
        else if (action == ProtoAction.WRITE_UTC_TIME) {
            // Without a Current Time characteristic the write is skipped and the step advances at
            // once; with one, the write callback advances it after one second.
            boolean state = isTimeSyncReady();
            String logInfo="TimeSync.State=" + state;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
            if(state) {
                writeCurrentTimeValue(0,BTCurrentTime.getSigCurrentTime());
                return;
            }
        }else if (action == ProtoAction.WAITING_FOR_DISCONNECT) {
            //设备连接完成
            this.notifyConnectState(BTConnectState.ConnectSuccess);
            return;
        }else {
            // Any other action is logged and halts the sequence without advancing.
            String errorMsg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, errorMsg, LogCategory.Warning_Message, null, true));
            return;
        }

        // Reached only by the two fall-through cases, which recurse straight into the next action.
        handleAction(advanceAction());
    }


    private void notifyConnectState(BTConnectState connectState) {
        // Only these four states are forwarded, converted to ConnectState through their numeric
        // status.
        if (BTConnectState.ConnectSuccess == connectState
                || BTConnectState.Disconnect == connectState
                || BTConnectState.ConnectFailure == connectState
                || BTConnectState.Connecting == connectState) {
            callbackConnectState( ConnectState.fromValue(connectState.getStatus()));
        }
    }


    /**
     * Steps run in insertion order and end at WAITING_FOR_DISCONNECT, where the sequence stops and
     * setting pushes become acceptable.
     */
    private Queue<ProtoMessage> createActionQueue(){
        Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();
        queue.add(new ProtoMessage(ProtoAction.RESET_MTU));
        queue.add(new ProtoMessage(ProtoAction.ENABLE_CHARACTERISTIC));
        queue.add(new ProtoMessage(ProtoAction.WRITE_UTC_TIME));
        queue.add(new ProtoMessage(ProtoAction.WAITING_FOR_DISCONNECT));
        return queue;
    }

    private void writeControlPoint(int code, byte[] data,String msgKey){
        // Null or empty data is dropped without a write or a result callback.
        if(data==null || data.length==0) return;
        // WRITE_TYPE_DEFAULT asks for a write with response; the code and msgKey are passed along,
        // and postCharacteristicWrite reports results by the callback's msgKey.
        writeResponsePacket(data,GlucoseUuids.SERVICE,GlucoseUuids.CONTROL_POINT, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,code,msgKey);
        handleNextBluetoothGattEvent();
    }

    private void writeCurrentTimeValue(int code, byte[] data){
        if(data==null || data.length==0) return;
        // Same path as writeControlPoint, but to the Current Time characteristic, with code 0 from
        // handleAction and no msgKey.
        writeResponsePacket(data,CurrentTimeUuids.SERVICE,CurrentTimeUuids.CURRENT_TIME, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,code, null);
        handleNextBluetoothGattEvent();
    }


    private boolean isTimeSyncReady() {
        // Scans the device service's characteristics for Current Time; any exception during the
        // scan is printed and counts as not ready.
        if (mDeviceGattService != null && mDeviceGattService.getCharacteristics() != null) {
            try
            {
                for (BluetoothGattCharacteristic characteristic :  mDeviceGattService.getCharacteristics())
                {
                    if (CurrentTimeUuids.CURRENT_TIME.equals(characteristic.getUuid()))
                    {
                        return true;
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }

}
