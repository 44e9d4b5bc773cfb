/*
 * Error codes with fixed numbers, from Success at 0 up to ManagerStateError at 4.
 */
package com.pridevan.plugin.ble.data;

public enum BTErrorCode {
    Success(0),
    ParameterError(1),
    DeviceNotConnected(2),
    DeviceUnsupported(3),
    ManagerStateError(4);

    private int code;

    BTErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
