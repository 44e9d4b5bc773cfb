package com.pridevan.plugin.ble.data;

/**
 * Connection state as the app sees it. Each status equals the value of the matching
 * link.gatt.ConnectState, so the two convert both ways by value.
 */
public enum BTConnectState {
    Unknown(0),
    Connecting(1),
    GattConnected(2),
    ConnectSuccess(3),
    ConnectFailure(4),
    Disconnect(5);

    private int status;

    BTConnectState(int status) {
        this.status = status;
    }

    /**
     * Any value not listed maps to Unknown, never null.
     */
    public static BTConnectState getConnectionStatus(int status) {
        for (BTConnectState state : values()) {
            if (state.getStatus() == status) {
                return state;
            }
        }
        return Unknown;
    }

    public int getStatus() {
        return status;
    }
}
