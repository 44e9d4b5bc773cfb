/*
 * Application subclass that runs process-wide setup once when the process starts. AppHolder.init
 * comes first because its lateinit fields throw if read before being set. Logging, crash handling,
 * foreground tracking, the Bluetooth receiver and the device plugin are then set up in that order.
 */
package com.melrilix.bgm.app

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.pridevan.plugin.ble.AHDevicePlugin
import com.melrilix.bgm.receiver.BluetoothReceiver
import com.melrilix.bgm.utils.AppUtils
import com.melrilix.bgm.utils.CrashHandler
import com.melrilix.bgm.utils.FileHandler
import com.melrilix.bgm.utils.FileLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class AppContext : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Log.e("BT-BLE", "App Start....")
        // SupervisorJob keeps one failed child coroutine from cancelling the other coroutines in
        // the shared app scope.
        AppHolder.init(this, CoroutineScope(SupervisorJob()))

        // init app.
        FileLogger.writeLog("#App.Start")
        CrashHandler.init()
        ForegroundCheck.init(this)
        BluetoothReceiver.register(this)
        AHDevicePlugin.getInstance().initPlugin(this)
        AHDevicePlugin.getInstance().openDebugMode("plugin.debug")
        AHDevicePlugin.getInstance().saveDebugMessage(true, FileHandler.bleLogPath(), AppUtils.getAppVersion(this))
    }
}
