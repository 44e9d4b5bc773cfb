/*
 * Manager config holding a single enable flag, fixed in the constructor, with no setter.
 */
package com.pridevan.plugin.ble.data;

public class BTLoggerConfig extends IBManagerConfig {
    private boolean enable;

    public BTLoggerConfig(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "BTLoggerConfig{" +
                ", enable=" + enable +
                '}';
    }
}
