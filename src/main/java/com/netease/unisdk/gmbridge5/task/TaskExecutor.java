/*
 * Runs work on a shared background pool or on the main thread; executeTask needs init first, and
 * after shutdown only a new init makes the pool usable again.
 */
package com.netease.unisdk.gmbridge5.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台线程池 + 主线程执行
 */
public class TaskExecutor {
    private static ThreadPoolExecutor sExecutor;
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    public static synchronized void init(int corePoolSize, int maxPoolSize, long keepAliveSeconds) {
        if (sExecutor == null || sExecutor.isShutdown()) {
            // A live pool is kept as is. The queue is unbounded, so once corePoolSize threads are
            // busy, tasks wait in it and the pool never grows toward maxPoolSize.
            sExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
    }

    public static synchronized void executeTask(Runnable task) {
        sExecutor.execute(task);
    }

    /**
     * 已在主线程时直接执行，否则投递到主线程
     */
    public static void runTaskOnUiThread(Runnable task) {
        // On the main thread the task runs synchronously, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sUiHandler.post(task);
        }
    }

    public static synchronized void shutdown() {
        if (sExecutor != null) {
            sExecutor.shutdown();
        }
    }
}
