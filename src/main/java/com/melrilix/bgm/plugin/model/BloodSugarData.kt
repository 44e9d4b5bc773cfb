/*
 * Holds one glucose reading in the unit and field layout the plugin reports, and builds it from
 * three sources: a continuous-monitor reading, a glucose-meter record, or a synthetic generator.
 * Each converter fills the fields its source lacks with fixed values, such as an offset of 180 and
 * zero counters, so toJson always yields the same nine keys. The generator keeps its counters in
 * the companion, so its output depends on how many times it has been called in the process.
 */
package com.melrilix.bgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData
import com.pridevan.plugin.ble.data.gls.GLSData
import com.pridevan.plugin.ble.data.po.AHSpO2

/**
 * 血糖数据模型
 */
data class BloodSugarData(
    val value: Double,           // 血糖值 mmol/L（实际血糖值，如 5.0）
    val utc: Long,              // 设备当地时间（秒级时间戳）
    val offset: Int,              // 放置偏移 分钟
    val type: Int,               // 类型 0 Real_Time 1 History
    val srcValue: Int,           // 原始值 mmol/L*10（如 50）
    val temperature: Double,             // 温度
    var sizeOfHistory: Int,             // 历史数量
    var indexOfHistory: Int,             // 历史编号
    var battery: Int,             // 电量

    ) {
    /**
     * 转换为 JSON Map
     */
    fun toJson(): Map<String, Any> = mapOf(
        "srcValue" to srcValue,
        "value" to value,
        "utc" to utc,
        "offset" to offset,
        "type" to type,
        "temperature" to temperature,
        "sizeOfHistory" to sizeOfHistory,
        "indexOfHistory" to indexOfHistory,
        "battery" to battery,
    )
    companion object {
        // Call counter shared by every transformTest call in the process; it starts at 0 and is
        // never reset, so the first call sees 1.
        private var offsetIndex: Int = 0
        // Seconds, captured once when the companion is initialised; the later real-time test
        // readings count backwards from it.
        private var currentTime: Long = System.currentTimeMillis()/1000
        // Call number that yields the zero-valued record; also reported as sizeOfHistory on every
        // test reading.
        private var testCount: Int = 15
        // Picks the reading by call count: calls 1 to 14 and 16 give a random history reading
        // stamped now, call 15 gives the all-zero history record, and from call 17 on each reading
        // is real-time.
        fun transformTest(data: AHSpO2,mac: String): BloodSugarData {
            offsetIndex += 1
            if(offsetIndex > 16) {
                // Each later call sits 180 s further back, so call 17 gives currentTime - 3060 and
                // call 18 gives currentTime - 3240.
                val  timestamp = currentTime - offsetIndex * 180
                return BloodSugarData(kotlin.random.Random.nextDouble(0.0,15.0), timestamp, 180,0,0,0.0, testCount,offsetIndex,0)
            }
            // Only reached while offsetIndex is at most 16, so with testCount 15 this record
            // appears exactly once.
            if(offsetIndex == testCount) {
                return BloodSugarData(
                    value = 0.0,           // 血糖值 mmol/L
                    utc = 0,              // timestamp
                    offset = 180,              // 放置偏移 分钟
                    type = 1,               // 类型 0 Real_Time 1 History
                    srcValue = 0,           // 原始值 mmol/L*10（如 50）
                    temperature = 0.0,             // 温度
                    sizeOfHistory = testCount,             // 历史数量
                    indexOfHistory = offsetIndex,             // 历史编号
                    battery = 0,             // 电量
                 )
            }
            val  timestamp = System.currentTimeMillis()/1000

            return BloodSugarData(
                value = kotlin.random.Random.nextDouble(0.0,15.0),           // 血糖值 mmol/L
                utc = timestamp,              // timestamp
                offset = 180,              // 放置偏移 分钟
                type = 1,               // 类型 0 Real_Time 1 History
                srcValue = 0,           // 原始值 mmol/L*10（如 50）
                temperature = 0.0,             // 温度
                sizeOfHistory = testCount,             // 历史数量
                indexOfHistory = offsetIndex,             // 历史编号
                battery = 0,             // 电量
            )
        }
        // Marks the reading as history (type 1) when the source flags it, else as real-time (0);
        // the history counters and battery stay 0.
        fun transform(data: AHBloodSugarData,mac: String): BloodSugarData {

            val type = if (data.isHistoryMarker) 1 else 0

            return BloodSugarData(
                value = data.value,           // 血糖值 mmol/L
                utc = data.utc,              // timestamp
                offset = 180,              // 放置偏移 分钟
                type = type,               // 类型 0 Real_Time 1 History
                srcValue = data.srcValue,           // 原始值 mmol/L*10（如 50）
                temperature = data.temperature,             // 温度
                sizeOfHistory = 0,             // 历史数量
                indexOfHistory = 0,             // 历史编号
                battery = 0,             // 电量
            )
        }

        // Maps a meter record as real-time, keeping its own index and battery; srcValue and
        // temperature stay 0.
        fun transformGLS(data: GLSData, mac: String): BloodSugarData {
            return BloodSugarData(
                value = data.value.toDouble(),           // 血糖值 mmol/L
                utc = data.utc,              // timestamp
                offset = 180,              // 放置偏移 分钟
                type = 0,               // 类型 0 Real_Time 1 History
                srcValue = 0,           // 原始值 mmol/L*10（如 50）
                temperature = 0.0,             // 温度
                sizeOfHistory = 0,             // 历史数量
                indexOfHistory = data.index,             // 历史编号
                battery = data.battery,             // 电量
            )
        }
    }
}
