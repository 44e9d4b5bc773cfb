/*
 * Carries an error code and message, exposed as a two-entry map.
 */
package com.melrilix.bgm.plugin.model

data class NativeErrorMsg(
    val code: Int,
    val msg: String,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "code" to code,
            "msg" to msg,
        )
    }
}
