package com.pridevan.plugin.ble.data;

/**
 * Device kinds. The value of BloodGlucoseMeter is also the type byte of every CGM frame.
 */
public enum BTDeviceType {
    Unknown(0),
    Oximeter(1),
    Thermometer(2),
    DigitalThermometer(3),
    BloodPressureMeter(4),
    BloodGlucoseMeter(5);

    private int value;

    BTDeviceType(int value) {
        this.value = value;
    }

    /**
     * Any value not listed maps to Unknown, never null.
     */
    public static BTDeviceType getDeviceType(int value) {
        for (BTDeviceType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return Unknown;
    }

    public int getValue() {
        return value;
    }
}
