/*
 * Holds one scan result, including signal strength, advertised service and manufacturer data, and
 * flattens it into a map keyed by field name.
 */
package com.melrilix.bgm.plugin.model

data class NativeScanResult(
    val mac: String,
    val name: String,
    val rssi: Int,
    val service: String,
    val manufactureData: String,
    val deviceType: Int,
    val deviceKey: String,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "mac" to mac,
            "name" to name,
            "rssi" to rssi,
            "service" to service,
            "manufactureData" to manufactureData,
            "deviceType" to deviceType,
            "deviceKey" to deviceKey,
        )
    }
}
