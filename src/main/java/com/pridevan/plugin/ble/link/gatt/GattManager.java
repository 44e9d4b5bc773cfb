/*
 * Serializes Bluetooth LE GATT connection attempts through one queue and serves as the single
 * BluetoothGattCallback for every device, routing each callback to the GattConnection registered
 * under that device's MAC. A request enters through addConnectRequest, and tryConnect hands the
 * current device to BluetoothAdapterHelper, which reports back through onGattCreated or
 * onDeviceDone. Once the link is up, onConnectionStateChange starts service discovery.
 * onServicesDiscovered then passes the result to the worker and advances the queue through
 * connectNextDevice, either at once or after a delay posted to a background handler. Per-device
 * timeouts sit in timeoutRunnables on that handler and are cancelled as each stage completes,
 * while gattMap and deviceWorkers hold the live GATT objects and workers until disconnect or until
 * the adapter turns off.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import bluetooth.BleStateReceiver;
import bluetooth.BluetoothAdapterHelper;
import bluetooth.GattListener;

import com.pridevan.plugin.ble.device.logic.DeviceConnectionManager;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.DebugLogger;
import com.pridevan.plugin.ble.link.log.LogCategory;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 管理设备的Gatt连接队列、超时处理，并分发Gatt回调
 */
public class GattManager extends BluetoothGattCallback  implements GattListener {
    /**
     * Used only as the name of the background HandlerThread.
     */
    private static final String TAG = "m";
    private static GattManager instance;
    /**
     * Handler on handlerThread's looper. StopScanTask, the delayed ConnectRequestTask and every
     * timeout task run here, off the caller's thread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Pending connection requests in arrival order. addConnectRequest and pollNextDevice make the
     * head the current device, and it stays queued while it connects until pollNextDevice removes
     * it before peeking the next.
     */
    private Queue<GattConnection> connectQueue;
    /**
     * Cached GATT objects keyed by IBGattUtils.formatMapKey(mac). Lookups in findGatt and
     * removeGatt compare keys ignoring case.
     */
    private Map<String,BluetoothGatt> gattMap;
    /**
     * Workers keyed by the MAC with colons removed and upper-cased, e.g. "aa:bb:cc:00:11:22"
     * becomes "AABBCC001122", so callbacks find the worker whatever case the stack reports.
     */
    private Map<String,GattConnection> deviceWorkers;
    /**
     * Holds one pending timeout task per device, under the same key form as deviceWorkers.
     * Scheduling a new task removes the earlier one from the handler first.
     */
    private Map<String,Runnable> timeoutRunnables;
    /**
     * The device whose connection is in progress. connectNextDevice advances only when the
     * finishing MAC matches this device's address.
     */
    GattConnection currentDevice;

    private GattManager(){
        this.handlerThread = new HandlerThread(TAG,Process.THREAD_PRIORITY_BACKGROUND);
        this.connectQueue = new ConcurrentLinkedQueue<GattConnection>();
        // The thread must be started before getLooper is called, because an unstarted
        // HandlerThread has no looper to build the handler on.
        this.handlerThread.start();
        this.handler =  new Handler(this.handlerThread.getLooper());
        this.gattMap = new ConcurrentSkipListMap<String,BluetoothGatt>();
        this.deviceWorkers  = new ConcurrentSkipListMap<String, GattConnection>();
        this.timeoutRunnables = new ConcurrentSkipListMap<String, Runnable>();
        // Registers for adapter state changes through ConnectRetryListener. The constructor only
        // runs from getInstance, so this happens once, when the singleton is first built.
        BleStateReceiver.registerListener(new ConnectRetryListener(this));
    }


    /**
     * 如果为-1，使用默认的5秒处理
     * @return
     */
    final int getConnectionInterval(){
        // With no current device or no device info, returns -1. Otherwise a negative configured
        // interval becomes 5000 ms, so a configured -3 returns 5000, 0 returns 0
        // (connectNextDevice then connects at once) and 300 returns 300.
        if(this.currentDevice == null || this.currentDevice.getDeviceInfo() == null){
            return -1;
        }else{
            int interval = this.currentDevice.getDeviceInfo().getConnectionInterval();
            if(interval<0){
                interval = 5000;
            }
            return interval;
        }
    }

    /**
     * 获取设备蓝牙连接超时参数，默认60秒
     * @param gatt
     * @return
     */
    private long getConnectTimeout(BluetoothGatt gatt){
        // Uses the worker's own config when a worker is registered for this GATT's MAC, else
        // GattClientConfig.CONNECTION_TIME_OUT.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null){
            return connection.getConfig().getConnectionTimeout();
        }else{
            return GattClientConfig.CONNECTION_TIME_OUT;
        }
    }

    /**
     * 获取设备的服务延迟配置，默认1秒
     * @param gatt
     * @return
     */
    private long getServiceDelay(BluetoothGatt gatt){
        // Same lookup as getConnectTimeout, falling back to
        // GattClientConfig.SERVICE_DISCOVERY_DELAY_TIME.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null){
            return connection.getConfig().getServiceDiscoveryDelayTime();
        }else{
            return GattClientConfig.SERVICE_DISCOVERY_DELAY_TIME;
        }
    }

    /**
     * 获取设备的服务发现超时配置，默认120秒
     * @param gatt
     * @return
     */
    private long getServiceDiscoveryTimeout(BluetoothGatt gatt){
        // Same lookup, falling back to GattClientConfig.SERVICE_DISCOVERY_TIME_OUT.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null){
            return connection.getConfig().getServiceDiscoveryTimeout();
        }else{
            return GattClientConfig.SERVICE_DISCOVERY_TIME_OUT;
        }
    }

    /**
     * 蓝牙总开关状态变化，需要关闭所有正在连接或者已经连接的Gatt连接
     */
    void handleBluetoothStateChanged(int newState){
        // 01: 关闭所有本地连接
        if(newState == BluetoothAdapter.STATE_OFF) {
            // Only STATE_OFF is acted on; other adapter states return at once. Any exception
            // during teardown is printed and swallowed, and the workers after the failing one are
            // then not processed.
            try {
                if (this.deviceWorkers == null || this.deviceWorkers.isEmpty()) {
                    DeviceConnectionManager.getInstance().reset();
                } else {
                    // Each worker not already Disconnected goes through handleAbnormalDisconnect,
                    // which cancels its timeout, closes its GATT and reports Disconnected to it.
                    // The map is cleared only after the loop, so every worker is still present
                    // while it is notified.
                    for(String key:this.deviceWorkers.keySet()){
                        GattConnection worker = this.deviceWorkers.get(key);
                        if(worker != null){
                            String msg = "#onBluetoothStateChanged=" + newState + "; device=" + key +"["+worker.getConnectState()+"]";
                            this.writeLog(null, LogCategory.Warning_Message,msg, 1);

                            // 移除超时Handler
                            if(worker.getConnectState() != ConnectState.Disconnected){
                                this.handleAbnormalDisconnect(worker.getDeviceAddress(),worker.getBluetoothGatt(),worker);
                            }
                        }
                    }
                    this.deviceWorkers.clear();

                    // DeviceConnectionManager is reset on both branches, whether or not any worker
                    // was registered.
                    DeviceConnectionManager.getInstance().reset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    private void log(String msg,int level){
        DebugLogger.log(this,msg,level);
    }

    /**
     * 将所有多次connectGatt关键字串行
     * @param connection
     * @return
     */
    boolean tryConnect(GattConnection connection){
        // Preconditions are that the connection has its GATT callback set (addConnectRequest sets
        // it), there is a current device, and the queue is non-empty. If any of these fails, the
        // method returns false and posts nothing.
        if(connection == null || connection.isGattCallbackMissing() || this.currentDevice == null || this.connectQueue == null || this.connectQueue.size() == 0){
            return false;
        }

        final String devMac = connection.getDeviceAddress();
        // Scanning is stopped on the handler thread before every connect attempt.
        this.handler.post(new StopScanTask(this));

        // A GATT still cached for this MAC blocks a new connect. The old object is closed and the
        // request reported as failed to the connection. The return value is true on both branches.
        BluetoothGatt gatt = this.findGatt(devMac);
        if(gatt == null){
            // The worker is registered before connecting so that onGattCreated and later GATT
            // callbacks can find it by MAC. The connect call passes currentDevice and this manager
            // as the GattListener for the outcome.
            this.putDeviceWorker(devMac,connection);
            BluetoothAdapterHelper.getInstance().connect(this.currentDevice, this);
            return true;
        }else {
            String msg = "released gatt obj=" + IBGattUtils.getBluetoothGattObjectId(gatt) +" {"+devMac +"}";
            this.writeLog(devMac, LogCategory.Warning_Message, msg, 1);
            BluetoothAdapterHelper.getInstance().close(gatt, devMac, this);
            connection.onConnectionFailed();
            return true;
        }
    }

    /**
     * 将设置发送到服务发现
     * @param formattedKey
     * @param gatt
     * @param connection
     */
    private void startServiceDiscovery(String formattedKey, BluetoothGatt gatt, GattConnection connection) {
        // Runs on the thread that delivered onConnectionStateChange. The close request is checked
        // first, so a cancelled connection is disconnected and its GATT closed instead of
        // discovering services.
        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        // 01: 重连请求可能被请求取消
        if (connection.isCloseRequested()) {
            String msg = "no permission to discover service,it was cancelled by user=["+devMac+"]";
            this.writeLog(devMac, LogCategory.Warning_Message, msg, 3);
            this.disconnect(gatt,devMac,false);
            this.closeGatt(devMac, gatt,false);
            return;
        }

        // 02: 只允许发现一次服务
        if(connection.isRefreshGatt()){
            String msg = "no permission to discover service again=["+devMac+"]";
            this.writeLog(devMac, LogCategory.Warning_Message, msg, 1);
            return;
        }
        // The refresh flag limits discovery to once per connection; handleAbnormalDisconnect
        // clears it so a reconnect can discover again. The connection timeout is cancelled here
        // because the link is already up.
        connection.setRefreshGatt(true);
        this.cancelTimeout(gatt);

        long serviceDelay = this.getServiceDelay(gatt);
        // With a zero or negative delay, discovery starts at once and no service-discovery timeout
        // is scheduled. Only the delayed path schedules one.
        if(serviceDelay<=0){
            String msg = "no service delay time setting,forDevice=["+devMac+"]";
            this.writeLog(devMac, LogCategory.Warning_Message, msg, 3);
            BluetoothAdapterHelper.getInstance().discoverServices(gatt,devMac);
            return;
        }else{
            try {
                this.log("try to discover service:" + devMac + "; delayTime =" + serviceDelay,3);
                // Blocks this thread for serviceDelay ms, e.g. a 1000 ms setting holds the
                // callback thread for one second. The close request is checked again afterwards
                // because the user may cancel during the wait.
                Thread.sleep(serviceDelay);

                if (connection.isCloseRequested()) {
                    String msg = "no permission to discover servie,it was cancelled by user on delay time=["+devMac+"]";
                    this.writeLog(devMac, LogCategory.Warning_Message, msg, 3);
                    this.disconnect(gatt,devMac,false);
                    this.closeGatt(devMac, gatt,false);
                    return;
                }

                // 开启服务查询超时监听
                this.scheduleServiceDiscoveryTimeout(gatt);

                // 开始进行服务发现的动作
                BluetoothAdapterHelper.getInstance().discoverServices(gatt,devMac);
            } catch (InterruptedException e1) {
                // If the sleep is interrupted, discovery is abandoned and the GATT is closed
                // without any disconnect request.
                e1.printStackTrace();
                String msg = "failed to discover service,has exception:" + e1.toString();
                this.writeLog(null, LogCategory.Warning_Message, msg, 1);
                this.closeGatt(devMac, gatt,false);
            }
        }
    }

    private void logCharacteristics(String formattedKey,GattServiceInfo serviceInfo) {
        // Logs the read, write and enable characteristics, in that order, at level 3. A null
        // serviceInfo logs nothing.
        if (serviceInfo != null) {
            for (BluetoothGattCharacteristic item : serviceInfo.getReadCharacteristics()) {
                String msg = IBGattUtils.formatBluetoothGattCharacteristic(item,"Read");
                this.writeLog(formattedKey,LogCategory.Gatt_Message,msg,3);
            }

            for (BluetoothGattCharacteristic item : serviceInfo.getWriteCharacteristics()) {
                String msg = IBGattUtils.formatBluetoothGattCharacteristic(item, "Write");
                this.writeLog(formattedKey, LogCategory.Gatt_Message, msg, 3);
            }

            for (BluetoothGattCharacteristic item : serviceInfo.getEnableCharacteristics()) {
                String msg = IBGattUtils.formatBluetoothGattCharacteristic(item, "Enable");
                this.writeLog(formattedKey, LogCategory.Gatt_Message, msg, 3);
            }
        }
    }

    /**
     * 处理超时的连接
     * @param mac
     * @param gatt
     */
    void handleConnectionTimeout(String mac, BluetoothGatt gatt){
        // Logs the GATT at level 1; no connection state is changed here.
        String msg = "postConnectionTimeout ..." + gatt;
        this.log(msg, 1);
    }

    /**
     * 处理服务发现超时队列
     * @param mac
     * @param gatt
     */
    final void handleServiceDiscoveryTimeout(String mac, BluetoothGatt gatt) {
        // Logs the GATT at level 1; no connection state is changed here either.
        String msg = "postServiceDiscoveryTimeout ..." + gatt;
        this.log(msg, 1);
    }

    /**
     * 1: 连接被异常断开
     * @param formattedKey
     * @param gatt
     * @param connection
     */
    private void handleAbnormalDisconnect(String formattedKey, BluetoothGatt gatt, GattConnection connection){
        // Logs the abnormal disconnect, then clears the refresh flag so a later connection may
        // discover services again. The pending timeout is cancelled before the close so it cannot
        // fire for a released GATT, and the worker is told Disconnected last. The worker itself
        // stays in deviceWorkers.
        BleLogManager.getInstance().addLog(formattedKey, LogCategory.Abnormal_Disconnect, true, null, null);
        connection.setRefreshGatt(false);

        this.cancelTimeout(gatt);
        this.closeGatt(formattedKey,gatt,false);

        connection.onGattStateChanged(formattedKey,gatt, ConnectState.Disconnected);
    }

    /**
     * 获取下一台准备连接的设备,每次调用此函数需要判断返回值
     * 并且currentDevice需要随即改变
     * @return
     */
    private synchronized GattConnection pollNextDevice(){
        // Shares its lock with addConnectRequest. An empty queue clears currentDevice and returns
        // null. Otherwise the finished device is removed and the new head is peeked, not polled,
        // so it stays queued as the new current device. For example, queue [A,B] with current A
        // leaves [B] and returns B.
        if(this.connectQueue == null || this.connectQueue.isEmpty()){
            this.currentDevice = null;
            DebugLogger.log(this, "no next connect bluetooth device,is empty...", 1);
            return null;
        }else{
            this.connectQueue.remove(this.currentDevice);
            this.currentDevice = this.connectQueue.peek();
            if(this.currentDevice != null){
                String msg = "next connect device is[" + this.currentDevice.getDeviceAddress() + "]";
                this.writeLog(null, LogCategory.Warning_Message, msg, 3);
            }else {
                this.currentDevice = null;
                DebugLogger.log(this, "no next bluetooth device to connect,is null... ", 1);
            }
            return this.currentDevice;
        }
    }

    /**
     * 通过设备的mac地址进行查询ConnectDevice
     * @param macAddress
     * @return
     */
    private GattConnection findQueuedDevice(String macAddress){
        // Linear scan ignoring case. Returns the first queued connection whose address matches, or
        // null for an empty MAC or an empty queue.
        if(TextUtils.isEmpty(macAddress)){
            return null;
        }

        if(this.connectQueue == null || this.connectQueue.isEmpty()){
            return null;
        }


        for(GattConnection item:this.connectQueue){
            if(item != null && item.getDeviceAddress() != null && macAddress.equalsIgnoreCase(item.getDeviceAddress())){
               return item;
            }
        }
        return null;
    }

    /**
     * 查找GattConnection
     * @param gatt
     * @return
     */
    public GattConnection getDeviceWorker(BluetoothGatt gatt){
        // Uses the colon-free upper-case key, so "aa:bb:cc:00:11:22" and "AA:BB:CC:00:11:22" reach
        // the same worker. Returns null with a warning when the GATT has no MAC or no worker is
        // registered.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if(mac == null){
            String msg = "failed to get device worker,is null...";
            this.writeLog(null, LogCategory.Warning_Message, msg, 1);
            return null;
        }
        if(this.deviceWorkers == null || this.deviceWorkers.size() == 0){
            String msg = "failed to get device worker with mac=["+mac+"],is null";
            this.writeLog(null, LogCategory.Warning_Message, msg, 1);
            return null;
        }
        String formattedKey = new String(mac).replace(":","").toUpperCase();
        return this.deviceWorkers.get(formattedKey);
    }

    /**
     * 移除GattConnection
     * @param mac
     * @return
     */
    private GattConnection removeDeviceWorker(String mac){
        // Uses the same key normalization as putDeviceWorker. Returns the removed worker, or null
        // when the MAC is empty or not registered.
        if(!TextUtils.isEmpty(mac) && this.deviceWorkers!=null){
            String formattedKey = new String(mac).replace(":","").toUpperCase();
            return this.deviceWorkers.remove(formattedKey);
        }
        return null;
    }

    /**
     * 添加需要连接的设备信息
     * @param mac
     * @return
     */
    private boolean putDeviceWorker(String mac,GattConnection connection){
        if(TextUtils.isEmpty(mac) || connection == null || this.deviceWorkers == null){
            return false;
        }

        // 统一格式，无论蓝牙芯片传过来是大写还是小写格式，保证在程序统一转换成大写格式
        String formattedKey = new String(mac).replace(":","").toUpperCase();

        // A later request for the same device replaces the earlier worker, leaving one worker per
        // key.
        if(this.deviceWorkers.containsKey(formattedKey)){
            this.deviceWorkers.remove(formattedKey);
        }
        this.deviceWorkers.put(formattedKey,connection);
        return true;
    }

    /**
     * 添加超时连接的队列
     * @return
     */
    private boolean scheduleConnectionTimeout(BluetoothGatt gatt){
        // Returns false without scheduling when the GATT yields no MAC. Otherwise the device's
        // earlier task is removed from the handler and the new one is posted after the connection
        // timeout, so a reconnect restarts the clock instead of stacking timeouts.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if(mac == null){
            this.writeLog(null,LogCategory.Warning_Message,"failed to add connection timeout with device,is null.", 1);
            return false;
        }

        // 统一格式，无论蓝牙芯片传过来是大写还是小写格式，保证在程序统一转换成大写格式
        String formattedKey = mac.replace(":","").toUpperCase();
        GattCallbackTask timeoutRunnable = new GattCallbackTask(this,mac,gatt);

        if(this.timeoutRunnables.get(formattedKey)!=null){
            this.handler.removeCallbacks(this.timeoutRunnables.get(formattedKey));
        }

        long timeoutValue = this.getConnectTimeout(gatt);
        this.handler.postDelayed(timeoutRunnable,timeoutValue);
        this.timeoutRunnables.put(formattedKey,timeoutRunnable);
        return true;
    }

    /**
     * 添加服务发现超时队列
     * @param gatt
     */
    private boolean scheduleServiceDiscoveryTimeout(BluetoothGatt gatt){
        // Works like scheduleConnectionTimeout but posts GattConnectTask after the discovery
        // timeout. Both share one map slot per device, so this replaces any pending connection
        // timeout task.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if(mac == null){
            this.writeLog(null,LogCategory.Warning_Message,"failed to add service discovery timeout with device,is null.", 1);
            return false;
        }

        // 统一格式，无论蓝牙芯片传过来是大写还是小写格式，保证在程序统一转换成大写格式
        String formattedKey = mac.replace(":","").toUpperCase();
        GattConnectTask  timeoutRunnable = new GattConnectTask(this,mac,gatt);

        if(this.timeoutRunnables.get(formattedKey)!=null){
            this.handler.removeCallbacks(this.timeoutRunnables.get(formattedKey));
        }

        long timeoutValue = this.getServiceDiscoveryTimeout(gatt);
        this.handler.postDelayed(timeoutRunnable,timeoutValue);
        this.timeoutRunnables.put(formattedKey,timeoutRunnable);
        return true;
    }

    /**
     * 移除设备连接的超时队列
     * @return
     */
    private void cancelTimeout(BluetoothGatt gatt){
        // Removes the pending task from the handler but leaves its entry in timeoutRunnables. The
        // next schedule call overwrites that entry, and removeCallbacks on a task that is not
        // pending does nothing.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if(mac == null){
            this.writeLog(null,LogCategory.Warning_Message,"failed to remove timeout runnable with device,is null.", 1);
            return;
        }


        // 统一格式，无论蓝牙芯片传过来是大写还是小写格式，保证在程序统一转换成大写格式
        String formattedKey = mac.replace(":","").toUpperCase();
        if(this.timeoutRunnables.get(formattedKey)!=null){
            this.handler.removeCallbacks(this.timeoutRunnables.get(formattedKey));
        }
    }

    /**
     * 查找Gatt对象
     * @param mac
     * @return
     */
    protected BluetoothGatt findGatt(String mac){
        // Compares each key with mac as passed, ignoring case. Returns null for an empty MAC or an
        // empty map.
        if(TextUtils.isEmpty(mac)){
            return null;
        }

        if(gattMap == null || gattMap.size() == 0){
            return null;
        }

        for (String key : this.gattMap.keySet()) {
            if (key.equalsIgnoreCase(mac)) {
                return this.gattMap.get(key);
            }
        }
        return null;
    }

    /**
     * 添加Gatt对象
     * @param mac
     * @param gatt
     */
    protected void putGatt(String mac,BluetoothGatt gatt) {
        if( gatt == null || TextUtils.isEmpty(mac)  || gattMap == null){
            return;
        }

        // 统一MAC地址格式
        final String formattedKey = IBGattUtils.formatMapKey(mac);

        // A GATT already cached under this key is logged as not released and replaced, so each key
        // holds at most one GATT.
        BluetoothGatt item = this.findGatt(formattedKey);
        if (item != null) {
            // -1 记录未释放的旧实例
            String msg = "not released gatt obj:" + item;
            this.writeLog(mac,LogCategory.Warning_Message,msg, 1);

            // -2 移除旧实例
            gattMap.remove(formattedKey);
        }

        // -3 添加新实例
        gattMap.put(formattedKey, gatt);
    }




    /**
     * 获取单例对象
     */
    public static synchronized GattManager getInstance() {
        // Synchronized, so concurrent first calls build only one instance, and with it one
        // HandlerThread and one listener registration.
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }




    /**--------------------------------------------------------------------------------
     *                                                                  当回调接口连接设备:由BluetoothAdapterHelper回调次函数
     * --------------------------------------------------------------------------------
     */

    /**
     * 当调用connectGatt以后，下一台设备延迟发起
     * @param macAddress
     * @param gatt
     * @param created
     */
    @Override
    public void onGattCreated(String macAddress,BluetoothGatt gatt,boolean created) {
        // Handles two outcomes: creation failed with no GATT, or succeeded with one; any other
        // combination is ignored. On failure the worker is dropped and the queue advanced by MAC,
        // since there is no GATT to take a key from.
        if(gatt == null && !created){
            this.removeDeviceWorker(macAddress);

            String msg = "failed to create gatt obj,is null..." + macAddress;
            this.writeLog(macAddress,LogCategory.Warning_Message,msg, 1);

            // 告诉蓝牙连接管理类，数据就绪了,发起下一个请求,由于没有关键字，所以使用mac地址进行比较
            connectNextDevice(macAddress);
        }else if(gatt != null && created){
            // The connection timeout starts as soon as the GATT exists. If no worker is
            // registered, the timeout and the cached GATT remain but no Connecting state is sent.
            this.scheduleConnectionTimeout(gatt);
            this.putGatt(macAddress,gatt);
            GattConnection connection = this.getDeviceWorker(gatt);
            if(connection == null){
                String msg = "failed to callback connecting notify,forDevice=["+IBGattUtils.getBluetoothDeviceMac(gatt)+"]";
                this.writeLog(null,LogCategory.Warning_Message,msg,1);
                return;
            }
            connection.onGattStateChanged(macAddress,gatt,ConnectState.Connecting);
        }
    }

    /**
     * 发起connectGatt过程异常了，触发下一台设备连接
     * @param macAddress
     * @param removeCallbackOrNot
     */
    @Override
    public void onDeviceDone(String macAddress,boolean removeCallbackOrNot) {
        // 移除缓存的Gatt实例
        if(removeCallbackOrNot){
            // Dropping the cached GATT lets a later tryConnect for this MAC connect again instead
            // of meeting a stale object. connectNextDevice then ignores any MAC other than the
            // current device's.
            this.removeGatt(macAddress);
        }

        // 告诉蓝牙连接管理类，数据就绪了,发起下一个请求
        connectNextDevice(macAddress);
    }

    /**
     * 从连接队列移除设备，并断开Gatt连接
     */
    public boolean disconnect(BluetoothGatt gatt,String mac,boolean isCloseBLE) {
        // The device leaves the queue first so connectNextDevice will not reach it. With no GATT
        // given, the cached one is closed directly. With one given, only a disconnect is requested
        // and the GATT stays cached. Returns true on every path.
        removeFromConnectQueue(mac);

        // 03: 关闭Gatt实例
        if(gatt == null){
            this.closeGatt(mac, this.findGatt(mac),true);
            return true;
        }

        // 04: 断开Gatt连接
        BluetoothAdapterHelper.getInstance().disconnect(gatt, mac);
        return true;
    }

    /**
     * 从连接队列总移除当前连接的设备
     * @param mac
     */
    private void removeFromConnectQueue(String mac){
        // 02: 移除队列中超时的连接
        if(this.connectQueue != null && this.connectQueue.size() != 0){
            // Does nothing for an empty queue, and logs at level 3 when the MAC is not queued.
            GattConnection device = this.findQueuedDevice(mac);
            if(device != null){
                this.connectQueue.remove(device);
            }else{
                String msg = "failed to remove device from connecting queue:"+this.connectQueue.toString()+"; key="+mac;
                this.writeLog(mac,LogCategory.Warning_Message,msg,3);
            }
        }
    }

    /**
     * 关闭Gatt实例，目地是为了释放蓝牙资源
     * @param gatt
     */
    public void closeGatt(String macAddress,BluetoothGatt gatt,boolean isCloseBLE) {
        // 01: 连接不存在则无需处理
        BluetoothGatt bluetoothGatt = this.findGatt(macAddress);
        // Does nothing unless a GATT is cached for the MAC, and a null gatt argument falls back to
        // the cached one. The cache entry is removed before close, so later lookups find no
        // released object.
        if(bluetoothGatt == null){
            return;
        }

        // 02: 未传入gatt时使用缓存的实例
        if(gatt == null){
            gatt = this.findGatt(macAddress);
        }

        // 03: 释放缓存队列
        this.removeGatt(macAddress);


        // 04: 关闭Gatt实例
        BluetoothAdapterHelper.getInstance().close(gatt, macAddress,this);
    }

    /**
     * 判断是否存在该设备的Gatt实例
     * @param mac
     * @return
     */
    public boolean hasGatt(String mac){
        // A key matches when it and mac, each passed through formatMapKey with colons removed, are
        // equal ignoring case.
        if(TextUtils.isEmpty(mac) || this.gattMap == null || this.gattMap.size() == 0){
            return false;
        }

        String formattedKey = IBGattUtils.formatMapKey(mac).replace(":","");
        for(String key : this.gattMap.keySet()){
            if(IBGattUtils.formatMapKey(key).replace(":","").equalsIgnoreCase(formattedKey)){
                return true;
            }
        }
        return false;
    }

    /**
     * 添加设备连接请求，队列为空时立即连接，否则排队等待
     * @param macAddress
     * @param connection
     * @return
     */
    public synchronized boolean addConnectRequest(String macAddress,GattConnection connection){
        // Rejects an empty MAC or a null connection. The callback is set before any queuing, so
        // tryConnect's isGattCallbackMissing check passes for this connection.
        if(TextUtils.isEmpty(macAddress) || connection == null){
            String msg = "failed to send device connect request,it was null:" + macAddress;
            this.writeLog(macAddress,LogCategory.Warning_Message,msg,1);
            return false;
        }

        connection.setGattCallback(this);
        // A non-empty queue means another device is connecting. The request is appended unless its
        // MAC is already queued, and false is returned in both cases; connectNextDevice reaches it
        // later. For example, queue [A] plus request B gives [A,B] and false, and a second B
        // leaves [A,B].
        if(!this.connectQueue.isEmpty() && this.connectQueue.size() != 0){
            if(this.findQueuedDevice(macAddress) == null){
                this.connectQueue.add(connection);
                String msg = "waiting for connect,queue=[" + IBGattUtils.getConnectionQueueValue(this.connectQueue) + "]";
                this.writeLog(macAddress,LogCategory.Warning_Message,msg,1);
                return false;
            }
            String msg = "no permission to add device in queue again,is exist :" + macAddress;
            this.writeLog(macAddress,LogCategory.Warning_Message,msg,1);
            return false;
        }

        DebugLogger.log(this, "connecting device now >> " + macAddress, 1);
        // With an empty queue the request becomes both currentDevice and the queue head, and
        // tryConnect's result is returned.
        this.currentDevice = connection;
        this.connectQueue.add(connection);
        return this.tryConnect(this.currentDevice);
    }

    /**
     * 移除所有连接请求
     */
    public void clearConnectQueue(){
        // After clearing, the queue is replaced with a fresh instance while currentDevice is left
        // unchanged. The next connectNextDevice then finds an empty queue, clears currentDevice
        // and returns false.
        if(this.connectQueue == null || this.connectQueue.isEmpty()){
            return;
        }
        this.connectQueue.clear();
        this.connectQueue = new ConcurrentLinkedQueue<GattConnection>();
        this.writeLog(null,LogCategory.Operating_Msg,"remove all connection request.",1);
    }

    /**
     * 当前设备处理完成后，发起下一台设备的连接请求
     * @param macAddress
     * @return
     */
    public boolean connectNextDevice(String macAddress){
        // Returns false when there is no handler, no MAC, or no current device with an address.
        if(this.handler == null){
            return false;
        }
        if(TextUtils.isEmpty(macAddress)){
            return false;
        }

        GattConnection current = this.currentDevice;
        if(current == null || TextUtils.isEmpty(current.getDeviceAddress())){
            return false;
        }

        // 只有当前连接中的设备才能触发下一台设备的连接
        if(!macAddress.equalsIgnoreCase(this.currentDevice.getDeviceAddress())){
            // The comparison ignores case. A finishing device that is not the current one is
            // logged and the queue is left alone.
            this.log("request connect next device from [" + macAddress + "]; current connecting device[" + this.currentDevice.getDeviceAddress() + "]", 1);
            return false;
        }

        // pollNextDevice drops the finished device and returns the new head, or null when nothing
        // remains. getConnectionInterval reads currentDevice, so it is the new device's interval
        // that decides between connecting now and posting ConnectRequestTask.
        this.currentDevice = this.pollNextDevice();
        if(this.currentDevice == null){
            return false;
        }

        // Only an interval of exactly 0 connects at once. Any other value waits that long before
        // ConnectRequestTask runs; -1 waits the default 5000 ms.
        if(this.getConnectionInterval() == 0){
            String msg = "#sendConnectRequest=" + this.currentDevice.getDeviceAddress() + "; interval=" + this.getConnectionInterval();
            this.writeLog(this.currentDevice.getDeviceAddress(),LogCategory.Operating_Msg,msg,3);
            this.tryConnect(this.currentDevice);
        }else{
            this.handler.postDelayed(new ConnectRequestTask(this), this.getConnectionInterval());
        }
        return true;
    }

    /**
     * 移除缓存的Gatt实例
     * @param mac
     */
    protected void removeGatt(String mac){
        // Scans every key and removes the last match found ignoring case. With no match, the MAC
        // as given is removed, which does nothing if it is absent.
        if(TextUtils.isEmpty(mac) || this.gattMap == null || this.gattMap.size() == 0){
            return;
        }

        Iterator<String> iterator = this.gattMap.keySet().iterator();
        String matchedKey = mac;
        while(iterator.hasNext()){
            String key = iterator.next();
            if(key.equalsIgnoreCase(mac)){
                matchedKey = key;
            }
        }
        this.gattMap.remove(matchedKey);
    }

    /**
     * 蓝牙连接状态回调函数
     * 连接成功时开始发现服务，其他情况按异常断开处理
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Events for a GATT with no registered worker are logged and dropped.
        GattConnection connection = this.getDeviceWorker(gatt);
        if (connection == null) {
            String msg = "undefine connection state change event,device=[" + IBGattUtils.getBluetoothDeviceMac(gatt)+"]";
            this.writeLog(null,LogCategory.Warning_Message,msg, 1);
            return;
        }

        String deviceAddress = gatt.getDevice().getAddress();

        // 01: record connection state change
        String msg = IBGattUtils.formatConnectStateMsg(gatt,status,newState,gatt.getDevice().getAddress());
        this.writeLog(deviceAddress,LogCategory.Connect_State_Change,msg,1);

        // 连接状态变化：连接已经成功，开始查找服务
        if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED){
            // Only a success status together with STATE_CONNECTED counts as connected, and the
            // worker hears ConnectGatt before discovery begins. Any other pair, such as success
            // with STATE_DISCONNECTED or a failure status, falls through to
            // handleAbnormalDisconnect.
            connection.onGattStateChanged(deviceAddress, gatt,ConnectState.ConnectGatt);
            startServiceDiscovery(deviceAddress, gatt, connection);
            return;
        }

        // 连接断开或异常
        this.handleAbnormalDisconnect(deviceAddress,gatt,connection);
    }

    /**
     * 服务发现
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The timeout is cancelled first, whether or not discovery succeeded.
        this.cancelTimeout(gatt);

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        // 将GATT服务作为日志存储
        GattServiceInfo serviceInfo = new GattServiceInfo(gatt, status);

        // On failure the services are logged and the GATT is closed at the end of the method.
        if (!serviceInfo.isSuccess()) {
            String msg = "#onServicesDiscovered.Failed{" +IBGattUtils.formatServices(gatt.getServices()) + "}; status=" + status;
            BleLogManager.getInstance().addLog(devMac,LogCategory.Warning_Message,true,msg,null);
        } else {
            // 打印管理的特征
            this.logCharacteristics(devMac,serviceInfo);

            // The queue advances before the worker takes over, so the next device's connect may
            // start while this one sets up. With a worker the method returns and the GATT stays
            // open; without one it falls through to closeGatt.
            String msg = "service{" +IBGattUtils.formatServiceValue(serviceInfo.getServices()) + "}; status=" + status;
            BleLogManager.getInstance().addLog(devMac,LogCategory.Gatt_Service,true,msg,null);

            // Connection Manager 处理完成蓝牙连接请求
            connectNextDevice(devMac);

            // 如果实例化注册的回调函数
            GattConnection connection = this.getDeviceWorker(gatt);
            if(connection != null){
                connection.createWorkerAndConnect(devMac,gatt,serviceInfo);
                return;
            }else{
                this.log("failed to invoked onServiceDiscoverResults,unregister.", 3);
            }
        }

        // Reached on failed discovery, or on success when no worker is registered.
        this.closeGatt(devMac, gatt,false);
    }

    /**
     * 蓝牙的change监听
     * @param gatt
     * @param chara
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic chara) {
        // Each data callback below follows one rule: forward to the worker's gatt handler when
        // both exist, otherwise log a level-1 warning with the MAC.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onCharacteristicChanged(gatt,chara);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onCharacteristicChanged,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg, 1);
    }

    /**
     * 当有数据需要读取的时候，应用调用了{@link BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)}
     * @param gatt
     * @param chara
     * @param status
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
            chara, int status) {
        // Forwards reads with their status unchanged.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onCharacteristicRead(gatt,chara,status);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onCharacteristicRead,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg, 1);
    }

    /**
     *
     * @param gatt
     * @param chara
     * @param status
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic chara, int status) {
        // Forwards write results with their status unchanged.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onCharacteristicWrite(gatt, chara, status);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onCharacteristicWrite,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg, 1);
    }

    /**
     *
     * @param gatt
     * @param descriptor
     * @param status
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Forwards descriptor writes with their status unchanged.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onDescriptorWrite(gatt, descriptor, status);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onDescriptorWrite,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg,1);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Forwards the negotiated MTU and status unchanged.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onMtuChanged(gatt,mtu,status);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onMtuChanged,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg,1);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Forwards the RSSI reading and status unchanged.
        GattConnection connection = this.getDeviceWorker(gatt);
        if(connection != null && connection.getGattHandler()!=null){
            connection.getGattHandler().onReadRemoteRssi(gatt,rssi,status);
            return;
        }

        String devMac = IBGattUtils.getBluetoothDeviceMac(gatt);
        String msg = "failed to invoked onReadRemoteRssi,no worker!"+devMac;
        this.writeLog(devMac,LogCategory.Warning_Message,msg,1);
    }

    /**
     * 记录日志
     * @param mac
     * @param category
     * @param content
     * @param logLevel
     */
    final void writeLog(String mac, LogCategory category, String content, int logLevel){
        // Each message goes both to the debug log and to the BLE log store; the mac may be null.
        DebugLogger.log(this,content,logLevel);
        BleLogManager.getInstance().addLog(mac, category, true, content,null);
    }
}
