package com.pridevan.plugin.ble.link.log;

import android.content.Context;

import com.pridevan.plugin.ble.utils.LogPathUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备日志管理: 每台设备一个日志文件 "<MAC without colons>.log", 写在 setServerConfig 给出的目录中
 */
public final class BleLogManager {
    private static final String LOG_FILE_SUFFIX = ".log";

    private static BleLogManager instance;

    private Context context;
    private boolean debugActive;
    private String logDir;
    private String appVersion;
    private String defaultDeviceMac;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private BleLogManager() {
    }

    public static synchronized BleLogManager getInstance() {
        if (instance == null) {
            instance = new BleLogManager();
        }
        return instance;
    }

    public synchronized void init(Context context, boolean debugActive) {
        this.context = context;
        this.debugActive = debugActive;
    }

    /**
     * Log files are written only while debug is active and a log directory is set.
     */
    public synchronized void setDebugActive(boolean active) {
        this.debugActive = active;
    }

    /**
     * logPath is the directory for the log files; an unusable one falls back to dirName under the
     * storage root (LogPathUtils). version heads every new log file.
     */
    public synchronized void setServerConfig(String logPath, String dirName, String version) {
        this.logDir = LogPathUtils.resolveLogPath(logPath, dirName, context);
        this.appVersion = version;
    }

    /**
     * The device whose file takes the entries that carry no MAC.
     */
    public synchronized void setDefaultDeviceMac(String mac) {
        this.defaultDeviceMac = mac;
    }

    public synchronized void addLog(String mac, LogCategory category, boolean flag, String msg, String remark) {
        if (!debugActive) {
            return;
        }
        File file = resolveFile(mac);
        if (file == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(timeFormat.format(new Date())).append(" [").append(category).append(',').append(flag).append("] ");
        line.append(msg == null ? "" : msg);
        if (remark != null) {
            line.append(" {").append(remark).append('}');
        }
        line.append('\n');
        FileWriter writer = null;
        try {
            boolean isNew = !file.exists();
            writer = new FileWriter(file, true);
            if (isNew) {
                writer.write("#Version=" + appVersion + "; Device=" + file.getName() + "\n");
            }
            writer.write(line.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null when the device has no log file yet.
     */
    public synchronized LogFile getLogFile(String mac) {
        File file = resolveFile(mac);
        if (file == null || !file.isFile()) {
            return null;
        }
        return new LogFile(file);
    }

    private File resolveFile(String mac) {
        String key = (mac == null) ? defaultDeviceMac : mac;
        if (key == null || key.length() == 0 || logDir == null || logDir.length() == 0) {
            return null;
        }
        return new File(logDir, key.replace(":", "").toUpperCase() + LOG_FILE_SUFFIX);
    }
}
