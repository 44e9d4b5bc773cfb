package com.pridevan.plugin.ble.link.gatt;

/**
 * 枚举功能摘要：
 *   连接模式
 * Pair and Upgrade pick their own handler maps; Normal uses the handlers of registerHandler.
 */
public enum ConnectMode {
    Normal,
    Pair,
    Upgrade
}
