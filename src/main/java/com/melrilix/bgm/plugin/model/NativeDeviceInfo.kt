/*
 * Copies a CGM status reading into a plain record and exposes its battery, interval, version,
 * start time, init time and magnet state as a map.
 */
package com.melrilix.bgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHCGMStatus

data class NativeDeviceInfo(
    val battery: Int,
    val interval: Int,
    val version: String,
    val startTime: Long,
    val initTime: Int,
    val magnetState: Int,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "battery" to battery,
            "interval" to interval,
            "version" to version,
            "startTime" to startTime,
            "initTime" to initTime,
            "magnetState" to magnetState,
        )
    }

    companion object {
        fun transform(
            data: AHCGMStatus,
            mac: String,
        ): NativeDeviceInfo {
            // The magnetState field takes its value from the status's magneticState, and every
            // other field keeps its name.
            return NativeDeviceInfo(
                battery = data.battery,
                interval = data.interval,
                startTime = data.startTime,
                initTime = data.initTime,
                version = data.version,
                magnetState = data.magneticState,
            )
        }
    }
}
