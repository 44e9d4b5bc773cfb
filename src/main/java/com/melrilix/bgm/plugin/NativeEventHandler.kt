/*
 * Base class with helpers shared by the plugin classes: launching work on the application-wide
 * coroutine scope on the IO or main dispatcher, formatting MAC keys and device descriptions,
 * writing to the file log, and turning a file into JSON.
 */
package com.melrilix.bgm.plugin

import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.google.gson.Gson
import com.melrilix.bgm.app.AppHolder
import com.melrilix.bgm.plugin.model.LogFile
import com.melrilix.bgm.utils.FileLogger

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class NativeEventHandler {

    /**
     * Fire-and-forget: launches on AppHolder.appScope with Dispatchers.IO and returns at once, and
     * the block keeps running as long as that scope is active.
     */
    fun runBackground(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(block = block, context = Dispatchers.IO)
    }

    fun runMainThread(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(block = block, context = Dispatchers.Main)
    }

    /**
     * Strips colons and uppercases with Locale.ROOT so the result does not depend on the device
     * locale; "aa:bb:0c" becomes "AABB0C".
     */
    fun formatKey(key: String): String {
        return key.replace(":", "").uppercase(Locale.ROOT)
    }

    fun formatInfo(info: BTDeviceInfo): String {
        return "${info.deviceName},Mac=${info.macAddress},Adv=${info.manufactureData}"
    }

    fun log(msg: String) {
        FileLogger.writeLog(msg)
    }

    /**
     * Serializes the LogFile built by LogFile.transform with Gson and returns the JSON string.
     */
    fun formatFile(dataFile: File): String {
        return Gson().toJson(LogFile.transform(dataFile))
    }
}
