/*
 * Maps setting type strings onto enum constants, with Unknown as the fallback.
 */
package com.melrilix.bgm.plugin.model

enum class NativeSettingType(val type: String) {
    Unknown(""),
    UserSetting("userSetting"),
    MsgSetting("msgSetting"),
    TimeSetting("timeSetting"),
    CGMSetting("CGMSetting"),
    GlucoseSetting("GlucoseSetting");


    companion object {
        /**
         * Matching is exact and case-sensitive, so "cgmsetting" or a null argument yields Unknown.
         */
        fun parseType(type: String?): NativeSettingType {
            NativeSettingType.values().forEach {
                if (it.type == type) {
                    return it
                }
            }
            return Unknown
        }

    }
}
