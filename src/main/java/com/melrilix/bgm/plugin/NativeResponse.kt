/*
 * Holds one device reply keyed by MAC and turns it into a string map.
 */
package com.melrilix.bgm.plugin

data class NativeResponse(
    val mac: String,
    val type: String,
    val data: String
) {
    fun toJson(): Map<String, Any> {
        return mapOf("mac" to mac, "type" to type, "data" to data)
    }
}
