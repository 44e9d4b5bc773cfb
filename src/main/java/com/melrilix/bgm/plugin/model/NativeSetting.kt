/*
 * Pairs a setting type name with a payload string; toJson returns both as a map.
 */
package com.melrilix.bgm.plugin.model

data class NativeSetting(var type: String, var payload: String) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "type" to type,
            "payload" to payload
        )
    }

}
