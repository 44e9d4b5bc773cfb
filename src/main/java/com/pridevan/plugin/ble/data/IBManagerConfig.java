package com.pridevan.plugin.ble.data;

/**
 * Base of the configs AHDevicePlugin.setManagerConfig accepts.
 */
public abstract class IBManagerConfig {
}
