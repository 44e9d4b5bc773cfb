/*
 * Broadcast kind of a device, with ALL and UNKNOWN as its values.
 */
package com.pridevan.plugin.ble.data;

public enum BTBroadcastType {
    ALL,
    UNKNOWN
}
