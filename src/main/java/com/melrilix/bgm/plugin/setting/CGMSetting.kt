/*
 * Reads interval and dataCmd from a JSON string with Gson and builds a BLE sync setting from them.
 */
package com.melrilix.bgm.plugin.setting

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting
import com.pridevan.plugin.ble.data.gls.GLSSetting
import com.pridevan.plugin.ble.data.gls.GLSSyncCmd
import com.google.gson.Gson

data class CGMSetting private constructor(
    var interval: UInt,
    var dataCmd: UInt,
) {

    companion object {
        fun convert(str: String): BTDeviceSyncSetting {
            val setting = Gson().fromJson(str, CGMSetting::class.java);
            return GLSSetting(GLSSyncCmd.SyncAll);
        }
        /**
         * dataCmd is narrowed to Int and looked up with AHCGMCmd.getCmd; interval is narrowed to
         * Int and set on the resulting AHCGMSetting.
         */
        fun convert2(str: String): BTDeviceSyncSetting {
            val setting = Gson().fromJson(str, CGMSetting::class.java);
            val cmd = AHCGMCmd.getCmd(setting.dataCmd.toInt());
            return AHCGMSetting(cmd).apply {
                this.interval = setting.interval.toInt();
            }
        }

    }
}
