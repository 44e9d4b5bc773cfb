/*
 * Drives one Bluetooth LE device link by turning notify, read, write and MTU requests into
 * GattEvent objects queued on a GattEventProcessor, and by consuming the matching Android GATT
 * callbacks. Enable, disable and read requests queue one event per matched characteristic, then a
 * closing "Done" marker, then call process(). Each solicited callback removes the processor's
 * current event, logs, and hands its result to a post method such as postCharacteristicRead. init
 * must run before any request because it creates the processor, and onConnected supplies the
 * BluetoothGatt and service info that requests and events depend on. App-facing notifications are
 * relayed to the GattConnection only when one has been set.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import aoj.gatt.ProtocolBase;

import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.DebugLogger;
import com.pridevan.plugin.ble.link.log.LogCategory;
import com.pridevan.plugin.ble.link.log.LogInfo;
import com.pridevan.plugin.ble.utils.BleByteUtils;
import com.pridevan.plugin.ble.utils.SystemInfo;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 *
 *
 *  GATT 连接处理器
 *
 *
 *
 */
public abstract class IBGattHandler extends GattHandler implements FilePushListener {

    /**
     * Set in onConnected; every relay method below checks it for null, so events raised before a
     * connection are dropped.
     */
    protected GattConnection gattClient;// GATT 连接    客户端
    /**
     * Copied into each GattEvent when the event is constructed, so events built before onConnected
     * carry a null GATT.
     */
    protected BluetoothGatt mBluetoothGatt ;// GATT

    /**
     * Set only by the constructor; passed to the event processor and used as the key for every log
     * entry.
     */
    protected String mDeviceAddress ; // MAC / UUID
    protected GattServiceInfo mDeviceGattService; // 功能区 服务内容
    /**
     * Created in init and replaced on each init call; the request methods use it without a null
     * check, so init is a precondition for them.
     */
    GattEventProcessor mGattEventProcessor ;// 消息队列

    protected ConnectState gattConnectState ; // 当前连接状态
    /**
     * Holds the action of the last queued batch, then the matching Done status once
     * callbackCharacteristicStatusChange accepts it; that method compares against this value to
     * suppress a repeated Done notification.
     */
    protected CharacteristicStatus mCharacteristicStatus; //当前操作状态
    protected GattWorkerCallback mWorkerListener; // Handler 回调
    protected Handler mWorkerHandler; // Handler 句柄
    protected Context mContext; // 上下文

    /**
     * Cleared in init, onDisconnect and onCancel; nothing in this class sets it to true.
     */
    protected boolean isFirmwareUpdating; // 是否处于固件升级状态

    /**
     * Built at construction with this handler as its target, so it already exists when init hands
     * it to the processor.
     */
    private GattEventListener mGattEventListener = new GattEventAdapter(this);


    /**
     *  构造
     *
     * @param mac 设备地址
     */
    public IBGattHandler(String mac) {
        // Only the address is stored here; context, worker handler and event processor stay null
        // until init.
        this.mDeviceAddress = mac;
    }

    /**
     *  初始化
     *
     * @param context   上下文
     * @param handler   句柄
     * @param listener  回调
     */
    @Override
    public void init(Context context, Handler handler, GattWorkerCallback listener){
        this.isFirmwareUpdating = false;
        this.mContext = context;
        this.mWorkerHandler = handler;
        // The processor is created after the handler and listener are stored, so it receives the
        // worker handler that was just assigned.
        this.mWorkerListener = listener;

        // 消息队列 回调
        this.mGattEventProcessor = new GattEventProcessor(mDeviceAddress,mWorkerHandler,mGattEventListener);
    }

    /**
     * 是否处于固件升级模式
     *
     * @return 是否处于固件升级模式
     */
    public boolean isFirmwareUpdating() {
        return isFirmwareUpdating;
    }

    /**
     *  获取上下文
     *
     * @return  上下文
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获取工作线程的Handler
     * @return 工作线程的Handler
     */
    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    /**
     *
     * 关闭 功能区 特征 的通知
     *
     * @param dataList  特征 UUID 表
     * @param characteristicList    特征表
     *
     * @return 是否已加入消息队列
     */
    protected synchronized boolean disableCharacteristic(List<String> dataList, Queue<BluetoothGattCharacteristic> characteristicList) {

        // 是否支持 是否可用
        boolean isSupports = false;

        // Fails before touching any state, so mCharacteristicStatus and the queue are unchanged
        // when the service is missing or not notifiable.
        if(mDeviceGattService==null || !mDeviceGattService.isNotifiable()) {
            // 记录日志
            String logInfo = "failed to disable characteristic,unsupported...";
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Close_Character, null, false));
            return false;
        }

        // 如果不存在待剔除的 特征表时,尝试获取默认所有
        if(null==characteristicList ||  0==characteristicList.size()){
            // A null or empty candidate queue is replaced by every notify characteristic the
            // service reports, so callers can pass null to mean all of them.
            characteristicList = mDeviceGattService.getNotifyCharacteristics();
        }

        // 功能区 特征 状态
        mCharacteristicStatus = CharacteristicStatus.DisableCharacteristic;

        // 新建 任务
        BluetoothGattCharacteristic characteristic = null ;

        // 遍历添加 ，如果存在多特征，则遍历
        if(null!=dataList && 0!=dataList.size()){
            // Counts only UUIDs that resolve against the candidate queue. For example, three UUIDs
            // of which one is unknown queue two disable events plus one DisableDone, and the
            // method returns true.
            int count = 0;

            for(String uuid : dataList){

                // 尝试获取特征
                characteristic = IBGattUtils.getCharacteristic(uuid, characteristicList);

                // 如果不存在此选项
                if(null==characteristic){
                    // Unknown UUIDs are skipped silently here; a warning is logged later only when
                    // none of them matched.
                    continue;
                }

                count++;

                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.DisableCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            if(count>0){
                // The Done marker reuses the last matched characteristic. process() is called only
                // after the marker is queued, so the whole batch is in place before processing
                // begins.
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setStatus(CharacteristicStatus.DisableDone);
                messageEvent.setCharacteristic(characteristic);
                mGattEventProcessor.enqueue(messageEvent);
                mGattEventProcessor.process();
            }

            isSupports = count>0;
        }
        // 否则为全部禁用
        else{
            // Disables every candidate. If the service reports no notify characteristics, the loop
            // adds nothing and only a DisableDone event with a null characteristic is queued, yet
            // the method still returns true.
            for(BluetoothGattCharacteristic item : characteristicList){
                characteristic = item;
                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.DisableCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            GattEvent messageEvent = new GattEvent(mBluetoothGatt);
            messageEvent.setStatus(CharacteristicStatus.DisableDone);
            messageEvent.setCharacteristic(characteristic);
            mGattEventProcessor.enqueue(messageEvent);
            mGattEventProcessor.process();

            isSupports = true;
        }

        // Reached with false only on the named-UUID path when no UUID matched;
        // mCharacteristicStatus has already been set to DisableCharacteristic by then.
        if(!isSupports){
            // 记录日志
            String logInfo = "failed to disable characteristic:"+ dataList +"; from"+"{"+characteristicList+"}";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
        }

        return isSupports;
    }

    /**
     *
     * 开启 功能区 特征 的通知
     *
     * @param dataList  特征 UUID 表
     * @param characteristicList    特征表
     *
     * @return 是否已加入消息队列
     */
    protected synchronized boolean enableCharacteristic(List<String> dataList, Queue<BluetoothGattCharacteristic> characteristicList) {

        // 功能区 不支持记录
        if(mDeviceGattService==null || !mDeviceGattService.isNotifiable()){
            // 记录日志
            String logInfo = "failed to enable characteristic,unsupported...";
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Enable_Character, null, false));
            return false;
        }

        // 如果不存在待开启的 特征表时
        if(null==characteristicList || 0==characteristicList.size()){
            // Same fallback as in disableCharacteristic: null or empty means all notify
            // characteristics from the service.
            characteristicList = mDeviceGattService.getNotifyCharacteristics();
        }

        // 功能区 特征 状态
        mCharacteristicStatus = CharacteristicStatus.EnableCharacteristic;

        // 新建 任务
        // 是否支持 是否可用
        boolean isSupports = false;

        // 新建 临时对象
        BluetoothGattCharacteristic characteristic = null;

        // 遍历添加 ，如果存在多特征，则遍历
        if(null!=dataList && 0!=dataList.size()){

            // Mirrors disableCharacteristic, except that events carry EnableCharacteristic and the
            // batch closes with EnableDone, which callbackCharacteristicStatusChange later
            // compares with the stored status.
            int count = 0;

            for(String uuid : dataList){

                // 尝试获取
                characteristic = IBGattUtils.getCharacteristic(uuid, characteristicList);

                // 如果不存在此选项
                if(null==characteristic){
                    continue;
                }

                count++;

                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.EnableCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            if(count>0){
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setStatus(CharacteristicStatus.EnableDone);
                messageEvent.setCharacteristic(characteristic);
                mGattEventProcessor.enqueue(messageEvent);
                mGattEventProcessor.process();
            }

            isSupports = count>0;
        }
        // 否则为全部使用
        else{
            // As with disabling, an empty service list still queues a lone EnableDone marker with
            // a null characteristic, and the method returns true.
            for(BluetoothGattCharacteristic item : characteristicList){
                characteristic= item;
                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.EnableCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            GattEvent messageEvent = new GattEvent(mBluetoothGatt);
            messageEvent.setStatus(CharacteristicStatus.EnableDone);
            messageEvent.setCharacteristic(characteristic);
            mGattEventProcessor.enqueue(messageEvent);
            mGattEventProcessor.process();

            isSupports = true;
        }

        if(!isSupports){
            // 记录日志
            String logInfo = "failed to enable characteristic:"+dataList+"; from"+"{"+characteristicList+"}" ;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
        }

        return  isSupports;
    }


    /**
     *  连接成功
     *
     * @param connection    连接系统
     */
    @Override
    public void onConnected(GattConnection connection,GattServiceInfo serviceInfo,int count) {
        // 连接
        gattConnectState = ConnectState.ConnectGatt;
        mBluetoothGatt = connection.getBluetoothGatt();

        // The connection and service info must be in place before any request, because each event
        // captures mBluetoothGatt and each request first checks mDeviceGattService.
        gattClient = connection;
        mDeviceGattService = serviceInfo;
        mBluetoothGatt = connection.getBluetoothGatt();
    }



    /**
     *  设备断开连接
     *
     * @param reason 原因
     */
    @Override
    public void onDisconnect(CloseReason reason) {
        // Only the state and the firmware flag change here; the event queue and the gattClient
        // reference are left as they are.
        gattConnectState = ConnectState.Disconnected;
        isFirmwareUpdating=false;
    }


    /**
     *  通知 APP 状态发生变化
     *
     * @param state 状态
     */
    protected void callbackConnectState(ConnectState state)
    {

        // Without a connection the state change is dropped and nothing is logged.
        if(null!=gattClient){
            gattClient.onStateChanged(mDeviceAddress, state);
        }
    }

    /**
     *  通知 解析 数据， 在此处统一判断 和 调用
     * @param data  数据
     */
    public void callbackDeviceData(Object data){

        // Unlike the other relays, a missing connection is logged as a warning that includes the
        // undelivered data.
        if(gattClient!=null){
            gattClient.invokeCallbackData(data);
        }else{
            String logInfo = "failed to invoked callbackDeviceData,undefined"+data;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
        }
    }

    protected void cancelDeviceConnected(CloseReason reason){
        // Both this and cancelTaskTimeout delegate to the connection and do nothing before
        // onConnected.
        if(gattClient!=null){
            gattClient.cancelGattConnection(reason);
        }
    }

    // 取消任务超时
    protected void cancelTaskTimeout(){
        if(gattClient!=null){
            gattClient.cancelConnectTimeout();
        }
    }

    // 通知 文件推送 进度改变
    @Override
    public void onFilePushProgressChanged(String deviceMac,String fileKey,int percent) {

        // The file-push and setting-push callbacks below all forward their arguments unchanged to
        // the connection and are dropped while gattClient is null.
        if(gattClient!=null){
            gattClient.onFilePushProgressChanged(deviceMac, fileKey, percent);
        }
    }

    // 文件推送 状态改变
    @Override
    public void onFilePushStateChanged(String deviceMac,String fileKey,int fileType, int pushStatus) {

        if(gattClient!=null){
            gattClient.onFilePushStateChanged(deviceMac, fileKey, fileType, pushStatus);
        }
    }

    // 设置推送 状态的结果
    @Override
    public void onSettingPushResults(String deviceMac,String settingKey,boolean isSuccess,BTErrorCode errorCode) {

        if(gattClient!=null){
            gattClient.onSettingPushResults(deviceMac, settingKey, isSuccess, errorCode);
        }
    }

    // 设置推送 的响应
    @Override
    public void onSettingPushResponse(String deviceMac,String settingKey,Object response) {

        if(gattClient!=null){
            gattClient.onSettingPushResponse(deviceMac, settingKey, response);
        }
    }

    // 强制中断固件升级
    @Override
    public void onCancel(int isUpdateSuccess) {
        // Treated like a disconnect whatever value isUpdateSuccess carries.
        gattConnectState = ConnectState.Disconnected;
        isFirmwareUpdating=false;
    }


    // 此数据回调
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Declared outside the try block so that the finally block can post whatever was gathered;
        // if an exception occurs early, postCharacteristicChange receives nulls.
        byte[] data = null ;
        UUID characterUuid = null;
        UUID serviceUuid = null;

        try{

            // 数据
            data = characteristic.getValue();

            // 回调数据
            characterUuid = characteristic.getUuid();
            // Notifications are unsolicited, so unlike the read and write callbacks this method
            // never removes an event from the processor.
            serviceUuid = characteristic.getService().getUuid();

            // This return still runs the finally block, so a null or empty notification is posted
            // anyway, after the failure has been logged.
            if(null==data || data.length==0){
                String logInfo =  "failed to get characteristic data....";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Gatt_Message, null, true));
                return;
            }

            // 打印日志, 数据
            String result = BleByteUtils.toHexString(data);
            String message = "onChanged="+result+"; length="+data.length+"; from="+SystemInfo.describe(characterUuid);

            // 调试 信息
            DebugLogger.debug(this,message, LEVEL_INFO);

            // 重新组装
            if(mBluetoothGatt!=null && (gatt != null && !mBluetoothGatt.equals(gatt))){
                // When the callback's GATT differs from the current one, the logged hex is
                // prefixed with a description of that GATT, so data arriving from another GATT
                // object can be told apart in the log.
                result =SystemInfo.describe(gatt)+"{"+result+"}";
            }

            // 另外添加的 记录
            if(checkFileDataPrintPermission(characterUuid,0,data)) {
                // Received data is checked with write type 0; only data that
                // checkFileDataPrintPermission accepts goes to the shared log manager.
                BleLogManager.getInstance().addLog(mDeviceAddress, LogCategory.Receive_Data, true, result, SystemInfo.describe(characterUuid));
            }

        }catch (Exception exp){
            exp.printStackTrace();
            String logInfo =  "failed to get characteristic data,has exception >> "+exp.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Gatt_Message, null, true));
        }finally {
            postCharacteristicChange(serviceUuid,characterUuid,data);
        }
    }



    // 读取 特征
    protected boolean readCharacteristic(List<String> dataList) {

        // 检查 是否支持 是否可用
        boolean isSupports = false;

        // 功能区 不支持
        if(mDeviceGattService==null || !mDeviceGattService.isReadable()){
            printLogMessage(getSupperLogInfo(mDeviceAddress, "failed to read characteristic,unsupported...", LogCategory.Read_Character, null, false));
            return false;
        }

        // 功能区 特征 状态
        mCharacteristicStatus = CharacteristicStatus.ReadCharacteristic;

        // 新建 任务
        BluetoothGattCharacteristic characteristic = null;

        // 遍历添加 ，如果存在多特征，则遍历
        if(null!=dataList && 0!=dataList.size()){

            // 尝试获取
            int count = 0;

            for(String uuid : dataList){

                // Named UUIDs are matched only against the service's read characteristics; unlike
                // enable and disable, callers cannot supply a candidate queue.
                characteristic = IBGattUtils.getCharacteristic(uuid, mDeviceGattService.getReadCharacteristics());

                // 如果不存在此选项
                if(null==characteristic){
                    continue;
                }

                count++;
                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.ReadCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            if(count>0){
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setStatus(CharacteristicStatus.ReadDone);
                messageEvent.setCharacteristic(characteristic);
                mGattEventProcessor.enqueue(messageEvent);
                mGattEventProcessor.process();
            }

            isSupports = count>0;
        }
        // 否则为全部使用
        else{
            // Reads every readable characteristic. With none reported, a lone ReadDone event is
            // queued and the method returns true.
            for(BluetoothGattCharacteristic item : mDeviceGattService.getReadCharacteristics()){
                characteristic = item;
                // 加入消息队列
                GattEvent messageEvent = new GattEvent(mBluetoothGatt);
                messageEvent.setCharacteristic(characteristic);
                messageEvent.setStatus(CharacteristicStatus.ReadCharacteristic);
                mGattEventProcessor.enqueue(messageEvent);
            }

            // 添加一条完成的消息
            GattEvent messageEvent = new GattEvent(mBluetoothGatt);
            messageEvent.setStatus(CharacteristicStatus.ReadDone);
            messageEvent.setCharacteristic(characteristic);
            mGattEventProcessor.enqueue(messageEvent);
            mGattEventProcessor.process();

            isSupports = true;
        }

        if(!isSupports){
            String logInfo =  "failed to read characteristic:"+dataList+"; does not exist,status="+isSupports ;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));
        }

        return isSupports;
    }


    /**
     * 读取特征 回调数据
     *
     * @param gatt           GATT
     * @param characteristic 特征
     * @param status         状态
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // 数据
        byte[] data = null ;
        UUID characterUuid = null;
        UUID serviceUuid = null;

        // The current event is removed before the value is inspected, so it is dequeued whatever
        // the status or data; this method does not call process() to start the next event.
        try{
            // 消息队列 拉下来
            mGattEventProcessor.removeEvent(getCurrentBluetoothGattEvent());

            // 数据
            data = characteristic.getValue();

            // 回调数据
            characterUuid = characteristic.getUuid();
            serviceUuid = characteristic.getService().getUuid();

            String logInfo = "" ;

            // Reads from the device-information service also log the value as ASCII text, since
            // those characteristics are rendered as strings.
            if(serviceUuid.equals(ProtocolBase.DEVICEINFO_SERVICE_UUID)){
                // 打印日志
                logInfo = "onRead="+ BleByteUtils.formatBytes(data)+"; "+"len="+data.length+"; from="+SystemInfo.describe(serviceUuid)+"["+SystemInfo.describe(characterUuid)+"]; str="+BleByteUtils.toAsciiString(data);
            }
            else{
                // 打印日志
                logInfo = "onRead="+ BleByteUtils.formatBytes(data)+"; "+"len="+data.length+"; from="+SystemInfo.describe(serviceUuid)+"["+SystemInfo.describe(characterUuid)+"]";
            }

            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Read_Character, null, true));

        }
        catch (Exception exp){

            exp.printStackTrace();

            // 打印日志
            String logInfo = "failed to read characteristic,excepetion >> "+exp.toString()+" ; data=" + BleByteUtils.toHexString(data);
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Read_Character, null, true));
        }
        // 回调 数据
        finally {
            // Runs on success and on exception, so the read is always posted, possibly with null
            // UUIDs or data.
            postCharacteristicRead(serviceUuid,characterUuid,data);
        }
    }



    // 要求 发送数据
    protected void writeBytes(byte[] msgBytes,UUID serviceUuid, UUID characterUuid,int writeType,int msgType,String msgKey){
        // 空数据不写
        if(null==msgBytes || msgBytes.length==0){
            // Nothing is queued for null or empty input, and the caller gets no signal about it.
            return;
        }

        // 封装 回调数据 , 在返回时 原路返回
        WriteCallbackData callback = new WriteCallbackData();
        callback.setType(msgType);
        callback.setServiceUuid(serviceUuid);
        callback.setCharacteristicUuid(characterUuid);
        // writeType is also passed to the file print check.
        callback.setWriteType(writeType);
        callback.setMsgKey(msgKey);
        callback.setData(msgBytes);
        // A single write is marked as packet 1 of 1, giving it the same shape as writePacket
        // chunks, so onCharacteristicWrite treats both the same way.
        callback.setIndex(1);
        callback.setTotal(1);

        // 封装消息
        GattEvent messageEvent = new GattEvent(mBluetoothGatt,callback);
        messageEvent.setStatus(CharacteristicStatus.WriteCharacteristic);
        messageEvent.setPrintLabel(getWriteCharacteristicStatus()); // 写标签
        // The print check runs per event with this event's own bytes and write type.
        messageEvent.setPrintable(checkFileDataPrintPermission(characterUuid,writeType,msgBytes)); // 文件标签

        // 加入消息队列
        mGattEventProcessor.enqueue(messageEvent);
    }

    // 要求 发送数据
    protected void writePacket(byte[] msgBytes, UUID serviceUuid, UUID characterUuid, int writeType,int msgType, String msgKey){

        // 按 20 字节分包
        List<byte[]> splitPackets = BleByteUtils.splitIntoChunks(msgBytes,20);

        // A null or empty split result queues nothing.
        if(null==splitPackets || splitPackets.size()==0){
            return;
        }

        // 分包数量
        int size =splitPackets.size();

        // Index is 1-based against a fixed total. If the splitter returns three chunks, they are
        // queued as index 1, 2 and 3, each with total 3, in order and without a process() call.
        for(int i=0; i<size; i++){

            // 获取此时 是第几个包
            int index = i+1;

            // 获取此时 分包数据
            byte[] msg = splitPackets.get(i);

            // 封装 回调数据 , 在返回时 原路返回
            WriteCallbackData callback = new WriteCallbackData();
            callback.setType(msgType);
            callback.setData(msg);
            callback.setServiceUuid(serviceUuid);
            callback.setCharacteristicUuid(characterUuid);
            callback.setWriteType(writeType);
            callback.setMsgKey(msgKey);
            callback.setTotal(size);
            callback.setIndex(index);

            // 封装消息
            GattEvent messageEvent = new GattEvent(mBluetoothGatt,callback);
            messageEvent.setStatus(CharacteristicStatus.WriteCharacteristic);
            messageEvent.setPrintLabel(getWriteCharacteristicStatus()); // 写标签
            messageEvent.setPrintable(checkFileDataPrintPermission(characterUuid,writeType,msg)); // 文件标签

            // 加入消息队列
            mGattEventProcessor.enqueue(messageEvent);
        }
    }


    // 回调 更改写入状态
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        WriteCallbackData callback = null;
        UUID serviceUUID = null ;
        UUID charcUUID = null ;
        byte[] characterValue = null ;

        // 解析回调数据
        LogInfo log = null;

        // The current event is read before it is removed so that its WriteCallbackData, which
        // carries index, total and msgKey, can travel back with the result.
        GattEvent msgEvent = getCurrentBluetoothGattEvent();

        try{
            if(null!=msgEvent){
                callback = msgEvent.getWriteCallbackData();
            }
            // The write succeeded when the device reported GATT_SUCCESS.
            if(null!=callback){
                callback.setSuccess(status == BluetoothGatt.GATT_SUCCESS);
            }

            // 消息队列 拉下来
            mGattEventProcessor.removeEvent(getCurrentBluetoothGattEvent());

            // The value is taken after the event is removed; if removal or logging throws,
            // characterValue stays null for the post in the finally block.
            characterValue = characteristic.getValue();

            // 打印日志
            String logInfo = "write success with status >> "+getCurrentStatus()+"; data=" + BleByteUtils.formatBytes(characterValue);
            log = getPrintLogInfo(logInfo, Log.DEBUG);
            printLogMessage(log);

            // 回调数据
            charcUUID = characteristic.getUuid();
            serviceUUID = characteristic.getService().getUuid();

        }catch (Exception exp){
            // On exception the UUIDs may still be null, but the finally block posts the write
            // result regardless.
            exp.printStackTrace();
            // 打印日志
            String logInfo = "faield to parse write characteristic callback,has exception >> "+exp.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Write_Response, null, true));
        }finally {
            // 回调写入情况
            postCharacteristicWrite(serviceUUID,charcUUID,characterValue,callback);
        }
    }


    /**
     *  描述符 写入回调
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {

        // Falls back to Unknown when no event is current, and that value is still passed to
        // callbackCharacteristicStatusChange.
        CharacteristicStatus action = CharacteristicStatus.Unknown;

        // 获取当前 动作状态
        if(null!=getCurrentBluetoothGattEvent()){
            action = getCurrentBluetoothGattEvent().getStatus();
        }

        // Removed before the try block, so the event leaves the queue even if resolving the
        // descriptor's service fails.
        mGattEventProcessor.removeEvent(getCurrentBluetoothGattEvent());

        try{

            // 回调数据
            UUID servicesUUID = descriptor.getCharacteristic().getService().getUuid();
            UUID charcUUID = descriptor.getCharacteristic().getUuid();


            //打印日志
            String logInfo = "characteristic="+SystemInfo.describe(servicesUUID)+"["+ SystemInfo.describe(charcUUID)+"]; action="+SystemInfo.describe(action)+"; status="+status ;
            // The action comes from the dequeued event, not from the descriptor, so a
            // per-characteristic enable or disable event reports its own status.
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Gatt_Message, null, true));

            // 通知 特征 状态变化
            callbackCharacteristicStatusChange(action, servicesUUID, charcUUID);

        } catch (Exception exp){
            //打印日志
            String logInfo = "on descriptor write has exception >>"+exp.toString();
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Program_Exception, null, true));

        }finally {
            // Peeks without removing. For a queue of Enable A, Enable B and EnableDone, A's
            // descriptor callback sees Enable B next and calls process().
            GattEvent nextMessageEvent = getNextBluetoothGattEvent(false);
            // Processing continues automatically only when the next event is neither a read nor a
            // write; queued reads and writes are left to be started elsewhere.
            if(nextMessageEvent!=null && (CharacteristicStatus.ReadCharacteristic != nextMessageEvent.getStatus() && CharacteristicStatus.WriteCharacteristic != nextMessageEvent.getStatus())){
                handleNextBluetoothGattEvent();
            }
        }

    }


    /**
     *  特征 操作状态 变化时的回调
     *
     * @param status                特征 操作状态
     * @param serviceUuid           服务UUID
     * @param characteristicUuid    特征 UUID
     */
    final void callbackCharacteristicStatusChange(CharacteristicStatus status, UUID serviceUuid, UUID characteristicUuid) {

        // 完成状态
        if(CharacteristicStatus.EnableDone == status || CharacteristicStatus.DisableDone==status || CharacteristicStatus.ReadDone==status){

            // 当前状态 等于 上一次状态 不通知
            if(status == mCharacteristicStatus){
                // Suppresses a repeated Done. After an enable batch the stored status is
                // EnableCharacteristic, so the first EnableDone is logged, stored and posted,
                // while a second EnableDone returns here.
                return;
            }

            //打印日志
            String logInfo = "characteristic status change="+status;
            // Only the three Done statuses update mCharacteristicStatus; per-characteristic
            // statuses skip this block and are always posted.
            printLogMessage(getSupperLogInfo(mDeviceAddress, logInfo, LogCategory.Callback_Msg, null, true));

            // 记录状态
            mCharacteristicStatus = status;
        }

        // 通知 状态变化
        postCharacteristicActionStateChange(status,serviceUuid,characteristicUuid);
    }


    // 请求更新 MTU
    protected boolean requestMtu(int mtu) {

        // 不支持
        if(mBluetoothGatt==null || mtu<=20){
            // Fails without queuing when there is no GATT or the MTU does not exceed 20; for
            // example, 20 returns false and 23 is queued.
            return false;
        }

        // 记录日志
        GattEvent currentMessageEvent = mGattEventProcessor.getCurrent();
        String logInfo = "";
        // The current task is logged so that an MTU request queued behind another operation can be
        // seen.
        String currentTask = currentMessageEvent !=null? currentMessageEvent.getDescription():"null";
        logInfo = "try to request MTU:"+ mtu+"; obj="+SystemInfo.describe(mBluetoothGatt)+"; task="+currentTask;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Gatt_Message, null, true));

        // 加入消息队列
        GattEvent messageEvent = new GattEvent(mBluetoothGatt);
        messageEvent.setStatus(CharacteristicStatus.RequestMtu);
        messageEvent.setMtu(mtu);
        mGattEventProcessor.enqueue(messageEvent);
        // process() is called right after enqueuing, as with enable and disable, although the
        // request may still wait behind the current event.
        mGattEventProcessor.process();

        return true;
    }


    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        // 消息队列 拉下来
        mGattEventProcessor.removeEvent(getCurrentBluetoothGattEvent());
        // The queue is advanced before the log and the post, so the next event starts even if
        // postMtuChanged fails.
        mGattEventProcessor.process();

        //打印日志
        String logInfo = "onMtuChanged >> "+ mtu+"; status="+status ;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogCategory.Warning_Message, null, true));

        postMtuChanged(gatt,mtu,status);
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // 消息队列 拉下来
        mGattEventProcessor.removeEvent(getCurrentBluetoothGattEvent());
        // RSSI results only advance the queue and get logged; this method posts nothing.
        mGattEventProcessor.process();

        // 记录ID
        String mac = mDeviceAddress;

        if(gatt!=null && gatt.getDevice()!=null){
            // The log is keyed by the callback's own device address when it is available, and
            // falls back to the stored address otherwise.
            mac = gatt.getDevice().getAddress();
        }

        // 打印 日志
        String logInfo = "rssi="+ rssi + "; obj="+SystemInfo.describe(gatt)+"; from"+"["+mac+"]" ;
        printLogMessage(getGeneralLogInfo(mac, logInfo, LogCategory.Operating_Msg, null, true));
    }



    protected Queue<GattEvent> getBluetoothGattEventQueue(){

        // GATT 未初始化
        if(null==mGattEventProcessor){
            // Returns null before init, as the other queue helpers below do.
            return null;
        }

        // 获取消息队列
        return mGattEventProcessor.getQueue();
    }


    /**
     * 获取当前的 事件
     *
     * @return 当前的 事件
     */
    private GattEvent getCurrentBluetoothGattEvent() {
        // 不存在 不处理
        if(null!= mGattEventProcessor){
            // Used by the callbacks to find which event they answer; it is null before init or
            // when nothing is in flight.
            return  mGattEventProcessor.getCurrent();
        }
        return  null;
    }


    /**
     * 清空消息队列
     *
     * @return 是否已清空
     */
    protected boolean clearBluetoothGattEventQueue() {

        // 不存在 不处理
        if(null== mGattEventProcessor){
            // Returns false only when init has not run; otherwise every queued event is discarded.
            return false;
        }

        // 清空消息队列
        mGattEventProcessor.clear();
        return true;
    }

    /**
     * 获取下一条消息
     *
     * @param isRemove 是否同时删除
     * @return 下一条消息
     */
    protected synchronized GattEvent getNextBluetoothGattEvent(boolean isRemove) {

        // 不存在 不处理
        if(null== mGattEventProcessor){
            // Synchronized on this handler, like enableCharacteristic and disableCharacteristic,
            // so a peek cannot interleave with a batch being queued.
            return null;
        }

        // 尝试获取下一个消息
        return mGattEventProcessor.next(isRemove);
    }


    /**
     * 处理下一条记录
     */
    protected void handleNextBluetoothGattEvent() {
        // 不存在 不处理
        if(null== mGattEventProcessor){
            // Used after a descriptor write to start the next notify, Done or MTU event; it
            // quietly does nothing before init.
            return ;
        }

        // 尝试获取下一个消息，并处理
        mGattEventProcessor.process();
    }



}
