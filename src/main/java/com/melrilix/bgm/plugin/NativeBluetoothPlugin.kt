/*
 * Bridges Flutter to native Bluetooth device handling. One method channel takes named commands
 * from Dart, and two event channels stream scan and sync events through NativeScanHandler and
 * NativeSyncHandler. onAttachedToEngine must run first, because it creates the channels and
 * registers this object as the method handler. onMethodCall then maps each command name through
 * NativeMethod, decodes the JSON string arguments with Gson into device, setting or report
 * objects, and hands them to the handlers or AppUtils. Most replies are sent before onMethodCall
 * returns; where work is posted to the main thread, the reply is sent from that coroutine instead.
 */
package com.melrilix.bgm.plugin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log

import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.gls.GLSSetting
import com.pridevan.plugin.ble.data.gls.GLSSyncCmd
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melrilix.bgm.plugin.model.DataReport
import com.melrilix.bgm.plugin.model.NativeBleDevice
import com.melrilix.bgm.plugin.model.NativeScanResult
import com.melrilix.bgm.plugin.model.NativeSetResponse
import com.melrilix.bgm.plugin.model.NativeSetting
import com.melrilix.bgm.utils.AppUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * bluetooth plugin
 */
class NativeBluetoothPlugin : NativeEventHandler(),
    FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * These names must match the channel names used on the Dart side: the method channel carries
     * commands, and the event channels carry streamed scan and sync events.
     */
    private val METHOD_CHANNEL_BLUETOOTH = "flutter:native/plugin/bluetooth"

    private val EVENT_CHANNEL_SCAN = "flutter:native/event/scan"

    private val EVENT_CHANNEL_SYNC = "flutter:native/event/sync"

    private val EVENT_CHANNEL_BIND = "flutter:native/event/bind"

    /**
     * These are argument keys read from MethodCall, and every value is fetched as a String; the
     * device, devices, setting, scan and report values hold JSON that Gson decodes.
     */
    private val KEY_SCAN_RESULT = "scanResult"

    private val KEY_DEVICE_INFO = "deviceInfo"

    private val KEY_DEVICES = "devices"

    private val KEY_FILE_PATH = "filePath"

    private val KEY_SETTING_INFO = "settingInfo"

    private val KEY_OPTIONS = "options"

    private val KEY_FILE_TYPE = "fileType"

    private val KEY_LOG_MESSAGE = "logMessage"

    private val KEY_DATA_REPORT = "dataReport"

    // bluetooth method channel
    private lateinit var channel: MethodChannel

    // bluetooth scan event channel
    private lateinit var scanChannel: EventChannel

    // bluetooth sync data and state event channel
    private lateinit var syncChannel: EventChannel

    // current context
    private var context: Context? = null

    /**
     * Serves as the task moved to the back by MoveToBackground and as the host passed to
     * AppUtils.share.
     */
    private lateinit var activity: Activity

    /**
     * Creates all three channels on the engine's messenger and registers their handlers; this must
     * happen before any call arrives, since the channel fields are lateinit.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL_BLUETOOTH)
        channel.setMethodCallHandler(this)

        syncChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_SYNC)
        // The same NativeSyncHandler and NativeScanHandler are handed over on every attach, so
        // their state is shared across engine attachments.
        syncChannel.setStreamHandler(NativeSyncHandler)

        scanChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_SCAN)
        scanChannel.setStreamHandler(NativeScanHandler)

        context = flutterPluginBinding.applicationContext
    }

    /**
     * Unregisters the handlers so Dart calls and stream subscriptions no longer reach this
     * instance; the channel objects themselves stay assigned.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        scanChannel.setStreamHandler(null)
        syncChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // Unknown names map to null and are answered with notImplemented, which Dart receives as a
        // MissingPluginException.
        val method = NativeMethod.parseMethodName(call.method)
        if (method == null) {
            Log.e("BT-BLE", "onMethodCall.notImplemented >> ${call.method}")
            result.notImplemented()

        } else {
            when (method) {
                // Sends the task to the back without finishing the activity, then records the step
                // in the device plugin's log.
                NativeMethod.MoveToBackground -> {
                    Log.e("BT-BLE", "MoveToBackground >>>")
                    activity.moveTaskToBack(true)
                    AHDevicePlugin.getInstance().appendlog("moveToBackground.....")
                }
                NativeMethod.GetPlatformVersion -> {
                    result.success("Android ${Build.VERSION.RELEASE}")
                }
                NativeMethod.StartSearch -> {
                    result.success(NativeScanHandler.startSearch())
                }
                NativeMethod.StopSearch -> {
                    result.success(NativeScanHandler.stopSearch())
                }
                // This and the following device commands decode deviceInfo first; a missing
                // argument is answered with false, so a bad request and a failed operation both
                // reach Dart as false.
                NativeMethod.CheckState -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        result.success(NativeSyncHandler.isConnected(device))
                    } else {
                        result.success(false)
                    }
                }
                NativeMethod.StartConnect -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        result.success(NativeSyncHandler.startConnect(device))
                    } else {
                        result.success(false)
                    }
                }
                NativeMethod.StopConnect -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        result.success(NativeSyncHandler.stopConnect(device, "App"))
                    } else {
                        result.success(false)
                    }
                }
                NativeMethod.RemoveDevice -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        result.success(NativeSyncHandler.removeDevice(device))
                    } else {
                        result.success(false)
                    }
                }
                NativeMethod.ClearDevices -> {
                    result.success(NativeSyncHandler.clearDevices())
                }
                // Devices from the devices argument are added to NativeSyncHandler before syncing
                // starts; if the argument is missing, startSync still runs with the handler's
                // existing devices.
                NativeMethod.StartSync -> {
                    parseDevices(call)
                    result.success(NativeSyncHandler.startSync(true))
                }
                NativeMethod.StopSync -> {
                    result.success(NativeSyncHandler.stopSync("#"))
                }
                NativeMethod.CheckBluetoothState -> {
                    result.success(NativeSyncHandler.isBluetoothAvailable())
                }
                // Builds a sync-all GLSSetting for the device's MAC and pushes it on the main
                // thread, so the reply arrives after onMethodCall has returned. Without deviceInfo
                // the call is answered with notImplemented.
                NativeMethod.SyncHistoryData -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        runMainThread {
                            val setting = GLSSetting(GLSSyncCmd.SyncAll)
                            setting.setDeviceMac(device.macAddress)
                            val ret = NativeSyncHandler.pushSetting(setting)
                            result.success(ret.toJson())
                        }
                    } else {
                        result.notImplemented()
                    }
                }
                // Replies with the Boolean from shareFile, or with an empty string when deviceInfo
                // is missing, so Dart must accept both types.
                NativeMethod.ShareFile -> {
                    val device = this.parseDeviceInfo(call, result)
                    if (device != null) {
                        result.success(this.shareFile(device.macAddress))
                    } else {
                        result.success("")
                    }
                }
                // writeLog always returns true, so any present message is answered with true.
                NativeMethod.WriteLog -> {
                    val message = this.parseLogMessage(call, result)
                    if (message != null) {
                        result.success(this.writeLog(message))
                    } else {
                        result.success("")
                    }
                }
                // parseSettingInfo needs both settingInfo and deviceInfo. If either is missing, or
                // NativeTool builds no setting, Dart gets the JSON of a NativeSetResponse with
                // false and empty strings. Otherwise the push and its reply run on the main
                // thread.
                NativeMethod.PushSetting -> {
                    val setting = this.parseSettingInfo(call, result)
                    if (setting != null) {
                        runMainThread {
                            val ret = NativeSyncHandler.pushSetting(setting)
                            result.success(ret.toJson())
                        }
                    } else {
                        result.success(NativeSetResponse("", false, "").toJson())
                    }
                }
                // Saves the decoded report to a file through AppUtils, opens the share flow for
                // it, and replies with the file described as JSON by formatFile; a missing
                // argument or missing file yields false.
                NativeMethod.ShareData -> {
                    val data = this.parseDataReport(call)
                    if (data != null) {
                        log("share data >> $data")
                        val dataFile = AppUtils.saveDataFile(data)
                        if (dataFile != null && dataFile.exists()) {
                            AppUtils.share(activity, dataFile, 0)
                            result.success(this.formatFile(dataFile))
                        } else {
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Decodes the scanResult JSON, keeps only its mac, and lets NativeScanHandler map that to a
     * device; returns null when the key is absent.
     */
    private fun parseScanResult(call: MethodCall, result: MethodChannel.Result): BTDeviceInfo? {
        if (!call.hasArgument(KEY_SCAN_RESULT)) {
            log("failed to parse scan result,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_SCAN_RESULT)
        return NativeScanHandler.checkScanResult(Gson().fromJson(json, NativeScanResult::class.java).mac)
    }

    /**
     * Returns null only when deviceInfo is absent. Otherwise the JSON is decoded into
     * NativeBleDevice and converted with toDevice, and any Gson exception on malformed JSON
     * propagates out of onMethodCall.
     */
    private fun parseDeviceInfo(call: MethodCall, result: MethodChannel.Result): BTDeviceInfo? {
        if (!call.hasArgument(KEY_DEVICE_INFO)) {
            log("failed to parse device info,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_DEVICE_INFO)
        Log.e("BT-BLE", "device.json >>$json")
        return Gson().fromJson(json, NativeBleDevice::class.java).toDevice()
    }

    private fun parseDevices(call: MethodCall) {
        if (!call.hasArgument(KEY_DEVICES)) {
            log("failed to parse devices,invalid argument.")
            return
        }
        val json = call.argument<String>(KEY_DEVICES)
        // The anonymous TypeToken subclass keeps the List element type at runtime; with a plain
        // List class, Gson would build maps instead of NativeBleDevice objects.
        val list: List<NativeBleDevice> =
            Gson().fromJson(json, object : TypeToken<List<NativeBleDevice>>() {}.type)
        // Entries are added one by one in list order; an empty list adds nothing.
        list.forEach { d ->
            NativeSyncHandler.addDevice(d.toDevice())
        }
    }

    /**
     * Returns the filePath argument, or null when the key is absent.
     */
    private fun parseFilePath(call: MethodCall): String? {
        if (!call.hasArgument(KEY_FILE_PATH)) {
            log("failed to parse file path,invalid argument.")
            return null
        }
        return call.argument<String>(KEY_FILE_PATH)
    }

    /**
     * Asks NativeSyncHandler to export the file for this MAC and opens the share flow when one is
     * returned; false means no file came back.
     */
    private fun shareFile(mac: String): Boolean {
        val f = NativeSyncHandler.exportFile(mac)
        if (f != null) {
            AppUtils.share(activity, f, 100)
            return true
        }
        return false
    }

    /**
     * Calls parseDeviceInfo, so both settingInfo and deviceInfo must be present. A null from
     * NativeTool.toSetting passes straight through to the caller.
     */
    private fun parseSettingInfo(
        call: MethodCall,
        result: MethodChannel.Result
    ): BTDeviceSyncSetting? {
        if (!call.hasArgument(KEY_SETTING_INFO)) {
            log("failed to parse setting info,invalid argument.")
            return null
        }
        val device = this.parseDeviceInfo(call, result)
        if (device == null) {
            log("failed to parse setting info,no deice.")
            return null
        }
        val json = call.argument<String>(KEY_SETTING_INFO)
        val jsonResult = Gson().fromJson(json, NativeSetting::class.java)
        val setting = NativeTool.toSetting(jsonResult, device)
        // The target MAC is taken from the parsed deviceInfo.
        setting?.setDeviceMac(device.macAddress)
        return setting
    }

    private fun parseLogMessage(call: MethodCall, result: MethodChannel.Result): String? {
        if (!call.hasArgument(KEY_LOG_MESSAGE)) {
            log("failed to parse log message,invalid argument.")
            return null
        }
        return call.argument<String>(KEY_LOG_MESSAGE)
    }

    /**
     * Appends the message to the device plugin's log and reports success unconditionally.
     */
    private fun writeLog(msg: String): Boolean {
        AHDevicePlugin.getInstance().appendlog(msg)
        return true
    }

    /**
     * activity is lateinit, set here and again after a configuration change. MoveToBackground,
     * ShareFile and ShareData throw UninitializedPropertyAccessException if they run before this.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Only logs; activity keeps its old reference until onReattachedToActivityForConfigChanges
     * replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        log("Not yet implemented")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Only logs; activity is not cleared and keeps pointing at the last attached Activity.
     */
    override fun onDetachedFromActivity() {
        log("Not yet implemented")
    }

    /**
     * Decodes the dataReport JSON into a DataReport, or returns null when the key is absent.
     */
    private fun parseDataReport(call: MethodCall): DataReport? {
        if (!call.hasArgument(KEY_DATA_REPORT)) {
            log("failed to parse file path,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_DATA_REPORT)
        return Gson().fromJson(json, DataReport::class.java)
    }

}
