/*
 * Empty pairing setting type with no fields or methods.
 */
package com.pridevan.plugin.ble.data;

public class BTDevicePairSetting {
}
