/*
 * Routes download and report events onto Android message queues. Callers on any thread invoke
 * methods like onProgress or retry, which wrap the object in a Message with a private code;
 * handleMessage then maps that code back to a call on the ItemTask, FinishedTaskMerger or
 * ReportInfo on the looper's thread. Three lazily created singletons exist: a worker and a logger,
 * each on its own HandlerThread, and one on the main looper; getClientInstance returns the worker.
 * Before each message the handler tries to pin its thread to CPUs according to the static mode set
 * by changeMode. After the message is handled, each registered Callback receives the same message.
 */
package com.dev.downloader.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.adapter.FinishedTaskMerger;
import com.dev.downloader.io.AbstractResponseIo;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.util.HashSet;
import java.util.Set;

public class Worker extends Handler {

    private static final String TAG = Worker.class.getSimpleName();

    /**
     * These fields are volatile so that the double-checked locking in the getters publishes a
     * fully constructed Worker to other threads.
     */
    private static volatile Worker worker;
    private static volatile Worker logger;
    private static volatile Worker main;
    /**
     * This is null for the main-looper instance, so destroy leaves the main thread alone.
     */
    private final HandlerThread handlerThread;

    /**
     * This field is shared by all instances and read on every message in toBound; changeMode
     * writes it together with the matching fields in two other classes.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;
    /**
     * Holds the mode this instance's thread is currently bound to. It is updated only after a bind
     * succeeds, so a failed bind is tried again on the next message.
     */
    private GlobalOptions.Mode mode;

    /**
     * Created lazily by registerCallback and iterated on the looper thread in handleMessage.
     */
    private Set<Callback> callbackSet;

    public static Worker getWorkerInstance() {
        if (null == worker) {
            synchronized (Worker.class) {
                if (null == worker) {
                    HandlerThread workerThread = new HandlerThread(TAG);
                    // The thread is started before getLooper, which returns null for a thread that
                    // has not started instead of waiting for its looper.
                    workerThread.start();
                    worker = new Worker(workerThread, workerThread.getLooper());
                }
            }
        }
        return worker;
    }

    public static Worker getClientInstance() {
        return getWorkerInstance();
    }

    public static Worker getLoggerInstance() {
        if (null == logger) {
            synchronized (Worker.class) {
                if (null == logger) {
                    HandlerThread loggerThread = new HandlerThread(TAG + "_logger");
                    loggerThread.start();
                    logger = new Worker(loggerThread, loggerThread.getLooper());
                }
            }
        }
        return logger;
    }

    public static Worker getMainInstance() {
        if (null == main) {
            synchronized (Worker.class) {
                if (null == main) {
                    // No HandlerThread is owned here, so messages sent to this instance run on the
                    // main thread.
                    main = new Worker(null, Looper.getMainLooper());
                }
            }
        }
        return main;
    }

    /**
     * @see #destroyAll
     */
    public static void registerCallback(Worker worker, Callback callback) {
        // A null callback still creates the set, and a callback added twice is stored once because
        // the collection is a set.
        if (null == worker.callbackSet) {
            worker.callbackSet = new HashSet<Callback>();
        }
        if (null != callback) {
            worker.callbackSet.add(callback);
        }
    }

    private Worker(HandlerThread handlerThread, Looper looper) {
        super(looper);
        this.handlerThread = handlerThread;
    }

    public static void changeMode(GlobalOptions.Mode mode) {
        // Only the static fields change here; each Worker applies the new mode lazily through
        // toBound on its next handled message.
        boundToCpuMode = mode;
        DlThreadPoolExecutor.boundToCpuMode = mode;
        AbstractResponseIo.boundToCpuMode = mode;
    }

    private static void destroyAll() {
        Set<Callback> tmp = worker.callbackSet;
        worker.destroy();
        worker = null;
        getWorkerInstance();
        worker.callbackSet = tmp;
    }

    private void destroy() {
        if (null != handlerThread) {
            // quitSafely lets messages that are already due run before the looper stops; older API
            // levels only have quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * handleMessage casts msg.obj according to the code, so every sender must pair each code with
     * the matching object type.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_CONCLUDE = 4;
    private static final int MSG_RETRY = -100;
    private static final int MSG_MODE_RETRY = -101;
    private static final int MSG_MODE_FORCE_RETRY = -102;
    private static final int MSG_NETWORK_LOST = -106;
    private static final int MSG_SPACE_NOT_ENOUGH = -107;
    private static final int MSG_REPORT_START = -301;
    private static final int MSG_REPORT_END = -302;
    private static final int MSG_REPORT_ING = -303;
    private static final int MSG_REPORT_MIN_ING = -304;

    public void onProgress(ItemTask task) {
        Message.obtain(this, MSG_PROGRESS, task).sendToTarget();
    }

    public void onFinish(ItemTask task) {
        Message.obtain(this, MSG_FINISH, task).sendToTarget();
    }

    /**
     * Runs the finish callback directly on the calling thread instead of posting it.
     */
    public void onSyncFinish(ItemTask task) {
        // Because the queue is bypassed, toBound is not applied and registered callbacks never see
        // this finish.
        task.onFinish();
    }

    public void onError(ItemTask task) {
        Message.obtain(this, MSG_ERROR, task).sendToTarget();
    }

    public void onConclude(FinishedTaskMerger finishedTaskMerger) {
        // The merger supplies the delay in milliseconds; for example, an interval of 500 means
        // conclude runs no sooner than 500 ms later.
        sendMessageDelayed(Message.obtain(this, MSG_CONCLUDE, finishedTaskMerger), finishedTaskMerger.getCallbackFinishInterval());
    }

    public void retry(ItemTask task) {
        // Waits a fixed 2-second back-off before restart, and repeated calls for the same task
        // each queue their own restart.
        sendMessageDelayed(Message.obtain(this, MSG_RETRY, task), 2000L);
    }

    public void modeRetry(ItemTask task, boolean immediately) {
        // The code chosen here becomes the boolean passed to modeRestart, which is true only for
        // the force code.
        sendMessage(Message.obtain(this, immediately ? MSG_MODE_FORCE_RETRY : MSG_MODE_RETRY, task));
    }

    public void onNetworkLost(ItemTask task) {
        Message.obtain(this, MSG_NETWORK_LOST, task).sendToTarget();
    }

    public void onSpaceNotEnough(ItemTask task) {
        Message.obtain(this, MSG_SPACE_NOT_ENOUGH, task).sendToTarget();
    }

    public void reportOnStart(ReportInfo reportInfo) {
        Message.obtain(this, MSG_REPORT_START, reportInfo).sendToTarget();
    }

    public void reportOnEnd(ReportInfo reportInfo) {
        // Cancels queued saves, including a 30-second delayed one, so no save for this report runs
        // after the end report is posted.
        removeMessages(MSG_REPORT_ING);
        removeMessages(MSG_REPORT_MIN_ING);
        Message.obtain(this, MSG_REPORT_END, reportInfo).sendToTarget();
    }

    public void saveIngReportDelay(ReportInfo reportInfo) {
        // Acts as a debounce: removeMessages drops every pending save whatever its ReportInfo, so
        // a burst of calls yields one save 30 seconds after the last call.
        removeMessages(MSG_REPORT_ING);
        sendMessageDelayed(Message.obtain(this, MSG_REPORT_ING, reportInfo), 30000L);
    }

    public void saveIngReport(ReportInfo reportInfo) {
        // Cancels any delayed save and queues one that runs as soon as the looper reaches it.
        removeMessages(MSG_REPORT_ING);
        Message.obtain(this, MSG_REPORT_ING, reportInfo).sendToTarget();
    }

    public void reportOnIng(ReportInfo reportInfo) {
        // Keeps at most one pending minimal in-progress report in the queue.
        removeMessages(MSG_REPORT_MIN_ING);
        Message.obtain(this, MSG_REPORT_MIN_ING, reportInfo).sendToTarget();
    }

    private void toBound() {
        // Returns early when the thread is already bound to the requested mode or when binding is
        // disabled.
        if (mode == boundToCpuMode || GlobalOptions.Mode.None == boundToCpuMode) {
            return;
        }
        try {
            boolean isOk = false;
            // Default counts as success without a native call. Low binds to lower CPUs, and every
            // other mode binds to higher ones. For example, a failed bindToHigherCpu leaves mode
            // unchanged, so the next message tries again.
            if (GlobalOptions.Mode.Default == boundToCpuMode) {
                isOk = true;
                LogUtil.i(getClass().getSimpleName(), "Default, do nothing");
            } else if (GlobalOptions.Mode.Low == boundToCpuMode) {
                isOk = CpuBound.bindToLowerCpu();
                LogUtil.i(getClass().getSimpleName(), "bindToLowerCpu=" + isOk);
            } else {
                isOk = CpuBound.bindToHigherCpu();
                LogUtil.i(getClass().getSimpleName(), "bindToHigherCpu=" + isOk);
            }
            if (isOk) {
                mode = boundToCpuMode;
                ThreadBoundRecord.bound(boundToCpuMode);
            }
        } catch (Throwable e) {
            // Any Throwable from the binder is logged and ignored so that message handling
            // continues.
            LogUtil.w(getClass().getSimpleName(), "" + e);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // This runs on the looper thread, so the bind applies to the thread that handles the
        // messages.
        toBound();
        switch (msg.what) {
            case MSG_PROGRESS:
                ((ItemTask) msg.obj).onProgress();
                break;
            case MSG_FINISH:
                ((ItemTask) msg.obj).onFinish();
                break;
            case MSG_ERROR:
                ((ItemTask) msg.obj).onError();
                break;
            case MSG_CONCLUDE:
                ((FinishedTaskMerger) msg.obj).conclude();
                break;
            case MSG_RETRY:
                ((ItemTask) msg.obj).restart();
                break;
            case MSG_MODE_RETRY:
            case MSG_MODE_FORCE_RETRY:
                ((ItemTask) msg.obj).modeRestart(MSG_MODE_FORCE_RETRY == msg.what);
                break;
            case MSG_NETWORK_LOST:
                ((ItemTask) msg.obj).onNetworkLost();
                break;
            case MSG_SPACE_NOT_ENOUGH:
                ((ItemTask) msg.obj).onSpaceNotEnough();
                break;
            case MSG_REPORT_START:
                ReportInfo reportInfo = (ReportInfo) msg.obj;
                new ReportTask(reportInfo).postOnStart();
                break;
            case MSG_REPORT_ING:
                ((ReportInfo) msg.obj).saveSelf();
                break;
            // Also removes saves queued after this end message was posted, since it runs later
            // than the removals in reportOnEnd.
            case MSG_REPORT_END:
                removeMessages(MSG_REPORT_ING);
                removeMessages(MSG_REPORT_MIN_ING);
                ReportInfo reportInfo1 = (ReportInfo) msg.obj;
                new ReportTask(reportInfo1).postOnEnd();
                break;
            case MSG_REPORT_MIN_ING:
                // A fresh minimal report supersedes any pending save.
                removeMessages(MSG_REPORT_ING);
                ReportInfo reportInfo2 = (ReportInfo) msg.obj;
                new ReportTask(reportInfo2).postOnIng();
                break;
            // Unknown codes, such as empty messages sent by other classes, do nothing here but
            // still reach the callbacks below.
            default:
                break;
        }

        // 事件分发.
        if (null != callbackSet) {
            // Every message, handled above or not, is passed to each non-null callback with its
            // original what and obj.
            for (Callback callback : callbackSet) {
                if (null != callback) {
                    callback.handleMessage(msg);
                }
            }
        }
    }
}
