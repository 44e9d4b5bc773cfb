/*
 * Protocol a device uses: Unknown, AOJ or Standard, as IDeviceProtocol records it.
 */
package com.pridevan.plugin.ble.data;

public enum BTProtocolType {
    Unknown,
    AOJ,
    Standard
}
