/*
 * Holds a device MAC, success flag and message; toJson flattens them into a map.
 */
package com.melrilix.bgm.plugin.model

data class NativeSetResponse(var mac: String, var state: Boolean, var msg: String) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "mac" to mac,
            "state" to state,
            "msg" to msg
        )
    }
}
