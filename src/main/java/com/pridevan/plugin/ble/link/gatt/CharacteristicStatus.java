package com.pridevan.plugin.ble.link.gatt;

/**
 * 枚举功能摘要：
 *   特征操作状态
 * The Enable/Disable codes also serve as push command codes, so all codes lie above 0xFF, clear of
 * one-byte device commands and opcodes.
 */
public enum CharacteristicStatus {
    Unknown(0),
    ReadCharacteristic(0x101),
    ReadDone(0x102),
    WriteCharacteristic(0x103),
    EnableCharacteristic(0x104),
    EnableDone(0x105),
    DisableCharacteristic(0x106),
    DisableDone(0x107),
    RequestMtu(0x108);

    private int code;

    private CharacteristicStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
