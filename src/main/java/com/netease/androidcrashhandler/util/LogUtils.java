/*
 * Thin static wrappers passing tag and message straight to Android's Log at info and warning
 * levels.
 */
package com.netease.androidcrashhandler.util;

import android.util.Log;

public class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
