/*
 * Two text encodings, UTF and HEX, each with a fixed integer code.
 */
package com.pridevan.plugin.ble.utils;

public enum EncodingType {
    UTF(1),

    HEX(2);


    private int code;

    EncodingType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

}
