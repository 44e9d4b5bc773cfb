/*
 * Holds a device's identity, versions, battery and type, and turns it into a map through toJson or
 * back into the library's BTDeviceInfo through toDevice.
 */
package com.melrilix.bgm.plugin.model

import com.pridevan.plugin.ble.data.BTDeviceInfo

data class NativeBleDevice(
    val name: String,
    val mac: String,
    val firmwareVersion: String,
    val hardwareVersion: String,
    val battery: Int,
    val model: String,
    val deviceUser: Int,
    val deviceType: String,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "name" to name,
            "mac" to mac,
            "firmwareVersion" to firmwareVersion,
            "hardwareVersion" to hardwareVersion,
            "battery" to battery,
            "model" to model,
            "deviceUser" to deviceUser,
            "deviceType" to deviceType,
        )
    }

    /**
     * Only name, MAC address and user number are copied, and versions, battery, model and type are
     * not set on the result.
     */
    fun toDevice(): BTDeviceInfo {
        return BTDeviceInfo().apply {
            setDeviceName(this@NativeBleDevice.name)
            setMacAddress(this@NativeBleDevice.mac)
            setDeviceUserNumber(this@NativeBleDevice.deviceUser)
        }
    }
}
