/*
 * Keeps a bounded history of main-thread dispatches by installing a Printer on the main Looper. A
 * Dispatching line opens a HandleMessage, and the next Finished line closes it with its cost and
 * queues it. No history is collected until start is called. getAnrMeessage also queues the
 * dispatch still open at that moment.
 */
package com.netease.androidcrashhandler.anr.messageQueue;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

import com.netease.androidcrashhandler.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过主线程 Looper 的日志记录最近处理过的 message，anr 时连同正在处理的那条一起取出
 */
public class LooperMessageLoggingManager {
    private static final int MAX_HANDLE_MESSAGE = 100;
    /**
     * Public and static, so readers drain it directly. It holds 100 entries, and record evicts the
     * oldest to make room.
     */
    public static BlockingQueue<HandleMessage> mHandleQueue = new LinkedBlockingQueue<HandleMessage>(MAX_HANDLE_MESSAGE);
    private static LooperMessageLoggingManager sManager;
    // 正在处理的 message
    private volatile HandleMessage mCurrentMessage = null;

    private LooperMessageLoggingManager() {
    }

    public static synchronized LooperMessageLoggingManager getInstance() {
        if (sManager == null) {
            sManager = new LooperMessageLoggingManager();
        }
        return sManager;
    }

    public void start() {
        LogUtils.i("trace", "LooperMessageLoggingManager [start] start");
        // setMessageLogging replaces any Printer already set on the main Looper.
        Looper.getMainLooper().setMessageLogging(new Printer() {
            @Override
            public void println(String x) {
                if (x.startsWith(">>>>> Dispatching")) {
                    mCurrentMessage = new HandleMessage(x, SystemClock.uptimeMillis());
                } else if (x.startsWith("<<<<< Finished") && mCurrentMessage != null) {
                    mCurrentMessage.finish(SystemClock.uptimeMillis());
                    record(mCurrentMessage);
                    mCurrentMessage = null;
                }
            }
        });
    }

    /**
     * anr 时调用：把还没处理完的那条 message 也放进队列
     */
    public void getAnrMeessage() {
        // Read into a local once, because the printer can replace the volatile field at any
        // moment. The queued entry has a cost of -1 and stays current, so a later Finished line
        // gives that same instance its cost.
        HandleMessage current = mCurrentMessage;
        if (current != null) {
            LogUtils.i("trace", "LooperMessageLoggingManager [getAnrMeessage] 正在处理的message未结束");
            record(current);
        }
    }

    private static void record(HandleMessage message) {
        // When the queue is full, offer fails and poll drops the head, which is the oldest entry:
        // with 100 queued, the 101st evicts the first.
        while (!mHandleQueue.offer(message)) {
            mHandleQueue.poll();
        }
    }
}
