package com.netease.ntunisdk.core.logs;

import android.util.Log;

/**
 * Logs under a tag; detail logs (the step-by-step trace) go under their own tag at verbose level, so they can be
 * switched on by themselves (setprop log.tag.<detailTag> VERBOSE).
 */
public class Logger {

    private final String tag;
    private final String detailTag;

    public Logger(String tag, String detailTag) {
        this.tag = tag;
        this.detailTag = detailTag;
    }

    public void d(String info) {
        Log.d(tag, String.valueOf(info));
    }

    public void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void detail(String info) {
        if (Log.isLoggable(detailTag, Log.VERBOSE)) {
            Log.v(detailTag, String.valueOf(info));
        }
    }

    public void logStackTrace(Throwable t) {
        if (t != null) {
            Log.w(tag, Log.getStackTraceString(t));
        }
    }
}
