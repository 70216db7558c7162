/*
 * Runs tasks on one shared pool of four threads whose backlog is a PriorityBlockingQueue, so
 * waiting tasks start in PriorityTask order rather than submission order. TASK_POOL_MAP tracks
 * submitted, unfinished tasks: execute adds to it and Task.onDone removes from it. cancel walks
 * the map to cancel every task, then shuts the pool down; a later execute builds a new pool over
 * the same queue.
 */
package com.netease.ntunisdk.piclib.thread;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static final String TAG = "TaskExecutor";
    /**
     * Keys are task objects, so submitting the same object again while it is unfinished is
     * refused.
     */
    public static final Map<Task<?>, ExecutorService> TASK_POOL_MAP = new ConcurrentHashMap<>();

    /**
     * Elements must be Comparable, since the pool puts waiting Runnables straight into this queue.
     */
    private static final PriorityBlockingQueue<Runnable> priorityBlockingQueue = new PriorityBlockingQueue<>();
    private static ExecutorService priorityThreadPoolExecutor;
    private static final int PRIORITY_THREAD_COUNT = 4;

    public static ExecutorService getExecutorPool() {
        return getPriorityThreadPoolExecutor();
    }

    public static ExecutorService getPriorityThreadPoolExecutor() {
        if (priorityThreadPoolExecutor == null || priorityThreadPoolExecutor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                // Checked again under the class lock so two threads cannot both build a pool; a
                // shut-down pool is replaced as well.
                if (priorityThreadPoolExecutor == null || priorityThreadPoolExecutor.isShutdown()) {
                    // Core and maximum size are both four, so the pool never grows and the 30 ms
                    // keep-alive never shrinks it.
                    priorityThreadPoolExecutor = new ThreadPoolExecutor(PRIORITY_THREAD_COUNT, PRIORITY_THREAD_COUNT, 30, TimeUnit.MILLISECONDS,
                            priorityBlockingQueue);
                }
            }

        }
        return priorityThreadPoolExecutor;
    }

    public static synchronized void removePriorityBlockingQueue(Runnable task) {
        priorityBlockingQueue.remove(task);
    }

    public static synchronized void clearPriorityBlockingQueue() {
        priorityBlockingQueue.clear();
    }

    public static <T> void execute(Task<T> task) {
        if (TASK_POOL_MAP.get(task) != null) {
            UniSdkUtils.e(TAG, "Task can only be executed once.");
            return;
        }
        ExecutorService executor = getExecutorPool();
        TASK_POOL_MAP.put(task, executor);
        executor.execute(task);
    }

    public static void cancel() {
        Set<Task<?>> tasks = TASK_POOL_MAP.keySet();
        for (Task<?> task : tasks) {
            task.cancel();
        }
        if (priorityThreadPoolExecutor != null) {
            // shutdownNow interrupts busy workers, and the clear below drops anything still
            // queued.
            priorityThreadPoolExecutor.shutdownNow();
        }
        priorityBlockingQueue.clear();
    }

}
