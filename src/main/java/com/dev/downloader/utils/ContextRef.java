/*
 * Holds the first non-null context passed to getInstance; later contexts are ignored, and a null
 * argument before any init returns null.
 */
package com.dev.downloader.utils;

import android.content.Context;

/**
 * 保存 init 时传入的 context（保活 DaemonUtil 需要 activity 来申请通知权限），init 之后可用 getInstance(null) 获取
 */
public class ContextRef {

    /**
     * volatile lets the double-checked creation publish the instance to other threads.
     */
    private static volatile ContextRef instance;
    private final Context context;

    private ContextRef(Context context) {
        this.context = context;
    }

    public static ContextRef getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (ContextRef.class) {
                if (instance == null) {
                    instance = new ContextRef(context);
                }
            }
        }
        return instance;
    }

    public Context get() {
        return context;
    }
}
