/*
 * Only writes the throwable and its stack trace to the Android error log under this tag; nothing
 * is sent elsewhere.
 */
package com.netease.environment.core;

import android.util.Log;

public class ExceptionReporter {
    private static final String TAG = "ExceptionReporter";

    /**
     * 上报校验过程中的异常，where 标出出错的模式
     */
    public static void report(Throwable e, String where) {
        Log.e(TAG, "exception in " + where + " mode", e);
    }
}
