package app.util;

import android.util.Log;

/**
 * Static wrapper over android.util.Log with one process-wide minimum level, and anything below it
 * is dropped. The default is WARN, so only warn, error and wtf print out of the box.
 */
public class Logger {


    /**
     * Default log level
     */
    private static int level = Log.WARN;

    /**
     * Log a verbose message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void verbose(final String tag, final String msg) {
        // Checking first keeps suppressed calls from reaching Log. The message string is still
        // built by the caller.
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    /**
     * Log a verbose message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void verbose(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * Log a debug message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void debug(final String tag, final String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log a debug message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void debug(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg, tr);
        }
    }


    /**
     * Log an info message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void info(final String tag, final String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    /**
     * Log an info message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void info(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg, tr);
        }
    }
    /**
     * Log a warning message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void warn(final String tag, final String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    /**
     * Log a warning message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void warn(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * Log an error message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void error(final String tag, final String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    /**
     * Log an error message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void error(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Log an fatal error message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     */
    public static void wtf(final String tag, final String msg) {
        // wtf is gated at the ERROR level, so it goes silent whenever error does.
        if (isLoggable(Log.ERROR)) {
            Log.wtf(tag, msg);
        }
    }

    /**
     * Log a fatal error message
     *
     * @param tag the tag/category for the message
     * @param msg the message
     * @param tr  {@link Throwable} to log
     */
    public static void wtf(final String tag, final String msg, final Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.wtf(tag, msg, tr);
        }
    }

    /**
     * Sets the minimum log level
     *
     * @param logLevel minimum log level
     */
    public static void setLevel(final int logLevel) {
        // Takes any int, so pass the Log constants. Log.ASSERT mutes every method here and
        // Log.VERBOSE lets everything through. The field is static, so the setting applies to
        // every caller in the process.
        level = logLevel;
    }

    /**
     * Check if the supplied level is to be logged
     *
     * @param checkLevel the level to check
     * @return true if the check level is to be logged
     */
    private static boolean isLoggable(final int checkLevel) {
        // Relies on Log's levels rising from VERBOSE through DEBUG, INFO, WARN and ERROR to
        // ASSERT.
        return level <= checkLevel;
    }

}
