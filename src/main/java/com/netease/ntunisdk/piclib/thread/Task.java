/*
 * Runs doInBackground once on a pool thread and delivers the outcome on the UI thread, guarded by
 * an atomic state. run moves NEW to RUNNING, then RUNNING to COMPLETING or EXCEPTIONAL, before
 * posting onSuccess or onFailure followed by onDone. cancel moves NEW or RUNNING to CANCELLED and
 * posts onCancel and onDone instead.
 */
package com.netease.ntunisdk.piclib.thread;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task<T> implements Runnable {

    private static final String TAG = "Task";
    /**
     * The numeric order matters: cancel, isDone and isCanceled compare codes with > and >=.
     */
    private final int NEW = 0;
    private final int RUNNING = 1;
    private final int EXCEPTIONAL = 2;      // EXCEPTIONAL的状态code大于1
    private final int COMPLETING = 3;       // 完成当前运行，上报结果
    private final int CANCELLED = 4;        // 调用取消方法
    private final int INTERRUPTED = 5;      // cancel()调用线程中断

    private final AtomicInteger state = new AtomicInteger(NEW);
    /**
     * Set when run starts so cancel can interrupt doInBackground; stays null while the task is
     * queued.
     */
    private volatile Thread runner;

    @Override
    public void run() {
        // A task cancelled while still queued, or one that has already run, is no longer NEW and
        // is skipped.
        if (!state.compareAndSet(NEW, RUNNING)) {
            return;
        }
        runner = Thread.currentThread();
        try {
            T t = doInBackground();

            // 1.在上报之前，已经调用了cancel()
            // 2.state == CANCELLED, state.set(CANCELLED)， (COMPLETING, EXCEPTIONAL, INTERRUPTED)
            // state状态未变，结束run()
            if (!state.compareAndSet(RUNNING, COMPLETING)) {
                return;
            }
            UiThreadExecutor.getUiThreadExecutor().execute(() -> {
                onSuccess(t);
                onDone();
            });
        } catch (InterruptedException e) {
            // cancel interrupts the runner after setting CANCELLED, so the state moves to
            // INTERRUPTED here and nothing is posted; cancel already posted onCancel and onDone.
            UniSdkUtils.e(TAG, "run e: " + e.getMessage());
            state.compareAndSet(CANCELLED, INTERRUPTED);
        } catch (final Throwable e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "run throwable: " + e.getMessage());

            // 1.在上报异常之前已经调用了cancel()
            // 2.state == CANCELLED, state.set(CANCELLED)， （EXCEPTIONAL, INTERRUPTED)
            // state状态未变，结束run()
            if (!state.compareAndSet(RUNNING, EXCEPTIONAL)) {
                return;
            }
            UiThreadExecutor.getUiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    onFailure(e);
                    onDone();
                }
            });
        }
    }

    /**
     * Does nothing once the task has completed, failed or been cancelled. Otherwise it interrupts
     * a running doInBackground and, on the UI thread, drops the task from the pending queue so it
     * never starts.
     */
    public void cancel() {
        synchronized (state) {
            if (state.get() > RUNNING) {
                return;
            }
            state.set(CANCELLED);
        }
        if (runner != null) {
            runner.interrupt();
        }

        UiThreadExecutor.getUiThreadExecutor().execute(() -> {
            TaskExecutor.removePriorityBlockingQueue(Task.this);
            onCancel();
            onDone();
        });

    }

    public boolean isRunning() {
        return state.get() == RUNNING;
    }

    public boolean isCanceled() {
        return state.get() >= CANCELLED;
    }

    public boolean isDone() {
        return state.get() > RUNNING;
    }

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable t);

    public abstract void onCancel();

    /**
     * Overrides must call super so the finished task leaves TASK_POOL_MAP.
     */
    protected void onDone() {
        TaskExecutor.TASK_POOL_MAP.remove(this);
    }
}
