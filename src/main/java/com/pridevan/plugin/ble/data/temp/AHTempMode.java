/*
 * Maps the thermometer's numeric mode codes 0 to 3 to named modes.
 */
package com.pridevan.plugin.ble.data.temp;

public enum AHTempMode {
    Unknown(0),
    Body(1),
    Surface(2),
    Room(3);

    private int value;

    AHTempMode(int value) {
        this.value = value;
    }

    /**
     * Any value not listed maps to Unknown, never null.
     */
    public static AHTempMode getMode(int value) {
        // This scans the four constants in order: 2 returns Surface, 0 matches Unknown itself, and
        // 7 falls through to Unknown.
        for (AHTempMode mode : values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return Unknown;
    }

    public int getValue() {
        return value;
    }
}
