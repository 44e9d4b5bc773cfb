/*
 * Turns a JSON string into a GLS sync setting: Gson fills index, max, min and dataCmd, which
 * become the command and its parameters.
 */
package com.melrilix.bgm.plugin.setting

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.gls.GLSSetting
import com.pridevan.plugin.ble.data.gls.GLSSyncCmd
import com.google.gson.Gson

data class GlucoseSetting private constructor(
    var index: UInt,
    var max: UInt,
    var min: UInt,
    var dataCmd: UInt
) {
    companion object {
        fun convert(str: String): BTDeviceSyncSetting {
            val setting = Gson().fromJson(str, GlucoseSetting::class.java);
            // dataCmd picks the GLSSyncCmd; index, max and min are narrowed to Int and copied onto
            // the new GLSSetting.
            val cmd = GLSSyncCmd.getCmd(setting.dataCmd.toInt());
            return GLSSetting(cmd).apply {
                this.index = setting.index.toInt();
                this.max = setting.max.toInt();
                this.min = setting.min.toInt();
            };
        }
    }

}
