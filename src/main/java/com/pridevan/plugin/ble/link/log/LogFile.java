/*
 * Wraps a device log file that BleLogManager.getLogFile found to exist.
 */
package com.pridevan.plugin.ble.link.log;

import java.io.File;

/**
 * 设备的日志文件
 */
public class LogFile {
    private File file;

    public LogFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
