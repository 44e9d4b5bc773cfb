/*
 * A static wrapper over android.util.Log. The enabled switch gates all output, debugMode also
 * gates debug(), and every line goes out under one shared tag.
 */
package com.pridevan.plugin.ble.link.log;

import android.util.Log;

/**
 * 调试日志, 输出到 android.util.Log
 * level: 1 error, 2 warning, 3 info, 4 debug, other verbose
 */
public final class DebugLogger {
    private static final String DEFAULT_TAG = "BT-SDK";

    /**
     * Volatile, so a switch flipped on one thread is seen by loggers on others.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean debugMode = false;
    /**
     * Only openDebug changes the tag, and nothing resets it.
     */
    private static volatile String debugTag = DEFAULT_TAG;

    private DebugLogger() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Turns on debug output; a non-empty name becomes the log tag.
     */
    public static void openDebug(String debugName) {
        debugMode = true;
        if (debugName != null && debugName.length() > 0) {
            debugTag = debugName;
        }
    }

    public static void log(Object tag, String msg, int level) {
        if (!enabled) {
            return;
        }
        print(tag, msg, level);
    }

    /**
     * Printed only after openDebug.
     */
    public static void debug(Object tag, String msg, int level) {
        if (!enabled || !debugMode) {
            return;
        }
        print(tag, msg, level);
    }

    private static void print(Object tag, String msg, int level) {
        // A String tag is used as is; any other object gives its simple class name. Passing this
        // from GattEventProcessor prints "[GattEventProcessor] msg", and null prints "[] msg".
        String source = (tag == null) ? "" : (tag instanceof String ? (String) tag : tag.getClass().getSimpleName());
        String text = "[" + source + "] " + msg;
        switch (level) {
            case 1:
                Log.e(debugTag, text);
                break;
            case 2:
                Log.w(debugTag, text);
                break;
            case 3:
                Log.i(debugTag, text);
                break;
            case 4:
                Log.d(debugTag, text);
                break;
            // Levels outside 1–4, such as 0 or 5, print as verbose.
            default:
                Log.v(debugTag, text);
                break;
        }
    }
}
