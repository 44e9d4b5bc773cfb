/*
 * Manager config type that carries no values of its own.
 */
package com.pridevan.plugin.ble.data;

public class BTScanIntervalConfig extends IBManagerConfig {
}
