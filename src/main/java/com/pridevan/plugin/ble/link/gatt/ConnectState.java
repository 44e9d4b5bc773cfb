/*
 * Connection states with fixed integer codes; fromValue checks them in declaration order and maps
 * any code without a match, such as 4, to Unknown.
 */
package com.pridevan.plugin.ble.link.gatt;

/**
 * 枚举功能摘要：
 *   连接状态
 */
public enum ConnectState {
    Unknown(0),
    Connecting(1),
    ConnectGatt(2),
    ConnectSuccess(3),
    Disconnected(5);

    private int value;

    private ConnectState(int value) {
        this.value = value;
    }

    public static ConnectState fromValue(int value) {

        for (ConnectState connectState : ConnectState.values()) {
            if (connectState.getValue() == value) {
                return connectState;
            }
        }

        return Unknown;
    }

    public int getValue() {
        return value;
    }
}
