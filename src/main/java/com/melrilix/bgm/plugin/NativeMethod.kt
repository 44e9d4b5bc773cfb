/*
 * Lists the native operations by their string names and turns an incoming name back into its
 * constant.
 */
package com.melrilix.bgm.plugin

enum class NativeMethod(val methodName: String) {
    GetPlatformVersion("getPlatformVersion"),
    GetUsedDevices("getUsedDevices"),
    SetAppTimeLimit("setAppTimeLimit"),
    StartSearch("startSearch"),
    StopSearch("stopSearch"),
    StartConnect("startConnect"),
    StopConnect("stopConnect"),
    CheckState("checkState"),
    ClearDevices("clearDevices"),
    AddDevice("addDevice"),
    RemoveDevice("removeDevice"),
    StartSync("startSync"),
    StopSync("stopSync"),
    CheckBluetoothState("checkBluetoothState"),
    SyncHistoryData("syncHistoryData"),
    ShareFile("shareFile"),
    ShareData("shareData"),
    PushSetting("pushSetting"),
    MoveToBackground("moveToBackground"),
    WriteLog("writeLog")
    ;

    companion object {

        /**
         * Scans every constant in turn and compares the names case-sensitively. A null or unknown
         * name returns null, for example "StartSearch" instead of "startSearch".
         */
        fun parseMethodName(name: String?): NativeMethod? {
            for (method in values()) {
                if (method.methodName == name) {
                    return method
                }
            }
            return null
        }
    }
}
