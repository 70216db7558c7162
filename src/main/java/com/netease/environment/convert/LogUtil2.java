/*
 * Static wrappers that forward tag and message unchanged to Android's Log at debug, info and error
 * levels.
 */
package com.netease.environment.convert;

import android.util.Log;

public class LogUtil2 {
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
