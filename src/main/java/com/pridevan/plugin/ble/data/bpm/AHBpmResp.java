package com.pridevan.plugin.ble.data.bpm;

/**
 * A 2-byte reply read big-endian. 00 00 is the same acknowledgement the host sends for a
 * measurement result; any other code is Unknown.
 */
public enum AHBpmResp {
    Success(0x0000),
    Unknown(0xFFFF);

    private int value;

    AHBpmResp(int value) {
        this.value = value;
    }

    public static AHBpmResp getResp(int value) {
        for (AHBpmResp resp : values()) {
            if (resp.getValue() == value) {
                return resp;
            }
        }
        return Unknown;
    }

    public int getValue() {
        return value;
    }
}
