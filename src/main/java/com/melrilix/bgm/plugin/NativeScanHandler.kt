/*
 * Runs a BLE device scan through AHDevicePlugin and streams each named result to a Flutter event
 * channel as a map. Results from the scan listener are moved to the main thread, cached under
 * formatKey of the MAC in a concurrent sorted map, and converted to NativeScanResult before
 * sending. onListen sets the sink and onCancel clears it, so results found with no listener are
 * cached and logged but not delivered. checkScanResult reads the cache from the latest search,
 * which startSearch empties before restarting.
 */
package com.melrilix.bgm.plugin

import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.OnSearchingListener
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTScanFilter
import com.melrilix.bgm.plugin.model.NativeScanResult
import io.flutter.plugin.common.EventChannel
import java.util.Locale
import java.util.concurrent.ConcurrentSkipListMap

object NativeScanHandler : NativeEventHandler(), EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Both the inserts in callbackScanResult and the lookups in checkScanResult pass the MAC
     * through formatKey, so their keys match.
     */
    private var scanResults = ConcurrentSkipListMap<String, BTDeviceInfo>()
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }


    fun startSearch(): Boolean {
        scanResults.clear()
        log("#StartSearch,ts=${System.currentTimeMillis()}")
        // Any scan still running is stopped before the new one starts with an empty filter.
        stopSearch()
        val bleFilter = BTScanFilter()
        return AHDevicePlugin.getInstance().searchDevice(bleFilter, scanListener)
    }

    fun stopSearch(): Boolean {
        log("#StopSearch,ts=${System.currentTimeMillis()}")
        return AHDevicePlugin.getInstance().stopSearch()
    }

    fun checkScanResult(mac: String): BTDeviceInfo? {
        if (scanResults.size > 0) {
            val macKey = formatKey(mac)
            return scanResults[macKey]
        }
        return null
    }

    // Scan results arrive on the BLE thread; hand them to the main thread
    private val scanListener = object : OnSearchingListener {
        override fun onSearchResults(info: BTDeviceInfo?) {
            if (info != null) {
                runMainThread {
                    callbackScanResult(info)
                }
            }
        }
    }

    private fun toScanResult(device: BTDeviceInfo): NativeScanResult {
        return NativeScanResult(
            mac = device.macAddress.uppercase(),
            name = device.deviceName ?: "N/A",
            rssi = device.rssi,
            service = "N/A",
            manufactureData = device.manufactureData?.toString() ?: "",
            deviceType = device.deviceType,
            deviceKey = device.macAddress.uppercase()
        )
    }

    private fun callbackScanResult(info: BTDeviceInfo) {
        // Devices with a null or empty name are logged and dropped, and are never cached or sent.
        if (info.deviceName == null || info.deviceName.isEmpty()) {
            log("ScanResp.filter with deviceName->${info}")
        } else {
            log("ScanResp->${info}")
            val macKey = formatKey(info.macAddress)
            if (scanResults.containsKey(macKey)) {
                scanResults.remove(macKey)
            }
            scanResults[macKey] = info
            val scanDeviceInfo = toScanResult(info)
            // If eventSink is null, the safe call yields null and the elvis branch logs the
            // undelivered result.
            eventSink?.success(scanDeviceInfo.toJson())?.run {
            } ?: kotlin.run {
                log("failed to callback scan results,no event handler >> $info")
            }
        }
    }
}
