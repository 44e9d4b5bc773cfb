package com.pridevan.plugin.ble.link.gatt;

/**
 * 类/接口功能摘要：
 *   工作线程回调（GattConnection 交给 GattHandler.init）
 */
public interface GattWorkerCallback {
}
