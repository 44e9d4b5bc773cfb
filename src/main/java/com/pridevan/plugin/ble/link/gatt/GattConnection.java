/*
 * Manages the GATT link of one BLE device: it owns a worker thread for that device, picks a
 * protocol handler from the registry once services are known, and relays state, data and file-push
 * events to listeners. Link changes arrive through onGattStateChanged, which updates connectState
 * via onStateChanged and, on a disconnect, either schedules a retry or reports the connection
 * closed. Retries are gated by canReconnect, which weighs the close request, the handler's own
 * policy (or a fixed limit without one) and whether Bluetooth is on. closeConnection ends the
 * object's life: closeRequested is never cleared and the worker thread quits.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import command.PushMessage;
import bluetooth.BluetoothAdapterHelper;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.link.log.LogCategory;
import com.pridevan.plugin.ble.utils.SystemInfo;

/**
 * 类/接口功能摘要：
 *  连接管理
 */
public final class GattConnection extends GattHandlerRegistry implements GattWorkerCallback, FilePushListener {
    /**
     * Supplied from outside through setGattCallback; isGattCallbackMissing reports true while it
     * is null.
     */
    private BluetoothGattCallback gattCallback;

    private BluetoothDeviceInfo deviceInfo;

    private BluetoothDevice bluetoothDevice;
    /**
     * Upper-cased copy of the device MAC taken in the constructor; it tags every log entry and
     * replaces the reported address in push callbacks.
     */
    protected String deviceMac;

    private GattServiceInfo serviceInfo;

    private Context context;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Starts at 0 and grows by one for each retry allowed in onGattStateChanged and for each
     * onConnectionFailed. While it is 0, scheduleReconnect hands the attempt to GattManager
     * instead of the worker thread; the value is also passed to canReconnect and to the handler's
     * onConnected.
     */
    int retryCount = 0;
    ConnectMode connectMode;

    /**
     * Null until createHandler succeeds in connect or createWorkerAndConnect; whether it is set
     * decides which retry rule canReconnect applies and whether a disconnect reaches a handler.
     */
    protected IBGattHandler gattHandler;

    /**
     * Last state handed to the listener; a Disconnected hidden by onStateChanged leaves it
     * unchanged.
     */
    private ConnectState connectState;
    /**
     * Set only by closeConnection and never cleared here, so afterwards every canReconnect call
     * returns false and a disconnect is recorded as CloseReason.Request.
     */
    private boolean closeRequested;
    /**
     * Set when a disconnect was already sent or reported, so cancelGattConnection does not send a
     * second one. A new connect attempt clears it.
     */
    private boolean disconnectHandled;

    /**
     * Replaced on every onGattStateChanged call; cancelGattConnection closes and disconnects
     * whichever gatt was recorded last.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Separate from config.isRefreshGatt: this flag starts false and changes only through
     * setRefreshGatt.
     */
    private boolean refreshFlag;

    private GattClientConfig config;

    private GattConnectionListener connectionListener;
    private CloseReason closeReason;
    /**
     * Replaced on every non-null pushMessage call, so file and setting results go to the listener
     * of the most recent push.
     */
    private FilePushListener pushListener;

    /**
     * Field initializers run before the constructor body, so this task and reconnectTask are
     * set before any method can post them.
     */
    private Runnable connectTimeoutTask = new ConnectTimeoutTask(this);

    public GattConnection(Context context, BluetoothDeviceInfo deviceInfo, ConnectMode connectMode) {
        this.deviceInfo = deviceInfo;
        deviceMac = deviceInfo.getDeviceMac().toUpperCase();
        this.context = context;

        // The looper must exist before WorkerHandler is built on it, so the thread is started
        // first.
        this.workerThread = new HandlerThread("WorkerHandler["+deviceMac+"]");
        this.workerThread.start();
        this.workerHandler = new WorkerHandler(this,workerThread.getLooper());

        this.workerThread.setPriority(Thread.MAX_PRIORITY);

        this.connectMode = connectMode;
        this.retryCount = 0;

        this.config = new GattClientConfig();

        this.gattHandler = null;

        this.refreshFlag = false;
        this.bluetoothGatt = null;
        this.closeReason = CloseReason.Unknown;
        this.connectState = ConnectState.Unknown;

        // Device lookup falls back from the adapter's cache to bonded devices and finally to
        // getRemoteDevice for the MAC.
        this.bluetoothDevice = BluetoothAdapterHelper.getInstance().findCachedDevice(deviceMac);
        if (this.bluetoothDevice == null) {
            this.bluetoothDevice = BluetoothAdapterHelper.getInstance().findBondedDevice(deviceMac);
        }
        if (bluetoothDevice == null) {
            bluetoothDevice = BluetoothAdapterHelper.getInstance().getRemoteDevice(deviceMac);
        }
    }

    /**
     * Returns false whenever a close was requested. Without a handler the limit is fixed: counts
     * 0, 1 and 2 pass and 3 is refused. With a handler, the handler's getReconnectPermission for
     * that count decides. Either answer is then combined with Bluetooth being enabled, and a
     * refusal is logged with the count and the tag.
     */
    private boolean canReconnect(int connectNumber, String logKey) {
        boolean enabled = BluetoothAdapterHelper.getInstance().isBluetoothEnabled();
        boolean reconnectPermission = ((this.gattHandler == null && !GattConnection.this.isCloseRequested())? connectNumber < 3 :
                              (this.gattHandler != null && !GattConnection.this.isCloseRequested() ? this.gattHandler.getReconnectPermission(connectNumber) : false));

        reconnectPermission = reconnectPermission && BluetoothAdapterHelper.getInstance().isBluetoothEnabled();
        if (!reconnectPermission) {
            String message = "#OnReconnectFails=" + deviceMac + ", count=" + retryCount + "[userCancel=" + GattConnection.this.isCloseRequested() + "], tag=" + logKey + ", BT=" + enabled;
            printLogMessage(getSupperLogInfo(deviceMac, message, LogCategory.Warning_Message,null,true));
        }

        return reconnectPermission;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void notifyConnectionClosed() {
        if (this.connectionListener != null) {
            this.connectionListener.onConnectionClosed(deviceMac, this);
            return;
        }
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    /**
     * A null message returns before the listener is touched. Otherwise the listener is stored
     * first, even when the message is then dropped because the state is not ConnectSuccess or no
     * handler exists; in that case only a warning is logged.
     */
    public void pushMessage(PushMessage message, FilePushListener listener) {
        if (message == null)
            return;
        this.pushListener = listener;
        String handlerName = (gattHandler != null? gattHandler.getClass().getSimpleName() : "NULL");
        if (connectState == ConnectState.ConnectSuccess && gattHandler != null) {
            gattHandler.postPushMessage(message);
            return;
        }

        String warnLog = "failed to send push msg to device=" + deviceMac + "["+handlerName+"], not connect="+connectState;
        printLogMessage(getGeneralLogInfo(null, warnLog, LogCategory.Warning_Message,null,true));
    }

    /**
     * Reuses the serviceInfo stored by an earlier createWorkerAndConnect. If none was stored,
     * createHandler returns null and the connection is closed, which also stops the worker thread.
     */
    public void connect(ConnectMode connectMode,
                        GattConnectionListener listener) {
        String errorLog;
        printLogMessage(getGeneralLogInfo(deviceMac,
                "update connect mode=" + this.connectMode + ", to=" + connectMode,
                LogCategory.Warning_Message,null,true));

        this.connectionListener = listener;
        this.connectMode = connectMode;

        // Connecting is never hidden by onStateChanged, so the listener hears it before any
        // handler exists.
        this.onStateChanged(deviceMac, ConnectState.Connecting);

        BTDeviceType type = BTDeviceType.getDeviceType(deviceInfo.getType());
        this.gattHandler = this.createHandler(this.connectMode,this.deviceMac,this.serviceInfo, type);   //创建连接工作
        if (this.gattHandler == null) {
            errorLog = "failed to create connection worker,undefined:" + deviceMac;
            printLogMessage(getGeneralLogInfo(deviceMac,errorLog,LogCategory.Warning_Message,null,true));
            this.closeConnection();
            return;
        }

        // serviceInfo cannot be null here, because createHandler returns null for a null
        // serviceInfo.
        errorLog = "#MainService=" + SystemInfo.formatUuid(this.serviceInfo.getMainService()) + "; cls="+this.gattHandler.getClass().getSimpleName()+"[" + type+"]";
        printLogMessage(getGeneralLogInfo(deviceMac,errorLog,LogCategory.Warning_Message,null,true));   //输出日志

        // init comes before onConnected so the handler has the context, the worker handler and
        // this callback before it starts.
        this.gattHandler.init(this.context,this.workerHandler,this);

        this.gattHandler.onConnected(this,this.serviceInfo, this.retryCount);
    }

    /**
     * A Close reason closes the gatt on every call, even after the disconnect was handled; the
     * disconnect itself is sent at most once until a new Connecting state clears
     * disconnectHandled.
     */
    public void cancelGattConnection(CloseReason reason) {
        if (CloseReason.Close == reason) {
            GattManager.getInstance().closeGatt(this.deviceMac,this.bluetoothGatt, false);
        }

        if (this.disconnectHandled) {
            return;
        }

        printLogMessage(getPrintLogInfo("cancel gatt connection with status =" + reason,LEVEL_INFO));
        this.disconnectHandled = true;

        GattManager.getInstance().disconnect(this.bluetoothGatt,deviceMac,false);
    }
    //连接重连
    public void scheduleReconnect(GattConnectionListener listener) {
        // closeReason resets to Unknown for the new attempt. Removing any pending reconnectTask
        // before posting keeps at most one delayed retry queued; with the default config it runs
        // 5000 ms later.
        this.connectionListener = listener;
        this.closeReason = CloseReason.Unknown;

        if (this.retryCount == 0) {    //第一次连接
            //第一次连接不在自定义线程中进行
            GattManager.getInstance().addConnectRequest(deviceMac,this);
            return;
        }

        //移除之前的任务,重新延迟投递.
        long reconnectTime = this.config.getReconnectTime();
        this.workerHandler.removeCallbacks(reconnectTask);
        this.workerHandler.postDelayed(reconnectTask, reconnectTime);
    }

    /**
     * The listener receives the MAC as formatted by SystemInfo.formatMacAddress, unlike
     * onStateChanged, which only strips colons; with no listener the data is logged and dropped.
     */
    public void invokeCallbackData(Object callbackData) {
        if (this.connectionListener != null) {
            this.connectionListener.onConnectionData(SystemInfo.formatMacAddress(this.deviceMac),this,callbackData);
        } else {
            String errorLog = "failed to invoked methods of callbackData,no listener." + callbackData;
            printLogMessage(getGeneralLogInfo(deviceMac, errorLog,LogCategory.Warning_Message,null,true));
        }
    }

    /**
     * Stores serviceInfo before creating the handler so a later connect call can reuse it. When no
     * handler matches, Pair mode returns and leaves the link open, while every other mode closes
     * the connection.
     */
    public void createWorkerAndConnect(String gattAddress, BluetoothGatt gatt, GattServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;

        BTDeviceType deviceType = BTDeviceType.getDeviceType(deviceInfo.getType());  //获取设备类型
        this.gattHandler = this.createHandler(this.connectMode, gattAddress, this.serviceInfo, deviceType);   //创建连接工作
        if (this.gattHandler == null) {
            String errorLog = "failed to create connection worker,undefined:" + gattAddress;
            printLogMessage(getGeneralLogInfo(gattAddress, errorLog,LogCategory.Warning_Message,null,true));
            if (this.connectMode == ConnectMode.Pair) {
                return;
            }
            this.closeConnection();
            return;
        }
        String infoLog = "#MainService=" + SystemInfo.formatUuid(this.serviceInfo.getMainService()) + "; cls="+this.gattHandler.getClass().getSimpleName()
                +"; adv=" + deviceInfo.getAdvertisementData()
                +"["+deviceType+","+deviceInfo.getType()+"]";

        printLogMessage(getGeneralLogInfo(gattAddress, infoLog,LogCategory.Warning_Message,null,true));           //输出日志

        this.gattHandler.init(this.context, this.workerHandler,this);

        this.gattHandler.onConnected(this,this.serviceInfo,this.retryCount);
    }

    /**
     * Records the gatt on every callback; a Connecting state clears disconnectHandled so a later
     * cancel may send a disconnect again.
     */
    public void onGattStateChanged(String gattAddress, BluetoothGatt gatt, ConnectState state) {
        this.bluetoothGatt = gatt;
        if (ConnectState.Connecting == state) {
            this.disconnectHandled = false;
        }
        this.onStateChanged(gattAddress, state);

        // The reason is Abnormal unless a close was requested. disconnectHandled is set because
        // the link is already down. Example without a handler: at retryCount 2 canReconnect allows
        // a retry, the count becomes 3 and a delayed retry is posted; the next disconnect at 3 is
        // refused and the listener gets onConnectionClosed.
        if (ConnectState.Disconnected == state) {
            this.closeReason = CloseReason.Abnormal;              //系统触发的释放

            if (this.isCloseRequested()) {
                this.closeReason = CloseReason.Request;        //用户触发的释放
            }

            this.disconnectHandled = true;

            if (this.gattHandler == null) {
                if (this.canReconnect(this.retryCount, "onStateChanged")) {
                    this.retryCount += 1;

                    String errorLog = "send connection request again without worker=["+ deviceMac + "]; count=" + this.retryCount;
                    printLogMessage(getSupperLogInfo(deviceMac, errorLog,LogCategory.Reconnect_Message,null,true));

                    this.scheduleReconnect(this.connectionListener);
                    return;
                } else {
                    this.notifyConnectionClosed();
                    return;
                }
            } else {
                // A present handler learns the close reason before the retry decision is made.
                this.gattHandler.onDisconnect(this.closeReason);
                if (this.canReconnect(this.retryCount, "onStateChanged")) {
                    this.retryCount += 1;
                    this.scheduleReconnect(this.connectionListener);
                    return;
                } else {
                    this.notifyConnectionClosed();
                    return;
                }
            }
        }
    }

    //状态回调
    public void onStateChanged(String gattAddress, ConnectState connectState) {
        // Filters state changes before they reach the listener and records them in connectState.
        String infoLog;

        // A repeated Disconnected is only logged, so the listener hears each disconnect once.
        if (this.connectState == ConnectState.Disconnected && connectState == ConnectState.Disconnected) {
            infoLog = ">> onStateChanged=" + connectState + ", currentState="+this.connectState + ", forDevice="+this.deviceMac;
            printLogMessage(getPrintLogInfo(infoLog,1));
            return;
        }
        //连接过程中断开且允许重连时,不回调该状态
        if (connectState == ConnectState.Disconnected
                && (this.connectState == ConnectState.Unknown || this.connectState == ConnectState.Connecting)) {
            // While a retry is still allowed, a Disconnected during Unknown or Connecting is
            // hidden: connectState stays and the listener is not told. If canReconnect refuses, it
            // logs that and the state goes through.
            if (this.canReconnect(this.retryCount,"#OnStateChangedCallback")) {
                infoLog = "#OnStateChanged.Masking = " + connectState + ",count=" + this.retryCount;
                printLogMessage(getGeneralLogInfo(deviceMac,infoLog,LogCategory.Warning_Message,null,true));  //输出日志
                return;
            }
        }

        this.connectState = connectState;
        if (gattAddress != null) {
            // Colons are removed after upper-casing, so aa:bb:cc:dd:ee:ff reaches the listener as
            // AABBCCDDEEFF; a null address is passed on as null.
            gattAddress = gattAddress.toUpperCase().replace(":", "");
        }

        if (this.connectionListener != null) {
            this.connectionListener.onConnectionState(gattAddress,connectState, GattConnection.this);
        }
    }

    public void setRefreshGatt(boolean refreshGatt) {
        this.refreshFlag = refreshGatt;
    }

    /**
     * Both pending tasks are removed before quitSafely, so neither a queued retry nor a connect
     * timeout runs afterwards. The worker thread is created only in the constructor, so once it
     * quits this object gets no new one.
     */
    public void clearWorker() {
        try {
            if (this.workerHandler != null) {
                this.workerHandler.removeCallbacks(reconnectTask);
                this.workerHandler.removeCallbacks(connectTimeoutTask);
            }
            if (this.workerThread != null) {
                printLogMessage(getSupperLogInfo(deviceMac,
                        "clear worker:e[" + deviceMac + "]", LogCategory.Warning_Message,null,true));
                this.workerThread.quitSafely();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            printLogMessage(getSupperLogInfo(deviceMac,
                    "failed to clear handler,has exception:e", LogCategory.Warning_Message,null,true));
        }
    }

    public void closeConnection() {
        // Order matters. closeRequested is set first so onStateChanged reports Disconnected
        // instead of masking it. Then the gatt is closed, then the worker thread stops.
        this.closeRequested = true;
        this.closeReason = CloseReason.Request;
        this.onStateChanged(deviceMac, ConnectState.Disconnected);
        this.cancelGattConnection(CloseReason.Close);
        this.clearWorker();
    }

    public BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    public ConnectState getConnectState() {
        return this.connectState;
    }

    public ConnectMode getConnectMode() {
        return this.connectMode;
    }

    public GattClientConfig getConfig() {
        return this.config;
    }

    public IBGattHandler getGattHandler() {
        return this.gattHandler;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public String getDeviceMacAddress() {
        return this.deviceMac;
    }

    /**
     * Returns the same upper-cased MAC as getDeviceMacAddress.
     */
    public String getDeviceAddress() {
        return this.deviceMac;
    }

    public BluetoothGattCallback getGattCallback() {
        return this.gattCallback;
    }

    public BluetoothDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public boolean isCloseRequested() {
        return this.closeRequested;
    }

    /**
     * This and the following push callbacks forward to the current pushListener with this
     * connection's own MAC in place of the reported address.
     */
    @Override
    public void onFilePushProgressChanged(String deviceMacAddress, String fileToken, int percent) {
        if (this.pushListener != null) {
            this.pushListener.onFilePushProgressChanged(this.deviceMac, fileToken, percent);
        }
    }

    /**
     * After forwarding, the handler is asked for the next file with the same token, whether or not
     * a push listener exists.
     */
    @Override
    public void onFilePushStateChanged(String deviceMacAddress, String fileToken, int fileType, int pushStatus) {
        if (this.pushListener != null) {
            this.pushListener.onFilePushStateChanged(this.deviceMac, fileToken, fileType, pushStatus);
        }
        if (this.gattHandler != null) {
            this.gattHandler.syncNextFile(fileToken);
        }
    }

    @Override
    public void onSettingPushResponse(String deviceMacAddress, String settingName, Object settingResponse) {
        if (this.pushListener != null) {
            this.pushListener.onSettingPushResponse(this.deviceMac, settingName, settingResponse);
        }
    }

    @Override
    public void onSettingPushResults(String deviceMacAddress, String settingName, boolean success, BTErrorCode btErrorCode) {
        if (this.pushListener != null) {
            this.pushListener.onSettingPushResults(this.deviceMac, settingName, success, btErrorCode);
        }
    }

    /**
     * True when no device was found, its address is empty, or no gatt callback was supplied.
     */
    public boolean isGattCallbackMissing() {
        return this.bluetoothDevice == null || TextUtils.isEmpty(this.bluetoothDevice.getAddress()) || this.gattCallback == null;
    }

    /**
     * Reads the config flag, which the default config sets to true.
     */
    public boolean isConfigRefreshing() {
        return this.config != null ? this.config.isRefreshGatt() : false;
    }

    public boolean isRefreshGatt() {
        return this.refreshFlag;
    }

    /**
     * The failure is counted before scheduling, so the retry is posted on the worker thread after
     * the reconnect delay instead of going through GattManager.addConnectRequest. canReconnect is
     * not consulted on this path.
     */
    public void onConnectionFailed() {
        this.retryCount += 1;
        String errorLog = "onConnectionFailed,device="+this.deviceMac + ", count=" + this.retryCount;
        printLogMessage(getGeneralLogInfo(deviceMac,errorLog,LogCategory.Warning_Message,null,true));             //输出日志
        this.scheduleReconnect(this.connectionListener);
    }

    private Runnable reconnectTask = new ReconnectTask(this);

    /**
     * Removes only the task held in connectTimeoutTask; a pending reconnectTask stays.
     */
    public void cancelConnectTimeout() {
        if (null != this.workerHandler) {
            this.workerHandler.removeCallbacks(connectTimeoutTask);
        }
    }
}
