package com.dev.downloader.utils;

import android.content.Context;

/**
 * 保存 application context，init 之后可用 getInstance(null) 获取
 */
public class ContextRef {

    private static volatile ContextRef instance;
    private final Context context;

    private ContextRef(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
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
