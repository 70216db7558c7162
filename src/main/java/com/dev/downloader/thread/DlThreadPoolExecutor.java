/*
 * Thread pool that binds each worker thread to little or big CPU cores before running a task,
 * according to the static boundToCpuMode. ThreadBoundRecord remembers the mode each thread was
 * bound with, so a thread is bound again only when the mode changes.
 */
package com.dev.downloader.thread;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * OkHttp 调度线程池：执行前按全局 mode 绑定大小核
 */
public class DlThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Read once per task execution; a change affects only tasks started afterwards.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    public DlThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        GlobalOptions.Mode mode = boundToCpuMode;
        // None never binds; a thread already recorded with the current mode skips the binding
        // call.
        if (GlobalOptions.Mode.None == mode || ThreadBoundRecord.get(t) == mode) {
            return;
        }
        try {
            boolean isBound;
            // Default makes no binding call but is still recorded, so the thread is not revisited
            // while the mode stays Default.
            if (GlobalOptions.Mode.Default == mode) {
                isBound = true;
            } else if (GlobalOptions.Mode.Low == mode) {
                isBound = CpuBound.bindToLowerCpu();
            } else {
                isBound = CpuBound.bindToHigherCpu();
            }
            // Only a successful bind is recorded, so a failed one is tried again on the thread's
            // next task.
            if (isBound) {
                ThreadBoundRecord.bound(t, mode);
            }
        } catch (Throwable throwable) {
            LogUtil.w("DlThreadPoolExecutor", "" + throwable);
        }
    }
}
