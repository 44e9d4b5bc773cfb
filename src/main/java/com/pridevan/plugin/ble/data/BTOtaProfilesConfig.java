/*
 * Manager config holding three values fixed at construction: a full debug permission flag, a flag
 * that disables reconnecting, and a reconnect count. There are only getters, so changing any value
 * means building a new instance and passing it to setManagerConfig.
 */
package com.pridevan.plugin.ble.data;

public class BTOtaProfilesConfig extends IBManagerConfig {
    private boolean fullDebugPermission;
    private boolean disableReconnect;
    /**
     * No range check is made here, so zero or a negative count is stored as given.
     */
    private int reconnectCount;

    public BTOtaProfilesConfig(boolean fullDebugPermission, boolean disableReconnect, int reconnectCount) {
        this.fullDebugPermission = fullDebugPermission;
        this.disableReconnect = disableReconnect;
        this.reconnectCount = reconnectCount;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public boolean isDisableReconnect() {
        return disableReconnect;
    }

    public boolean isFullDebugPermission() {
        return fullDebugPermission;
    }

    @Override
    public String toString() {
        return "BTOtaProfilesConfig{" +
                ", fullDebugPermission=" + fullDebugPermission +
                ", disableReconnect=" + disableReconnect +
                ", reconnectCount=" + reconnectCount +
                '}';
    }
}
