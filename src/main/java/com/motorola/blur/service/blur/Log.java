/*
 * Wraps android.util.Log with one process-wide threshold. setLogLevel parses a number or a level
 * name into sLevel, and isLoggable compares a requested level against it. The v, d and i methods
 * call through only when that check passes, while w and e call through every time. The threshold
 * and an application context are static volatile fields, so any thread may change them and the
 * next log call on any thread sees the new value.
 */
package com.motorola.blur.service.blur;

import android.content.Context;

/**
 * The service's logger over android.util.Log. Messages below the threshold set by
 * setLogLevel (the CHECKIN_LOG_LEVEL setting) are dropped; warnings and errors always pass.
 */
public final class Log {

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    private static final int DEFAULT_LEVEL = INFO;

    /**
     * Volatile so that a level set on one thread is seen by log calls on other threads without
     * locking; it starts at INFO until setLogLevel is called.
     */
    private static volatile int sLevel = DEFAULT_LEVEL;
    private static volatile Context sContext;

    private Log() {
    }

    public static void setContext(Context context) {
        // Stores the application context rather than the one passed in; null clears it.
        sContext = context != null ? context.getApplicationContext() : null;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Takes a level as a number (2 VERBOSE .. 7 ASSERT) or as a name (VERBOSE, DEBUG, INFO,
     * WARN, ERROR, ASSERT, also the one letter forms V, D, I, W, E, A). A null or unreadable
     * value restores the default (INFO).
     */
    public static void setLogLevel(String level) {
        sLevel = _parseLevel(level);
    }

    public static int getLogLevel() {
        return sLevel;
    }

    public static boolean isDebugLoggable(String tag) {
        return isLoggable(tag, DEBUG);
    }

    public static boolean isLoggable(String tag, int level) {
        // The tag is never consulted; only the number is compared. With the default INFO (4),
        // DEBUG (3) fails and WARN (5) passes.
        return level >= sLevel;
    }

    public static int v(String tag, String msg) {
        // Returns 0 when filtered, otherwise whatever android.util.Log returns; the same pattern
        // holds for the d and i overloads.
        return isLoggable(tag, VERBOSE) ? android.util.Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return isLoggable(tag, VERBOSE) ? android.util.Log.v(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return isLoggable(tag, DEBUG) ? android.util.Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return isLoggable(tag, DEBUG) ? android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return isLoggable(tag, INFO) ? android.util.Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return isLoggable(tag, INFO) ? android.util.Log.i(tag, msg, tr) : 0;
    }

    /**
     * No threshold check here or in e, so raising the level to ERROR or ASSERT still lets warnings
     * through.
     */
    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    private static int _parseLevel(String level) {
        if (level == null) {
            return DEFAULT_LEVEL;
        }
        // Upper-cased with Locale.US so matching does not depend on the device locale; " debug "
        // and "d" both become DEBUG.
        String l = level.trim().toUpperCase(java.util.Locale.US);
        try {
            int n = Integer.parseInt(l);
            // A number outside 2..7, such as "9" or "0", gives INFO here rather than going on to
            // the name checks.
            return n >= VERBOSE && n <= ASSERT ? n : DEFAULT_LEVEL;
        } catch (NumberFormatException e) {
            // a level name
        }
        if (l.equals("VERBOSE") || l.equals("V")) {
            return VERBOSE;
        } else if (l.equals("DEBUG") || l.equals("D")) {
            return DEBUG;
        } else if (l.equals("INFO") || l.equals("I")) {
            return INFO;
        } else if (l.equals("WARN") || l.equals("W")) {
            return WARN;
        } else if (l.equals("ERROR") || l.equals("E")) {
            return ERROR;
        } else if (l.equals("ASSERT") || l.equals("A")) {
            return ASSERT;
        }
        // An unrecognised name such as "TRACE" gives INFO.
        return DEFAULT_LEVEL;
    }
}
