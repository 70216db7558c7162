/*
 * Buffers finished ItemTasks and reports them as one merged callback through
 * CallbackAdapter.cbFinish. A flush happens when the buffered count reaches callbackFinishCount or
 * callbackFinishInterval ms have passed since the last flush; a value of 0 or below disables that
 * trigger. In append mode, when neither trigger fires, a single timed flush is handed to the
 * Worker, and timeRun stops more from being queued until the next flush. The adapter also calls
 * conclude directly before any job-level state.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * 多任务回调合并类
 */
public class FinishedTaskMerger {

    private final List<ItemTask> list = new LinkedList<>();
    private final CallbackAdapter adapter;
    private final boolean appendMode;
    private long pre = 0;
    private boolean timeRun = false;

    public FinishedTaskMerger(CallbackAdapter callbackAdapter) {
        this.adapter = callbackAdapter;
        appendMode = callbackAdapter.task.base.appendmode;
    }

    public void append(ItemTask task) {
        if (0 == pre) {
            pre = System.currentTimeMillis();
        }
        synchronized (this) {
            list.add(task);
        }
        int cnt = list.size();
        long cur = System.currentTimeMillis();
        // E.g. with a count of 5 and an interval of 2000 ms, the fifth item flushes, as does any
        // item arriving 2 s after the last flush.
        if (0 < adapter.callbackFinishCount && cnt >= adapter.callbackFinishCount || 0 < adapter.callbackFinishInterval && cur - pre >= adapter.callbackFinishInterval) {
            //超过回调间隔或超过binding个数
            conclude();
        } else if (!timeRun && appendMode) {
            timeRun = true;
            Worker.getWorkerInstance().onConclude(this);
        }
    }

    public long getCallbackFinishInterval() {
        return adapter.callbackFinishInterval;
    }

    /**
     * 进行合并回调【每次回调清空list】
     */
    public void conclude() {
        // Resets the timer even when nothing is buffered, so the interval counts from the latest
        // flush attempt.
        timeRun = false;
        pre = System.currentTimeMillis();//刷新
        synchronized (this) {//防止余下才添加且空
            if (list.size() > 0) {
                long bytes = adapter.getCallbackBytes();
                JSONArray array = new JSONArray();
                short finalCode = ErrorState.Success.code;
                int failed = 0;
                boolean allSuc = true;
                for (ItemTask task : list) {
                    if (ErrorState.Success != task.finishState) {
                        ++failed;
                        allSuc = false;
                        // The merged code is that of the last failing item in the list, e.g. three
                        // items with only the second failing give failed 1, allSuc false and the
                        // second item's code.
                        finalCode = task.finishState.code;
                    }
                    array.put(adapter.newTaskJson(task));
                }
                adapter.cbFinish(array, finalCode, bytes, allSuc, array.length(), failed);
                list.clear();
            }
        }
    }
}
