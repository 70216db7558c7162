/*
 * Logging helper that puts a fixed prefix on every tag; d and i print only after setDebug(true),
 * while e and always print regardless.
 */
package com.linecorp.common.android.growthy;

import android.util.Log;

class GLog {
    private static final String PREFIX = "Growthy.";
    /**
     * Off by default, so debug and info output stays suppressed until it is enabled.
     */
    private static boolean sDebug = false;

    static void setDebug(boolean debug) {
        sDebug = debug;
    }

    static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(PREFIX + tag, msg);
        }
    }

    static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(PREFIX + tag, msg);
        }
    }

    static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }

    // printed even when the debugging log is off
    static void always(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    static void always(String tag, String msg, Throwable tr) {
        Log.i(PREFIX + tag, msg, tr);
    }
}
