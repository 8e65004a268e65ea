/*
 * Every call compares its level with the single static logLevel by enum order, so changing
 * logLevel affects all callers at once.
 */
package com.jalvilix.androidsdk.tracking.cva.analytics.core.client;

import android.util.Log;

/**
 * Log helper of the cloud video analytics client; a message is written only when its level is at
 * or above logLevel (off writes nothing).
 */
public class Logger {
    public enum LogLevel { verbose, debug, info, warn, error, off }

    /**
     * Defaults to warn, so verbose, debug and info messages are dropped until this is lowered.
     */
    public static LogLevel logLevel = LogLevel.warn;

    private static boolean enabled(LogLevel level) {
        // Depends on the declaration order of LogLevel. Since no method logs at off, setting off
        // silences everything.
        return level.ordinal() >= logLevel.ordinal();
    }

    public static void verbose(String tag, String msg) {
        if (enabled(LogLevel.verbose)) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled(LogLevel.debug)) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled(LogLevel.info)) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled(LogLevel.warn)) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled(LogLevel.error)) Log.e(tag, msg);
    }
}
