/*
 * Thin wrapper over android.util.Log in which w and e always reach Logcat and d depends on the
 * static flag below.
 */
package com.netease.unisdk.gmbridge5.log;

import android.util.Log;

/**
 * gmbridge 日志：d 只在 isDebug 时输出，msg 带参数时按 String.format 格式化
 */
public class NgLog {
    public static boolean isDebug = false;

    public static void d(String tag, String msg, Object... args) {
        if (isDebug) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        // With no args the message passes through untouched, so a literal % in it never reaches
        // String.format; a null msg logs as "null".
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
