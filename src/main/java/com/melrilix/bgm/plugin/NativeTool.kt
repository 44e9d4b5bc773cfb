/*
 * Converts a setting request from Dart into a plugin BTDeviceSyncSetting. It chooses by the parsed
 * type and hands the payload to CGMSetting or GlucoseSetting.
 */
package com.melrilix.bgm.plugin

import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.melrilix.bgm.plugin.model.NativeSetting
import com.melrilix.bgm.plugin.model.NativeSettingType
import com.melrilix.bgm.plugin.setting.CGMSetting
import com.melrilix.bgm.plugin.setting.GlucoseSetting
import com.melrilix.bgm.utils.FileLogger

object NativeTool {

    fun toSetting(
        nativeSetting: NativeSetting,
        device: BTDeviceInfo
    ): BTDeviceSyncSetting? {
        // Any other parsed type is logged and yields null, so callers must handle a missing
        // setting. The device argument is not read here.
        return when (NativeSettingType.parseType(nativeSetting.type)) {
            NativeSettingType.CGMSetting -> CGMSetting.convert(nativeSetting.payload)
            NativeSettingType.GlucoseSetting -> GlucoseSetting.convert(nativeSetting.payload)
            else -> {
                FileLogger.writeLog("failed to create setting,undefined = ${nativeSetting.type}")
                null
            }
        }
    }
}
