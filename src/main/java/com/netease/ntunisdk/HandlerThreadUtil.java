/*
 * Hands out one shared HandlerThread, started on first use; the synchronized getter starts a new
 * one whenever the previous thread is no longer alive.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * 全局 worker 线程：lbs 的网络请求、地址转换都放到这里处理.
 */
class HandlerThreadUtil {
    private static final String THREAD_NAME = "unisdk-lbs-worker";
    private static HandlerThread sWorkerThread;

    static synchronized HandlerThread getWorkerThread() {
        if (null == sWorkerThread || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread(THREAD_NAME);
            sWorkerThread.start();
        }
        return sWorkerThread;
    }
}
