/*
 * Packages blood sugar history for map-based output: transform tags each reading with the device
 * address, serializes the list into one JSON string, and toJson exposes that string with its
 * counts.
 */
package com.melrilix.bgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarSummary
import com.google.gson.Gson

data class HistorySummary(
    val items: String,
    val itemSize: Int,
    val count: Int
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "items" to items,
            "itemSize" to itemSize,
            "count" to count,
        )
    }

    companion object {
        fun transform(
            data: AHBloodSugarSummary,
            mac: String,
        ): HistorySummary {
            // A null or empty list gives an empty string and zeros, even when the summary reports
            // a nonzero count.
            if (data.list != null && data.list.isNotEmpty()) {
                val gson = Gson()
                val items = gson.toJson(data.list.map { item: AHBloodSugarData ->
                    BloodSugarData.transform(item, mac)
                })
                // itemSize counts this batch, while count comes from the summary unchanged.
                return HistorySummary(
                    items = items,
                    itemSize = data.list.size,
                    count = data.count,
                )
            } else {
                return HistorySummary("", 0, 0)
            }
        }
    }
}
