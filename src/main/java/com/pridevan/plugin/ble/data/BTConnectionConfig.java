package com.pridevan.plugin.ble.data;

/**
 * delayTime is how long, in ms, to wait before device sync restarts when Bluetooth comes back on.
 */
public class BTConnectionConfig extends IBManagerConfig {
    private long delayTime;

    public BTConnectionConfig(long delayTime) {
        this.delayTime = delayTime;
    }

    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public String toString() {
        return "BTConnectionConfig{" +
                ", delayTime=" + delayTime +
                '}';
    }
}
