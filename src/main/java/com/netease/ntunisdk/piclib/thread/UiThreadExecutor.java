/*
 * Executor that posts each task to the main looper's queue, so callbacks run on the UI thread in
 * posting order; one shared instance serves all callers.
 */
package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 在主线程执行任务结果的回调
 */
public class UiThreadExecutor implements Executor {
    private static final UiThreadExecutor uiThreadExecutor = new UiThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UiThreadExecutor getUiThreadExecutor() {
        return uiThreadExecutor;
    }

    @Override
    public void execute(Runnable command) {
        // post always queues the task, even when called on the main thread.
        handler.post(command);
    }
}
