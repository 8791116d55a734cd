/*
 * Sends every message to android.util.Log under one fixed tag, each level at Log's matching
 * priority, with log using debug's priority. All levels build their text through format.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log. Every level takes a message, or a format and its arguments for String.format.
 */
public class Logger {
    private static final String TAG = "MarkO";
    private static LogConfig config = new LogConfig();

    /**
     * The log's settings: the internal beta build installs its own, other builds keep this default.
     */
    public static class LogConfig {
    }

    public static void setConfig(LogConfig config) {
        Logger.config = config;
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void log(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is not parsed as a format, so debug("50%") logs 50% and a
        // null message logs "null". With arguments, debug("%d tasks", 3) logs "3 tasks", and a
        // mismatched format such as ("%d", "x") throws IllegalFormatException.
        return args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
