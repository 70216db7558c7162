/*
 * Writes plugin logs under the single "NGPLUGIN" tag. detail() writes only after setDebug(true),
 * while the other methods always write.
 */
package com.netease.ntunisdk.ngplugin.common;

import android.util.Log;

public class PluginLogger {
    private static final String TAG = "NGPLUGIN";

    // 详细日志开关
    private static volatile boolean debug = false;

    public static void setDebug(boolean debug) {
        PluginLogger.debug = debug;
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        // The caller's tag goes into the message text, because every line shares the one Log tag.
        Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    // 仅在调试模式下输出
    public static void detail(String msg) {
        // The flag is volatile, so a change made on one thread is seen by logging on other
        // threads.
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void logStackTrace(Throwable e) {
        if (e != null) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }
}
