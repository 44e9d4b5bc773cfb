/*
 * An immutable log entry built by BaseLogPlugin and read by printLogMessage. The level selects the
 * android Log method, while a non-null category sends the entry, with its MAC, flag and remark, to
 * the device log file.
 */
package com.pridevan.plugin.ble.link.log;

/**
 * 一条日志: 设备、内容、类别、备注、标记与输出级别
 */
public class LogInfo {
    /**
     * A null MAC sends the entry to the default device's file in BleLogManager.
     */
    private String deviceMac;
    private String message;
    private LogCategory category;
    private String remark;
    private boolean flag;
    private int level;

    public LogInfo(String deviceMac, String message, LogCategory category, String remark, boolean flag, int level) {
        this.deviceMac = deviceMac;
        this.message = message;
        this.category = category;
        this.remark = remark;
        this.flag = flag;
        this.level = level;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getMessage() {
        return message;
    }

    public LogCategory getCategory() {
        return category;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getLevel() {
        return level;
    }
}
