/*
 * Base class for log plugins. It builds LogInfo entries at fixed levels and prints them through
 * printLogMessage, which writes to the debug log and, for entries with a category, to the device
 * log file.
 */
package com.pridevan.plugin.ble.link.log;

/**
 * 日志基类: 构造日志信息并输出到调试日志与设备日志文件
 */
public class BaseLogPlugin {
    /**
     * Levels as AojGattHandler names them: 1 error, 2 warning, 3 info, 4 debug, 5 trace.
     */
    protected static final int LEVEL_WARNING = 2;
    protected static final int LEVEL_INFO = 3;
    protected static final int LEVEL_DEBUG = 4;

    public BaseLogPlugin() {
    }

    /**
     * General maps to info (3), Supper to warning (2) and Advanced to debug (4).
     */
    protected LogInfo getGeneralLogInfo(String mac, String msg, LogCategory category, String remark, boolean flag) {
        return new LogInfo(mac, msg, category, remark, flag, LEVEL_INFO);
    }

    protected LogInfo getSupperLogInfo(String mac, String msg, LogCategory category, String remark, boolean flag) {
        return new LogInfo(mac, msg, category, remark, flag, LEVEL_WARNING);
    }

    protected LogInfo getAdvancedLogInfo(String mac, String msg, LogCategory category, String remark, boolean flag) {
        return new LogInfo(mac, msg, category, remark, flag, LEVEL_DEBUG);
    }

    /**
     * Without a category the message only goes to the debug log.
     */
    protected LogInfo getPrintLogInfo(String msg, int level) {
        return new LogInfo(null, msg, null, null, true, level);
    }

    protected void printLogMessage(LogInfo info) {
        if (info == null) {
            return;
        }
        // Always printed first, subject to DebugLogger being enabled. BleLogManager writes the
        // file only while debug is active and a directory is set.
        DebugLogger.log(this, info.getMessage(), info.getLevel());
        if (info.getCategory() != null) {
            BleLogManager.getInstance().addLog(info.getDeviceMac(), info.getCategory(), info.isFlag(), info.getMessage(), info.getRemark());
        }
    }
}
