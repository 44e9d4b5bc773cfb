package com.pridevan.plugin.ble.data.bpm;

/**
 * The value is the sub-code of a 0xD9 reply: D9 01 is SwitchUser, D9 02 TimeSync and D9 03
 * VoiceControl. The other values only keep the constants distinct.
 */
public enum AHBpmConfig {
    SwitchUser(1),
    TimeSync(2),
    VoiceControl(3),
    StatusSync(4),
    StartMeasuring(5),
    StopMeasuring(6),
    CancelVoicePrompt(7),
    OnlineCheck(8),
    PowerOff(9),
    GetSn(10),
    SystemTime(11),
    Response(12);

    private int value;

    AHBpmConfig(int value) {
        this.value = value;
    }

    /**
     * A sub-code with no constant gives null.
     */
    public static AHBpmConfig getConfig(int value) {
        for (AHBpmConfig config : values()) {
            if (config.getValue() == value) {
                return config;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
