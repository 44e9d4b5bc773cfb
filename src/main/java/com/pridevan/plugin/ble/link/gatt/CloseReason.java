package com.pridevan.plugin.ble.link.gatt;

/**
 * 枚举功能摘要：
 *   连接关闭原因
 * Close also closes the gatt (GattConnection.cancelGattConnection).
 */
public enum CloseReason {
    Unknown,
    Abnormal,
    Request,
    Close
}
