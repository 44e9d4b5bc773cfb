/*
 * Lists the kinds of native events with their wire strings; parseType maps a received string back
 * to its constant.
 */
package com.melrilix.bgm.plugin

enum class NativeDataType(val type: String) {

    Unknown(""),

    ConnectState("ConnectState"),

    BindState("BindState"),

    BindResult("BindResult"),

    DeviceInfo("DeviceInfo"),

    DataPacket("DataPacket"),

    BloodSugar("BloodSugar"),

    CgmStatus("CgmStatus"),

    HistoryData("HistoryData"),
    BluetoothState("BluetoothState"),
    BpmResult("BpmResult"),
    BpmSignal("BpmSignal"),
    BpmError("BpmError"),
    FileSyncMessage("FileSyncMessage"),
    ;

    companion object {
        /**
         * Scans the values linearly with an exact, case-sensitive match on type; a null or
         * unmatched string returns Unknown.
         */
        fun parseType(str: String?): NativeDataType {
            values().forEach { e ->
                if (e.type == str) {
                    return e
                }
            }
            return NativeDataType.Unknown
        }
    }
}
