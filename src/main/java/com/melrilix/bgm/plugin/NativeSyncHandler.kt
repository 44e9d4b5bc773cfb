/*
 * Connects the BLE device plugin to a Flutter EventChannel. It registers devices with the
 * AHDevicePlugin singleton, starts and stops auto-connect, and forwards connection states and
 * device readings to Dart as JSON strings. The syncing listener receives plugin callbacks, moves
 * them onto the main thread through runMainThread, maps each data type to a model, and calls
 * notifyDataChanged or notifyStateChanged. Those two wrap the payload in a NativeResponse and push
 * it to the event sink. The sink exists only between onListen and onCancel, and pushSetting turns
 * the plugin's callback-based setting push into a suspend call.
 */
package com.melrilix.bgm.plugin

import android.os.Handler
import android.os.Looper

import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.OnSettingListener
import com.pridevan.plugin.ble.OnSyncingListener
import com.pridevan.plugin.ble.data.BTConnectState
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.BTManagerStatus
import com.pridevan.plugin.ble.data.IDeviceData
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarSummary
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus
import com.pridevan.plugin.ble.data.gls.GLSData
import com.pridevan.plugin.ble.data.po.AHSpO2
import com.google.gson.Gson
import com.melrilix.bgm.plugin.model.BloodSugarData
import com.melrilix.bgm.plugin.model.HistorySummary
import com.melrilix.bgm.plugin.model.NativeDeviceInfo
import com.melrilix.bgm.plugin.model.NativeSetResponse
import com.melrilix.bgm.utils.StringUtils

import io.flutter.plugin.common.EventChannel

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object NativeSyncHandler : NativeEventHandler(), EventChannel.StreamHandler {


    /**
     * 主线程回调
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())


    private var indexOfHistory = 0

    /**
     * Passed to startAutoConnect by startSync, startConnect and notifyBluetoothStateChanged. Every
     * callback reposts its work through runMainThread, because Flutter expects EventSink calls on
     * the platform main thread.
     */
    private val syncingListener = object : OnSyncingListener {

        // The raw mac goes through StringUtils.parseMac before it becomes the event address, as in
        // the other callbacks.
        override fun onStateChanged(mac: String, state: BTConnectState) {
            runMainThread {
                notifyStateChanged(
                    StringUtils.parseMac(mac),
                    state
                )
            }
        }

        override fun onDeviceInfoUpdate(mac: String, info: BTDeviceInfo) {
            runMainThread {
                notifyDataChanged(StringUtils.parseMac(mac), info, NativeDataType.DeviceInfo)
            }
        }

        override fun onDeviceDataUpdate(mac: String, data: IDeviceData) {
            runMainThread {
                // Each recognized data type is converted to a model and tagged with its
                // NativeDataType. Anything unmatched falls through to the else branch and is
                // serialized unchanged.
                when (data) {
                    is AHSpO2 -> {
                        val bs = BloodSugarData.transformTest(data, mac)
                        // Only positive values are forwarded. If transformTest yields a value of
                        // 0, no event is sent for that packet.
                        if (bs.value > 0) {
                            notifyDataChanged(
                                StringUtils.parseMac(mac),
                                bs,
                                NativeDataType.BloodSugar
                            )
                        }
                    }

                    //血糖实时数据
                    is AHBloodSugarData -> {
                        val bs = BloodSugarData.transform(data, mac)
                        notifyDataChanged(
                            StringUtils.parseMac(mac),
                            bs,
                            NativeDataType.BloodSugar
                        )
                    }

                    //GLS
                    is GLSData -> {
                        val gls = BloodSugarData.transformGLS(data, mac)
                        notifyDataChanged(
                            StringUtils.parseMac(mac),
                            gls,
                            NativeDataType.BloodSugar
                        )
                    }

                    is AHCGMStatus -> {
                        val status = NativeDeviceInfo.transform(data, mac)
                        notifyDataChanged(
                            StringUtils.parseMac(mac),
                            status,
                            NativeDataType.CgmStatus
                        )
                    }

                    is AHBloodSugarSummary -> {
                        val summary = HistorySummary.transform(data, mac)
                        notifyDataChanged(
                            StringUtils.parseMac(mac),
                            summary,
                            NativeDataType.HistoryData
                        )
                    }

                    else -> {
                        // Unrecognized packets still reach Dart, tagged DataPacket, with the raw
                        // plugin object serialized by Gson.
                        notifyDataChanged(
                            StringUtils.parseMac(mac),
                            data,
                            NativeDataType.DataPacket
                        )
                    }
                }
            }
        }
    }

    /**
     * Set by onListen and cleared by onCancel. Every emitter uses ?. on it, so events produced
     * before Dart subscribes or after it cancels are discarded, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null
    }

    fun isBluetoothAvailable(): Boolean {
        return AHDevicePlugin.getInstance().isBluetoothAvailable
    }

    fun checkManagerStatus(): BTManagerStatus {
        return AHDevicePlugin.getInstance().getManagerStatus()
    }

    private fun checkState(mac: String): BTConnectState {
        return AHDevicePlugin.getInstance().checkConnectState(mac)
    }

    /**
     * 添加设备
     */
    fun addDevice(device: BTDeviceInfo): Boolean {
        // The connect state is read only for the log line and does not decide whether the device
        // is added.
        val state = checkState(device.macAddress)
        log("#Add.Device=${device.macAddress},State=${state}")
        return AHDevicePlugin.getInstance().addDevice(device)
    }

    /**
     * 移除设备
     */
    fun removeDevice(device: BTDeviceInfo): Boolean {
        val state = checkState(device.macAddress)
        log("#Remove.Device=${device.macAddress},State=${state}")
        return AHDevicePlugin.getInstance().removeDevice(device.macAddress)
    }

    /**
     * 清除设备
     */
    fun clearDevices(): Boolean {
        log("#Clear all device")
        // Passing null to setDevices is how the whole device list is cleared here.
        return AHDevicePlugin.getInstance().setDevices(null)
    }

    /**
     * 停止蓝牙链接
     */
    fun stopSync(tag: String): Boolean {
        log("#StopSync.Tag=${tag}")
        return AHDevicePlugin.getInstance().stopAutoConnect()
    }

    /**
     * 开始同步
     */
    fun startSync(restart: Boolean): Boolean {
        log("#StartSync.State=${checkManagerStatus()}")
        // Both preconditions return false before any plugin state is touched. An empty or null
        // device cache is checked first, then Bluetooth availability.
        if (AHDevicePlugin.getInstance().deviceCaches.isNullOrEmpty()) {
            log("failed to start sync,no devices")
            return false
        }

        if (!isBluetoothAvailable()) {
            log("failed to start sync,bluetooth not available")
            return false
        }
        // With restart true and the manager already Syncing, auto-connect is stopped first so the
        // following start begins fresh. With restart false, startAutoConnect is simply called
        // again.
        if (restart && checkManagerStatus() == BTManagerStatus.Syncing) {
            stopSync("Restart Sync")
        }
        AHDevicePlugin.getInstance().stopSearch()
        return AHDevicePlugin.getInstance().startAutoConnect(syncingListener)
    }

    /**
     * 发送connect信号
     */
    fun startConnect(device: BTDeviceInfo): Boolean {

        log("#Connect.Request=${device.macAddress}")

        // Replacing the list with an empty one and then adding the device makes it the only target
        // of the auto-connect that follows.
        val emptyDeviceList = arrayListOf<BTDeviceInfo>()
        AHDevicePlugin.getInstance().setDevices(emptyDeviceList)
        AHDevicePlugin.getInstance().addDevice(device)
        return AHDevicePlugin.getInstance().startAutoConnect(syncingListener)
    }

    /**
     * 停止连接
     */
    fun stopConnect(device: BTDeviceInfo, tag: String): Boolean {
        // Issues the same plugin call as stopSync, stopping auto-connect as a whole. The device
        // argument is only part of the signature.
        log("#StopSync.tag=${tag}")
        return AHDevicePlugin.getInstance().stopAutoConnect()
    }


    /**
     * 是否在线
     */
    fun isConnected(device: BTDeviceInfo): Boolean {
        // Only ConnectSuccess counts as connected; every other state returns false.
        return AHDevicePlugin.getInstance().checkConnectState(device.macAddress) == BTConnectState.ConnectSuccess
    }

    /**
     * 获取日志
     */
    fun exportFile(mac: String): File? {
        return AHDevicePlugin.getInstance().exportLogFile(mac)
    }

    /**
     *蓝牙状态通知
     */
    fun notifyBluetoothStateChanged(state: Boolean) {
        log("notifyBluetoothStateChanged,state=${state}")
        // The state is sent as the text "true" or "false" instead of a boolean.
        val bluetoothState = NativeResponse(
            "00:00:00:00:00:00",
            NativeDataType.BluetoothState.type,
            if (state) "true" else "false"
        )
        eventSink?.success(bluetoothState.toJson())
        // When Bluetooth comes back on, auto-connect is stopped and restarted with the same
        // listener. When it goes off, only the event is sent.
        if (state) {
            AHDevicePlugin.getInstance().stopAutoConnect()
            AHDevicePlugin.getInstance().startAutoConnect(syncingListener)
        }
    }

    suspend fun pushSetting(setting: BTDeviceSyncSetting): NativeSetResponse {
        // Suspends until the plugin calls one of the listener methods. Both resume normally, so a
        // failure arrives as a response rather than an exception. For example, error code 5 gives
        // a NativeSetResponse for the device with false and "5", while success gives true and "0".
        return suspendCoroutine { continuation ->
            AHDevicePlugin.getInstance().pushSetting(setting.deviceMac, setting,
                object : OnSettingListener() {
                    override fun onSuccess(mac: String?) {
                        continuation.resume(
                            NativeSetResponse(
                                setting.deviceMac,
                                true,
                                String.format("%d", 0)
                            )
                        )
                    }

                    override fun onFailure(errorCode: Int) {
                        continuation.resume(
                            NativeSetResponse(
                                setting.deviceMac,
                                false,
                                String.format("%d", errorCode)
                            )
                        )
                    }
                }
            )
        }
    }


    /**
     * 链接设状态通知
     */
    fun notifyStateChanged(mac: String, state: BTConnectState) {

        log("notifyStateChanged=$mac,state=$state")

        // state.name is the enum constant's name, for example "ConnectSuccess", which Dart
        // receives as the payload.
        NativeResponse(mac, NativeDataType.ConnectState.type, state.name).let {
            eventSink?.success(it.toJson())
        }
    }

    /**
     * 产生数据通知
     */
    fun notifyDataChanged(mac: String, data: Any?, dataType: NativeDataType) {

        log("notifyDataChanged=$mac,state=$data")

        // The data is first turned into a JSON string by Gson, and that string becomes the payload
        // field of the response. A null data value becomes the text "null".
        val response = NativeResponse(mac, dataType.type, Gson().toJson(data))
        eventSink?.success(response.toJson())
    }

    /**
     * Produces the same HistoryData event that the listener emits for an AHBloodSugarSummary.
     */
    private fun postTestData(summary: AHBloodSugarSummary, mac: String) {
        val history = HistorySummary.transform(summary, mac)
        notifyDataChanged(StringUtils.parseMac(mac), history, NativeDataType.HistoryData)
    }


}
