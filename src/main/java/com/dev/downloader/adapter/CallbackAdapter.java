/*
 * Turns download-engine events for one GroupTask into JSON objects handed to a
 * DownloadJobCallback, and drives a notification progress plugin alongside. Progress events are
 * throttled by time and carry overall progress, size, bytes, speed and elapsed time. Finish and
 * error events for single items are sent one by one, or buffered in a FinishedTaskMerger when
 * group callbacks are enabled and the item is not in RAM mode. Job-level states go through the
 * same cbFinish entry with a null item, which first flushes any buffered item results so they
 * arrive before the job state.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Untitles;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackAdapter implements StateCallback {

    private static final String TAG = CallbackAdapter.class.getSimpleName();

    public DownloadJobCallback callback;
    public GroupTask task;

    private static final long DEFAULT_PROGRESS_INTERVAL = 500;
    private static final long DEFAULT_NL_INTERVAL = 5000;

    private final long progressInterval;
    /**
     * Time of the last emitted progress event, or 0 until onProgress first runs; the first call
     * only starts the clock.
     */
    private long prePgTime = 0;
    /**
     * Elapsed job time in ms, kept from ever decreasing so speed and cost never go backwards.
     */
    private long tms = 0;
    private double preProgress = 0;//防止进度回退
    private boolean didRetryCallback = false;//一次job仅一次回调
    private boolean didSneCallback = false;//一次job只会回调一次 不重置
    /**
     * Static, so this network-lost throttle is shared by every adapter instance, not kept per job.
     */
    private static long preNlTime = 0;
    /**
     * One object reused for every progress event; each emit overwrites its keys, so the callback
     * receives the same instance each time.
     */
    private final JSONObject pgObject;
    private long calculatedSize = 0;//累计的文件大小(累计文件可更新)
    private boolean shouldCalculatedSize = true;//是否需要计算"累计的文件大小"
    private final boolean callbackFinishFilter;//回调finishfilter
    public final int callbackFinishInterval;//回调多文件合并最短时长
    public final int callbackFinishCount;//回调多文件合并最短数量
    private final boolean useGroupCallback;

    private FinishedTaskMerger finishedTaskMerger;
    private final NotificationProgress npPlugin;
    private final boolean pluginReady;

    public CallbackAdapter(GroupTask task, DownloadJobCallback callback) {
        this.callback = callback;
        this.task = task;
        pgObject = new JSONObject();
        // The interval is never below 500 ms, e.g. a configured 200 becomes 500 and is written
        // back to the config. Values of 0 or below are not written back, so a negative value still
        // turns progress off in onProgress.
        progressInterval = Math.max(task.base.callbackInterval, DEFAULT_PROGRESS_INTERVAL);
        if (0 < task.base.callbackInterval && progressInterval != task.base.callbackInterval) {
            task.base.callbackInterval = (int) progressInterval;
        }
        callbackFinishFilter = task.base.callbackFinishFilter;
        callbackFinishInterval = task.base.callbackFinishInterval;
        callbackFinishCount = task.base.callbackFinishCount;
        useGroupCallback = task.base.useGroupCallback();
        if (useGroupCallback) {
            finishedTaskMerger = new FinishedTaskMerger(this);
        }
        npPlugin = new NotificationProgress(task.orbitId.value(), progressInterval);
        pluginReady = npPlugin.ready();
    }

    @Override
    public void onProgress() {
        // A negative configured interval disables progress callbacks entirely.
        if (0 > task.base.callbackInterval) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (0 == prePgTime) {
            prePgTime = now;
        }
        // With a 500 ms interval and a first call at t=1000, a call at 1400 is dropped and a call
        // at 1501 emits.
        if (now - prePgTime > progressInterval) {
            cbProgress();
            prePgTime = now;
        }
    }

    @Override
    public void onFinish(ItemTask task) {
        // Gives a pending throttled progress event a chance to fire before the finish result, then
        // the group task is told the item is done.
        onProgress();
        cbFinish(task, ErrorState.Success);
        this.task.taskDone(ErrorState.Success);
    }

    @Override
    public void onError(ItemTask task, ErrorState e) {
        onProgress();
        cbFinish(task, e);
        this.task.taskDone(e);
    }

    @Override
    public void onJobStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobStart);
        }
    }

    @Override
    public void onLocalCheck() {
        if (null != callback) {
            cbFinish(null, ErrorState.LocalCheck);
        }
    }

    @Override
    public void onRequestStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobRequestStart);
        }
    }

    @Override
    public void onNetworkLost() {
        if (null != callback) {
            long nlTime = System.currentTimeMillis();
            // At most one network-lost callback per 5 s, but the report flag below is set on every
            // call, even without a callback.
            if (nlTime - preNlTime > DEFAULT_NL_INTERVAL) {
                cbFinish(null, ErrorState.NetworkLost);
                preNlTime = nlTime;
            }
        }
        task.reportInfo.network_lost = 1;
    }

    @Override
    public void onSpaceNotEnough() {
        if (null != callback && !didSneCallback) {
            cbFinish(null, ErrorState.SpaceNotEnoughForJob);
            didSneCallback = true;
        }
    }

    @Override
    public void onDownloadRetry(short code) {
        // Sent at most once per adapter; the code argument is not used.
        if (null != callback && !didRetryCallback) {
            cbFinish(null, ErrorState.DownloadRetry);
            didRetryCallback = true;
        }
    }

    /**
     * 获得总体累计的下载字节-乐观策略
     */
    public long getCallbackBytes() {
        long sum = 0;
        // Inside the loop the name task is the ItemTask; the task.callbackBytes in the return
        // refers to the GroupTask field.
        Collection<ItemTask> tmpList = task.base.appendmode ? task.appendedItemTasks : task.itemTasks;
        for (ItemTask task : tmpList) {
            if (0 == task.bytesTotal) {
                continue;
            }
            if (task.checkSuc) {
                sum += task.bytesRead;
            } else {
                // Items not yet checked count at 95%, e.g. 1000 bytes read reports 950; items with
                // a total of 0 are skipped.
                sum += task.bytesRead * 95 / 100;
            }
        }
        return sum + task.callbackBytes;
    }

    public long getNormalizedBytes() {
        long sum = 0;
        Collection<ItemTask> tmpList = task.base.appendmode ? task.appendedItemTasks : task.itemTasks;
        for (ItemTask task : tmpList) {
            // Only items whose state is 0 contribute their bytesRead to this sum.
            if (0 == task.state) {
                sum += task.bytesRead;
            }
        }
        return sum + task.normalizedBytes;
    }

    /**
     * <p/>
     * 计算文件大小及进度
     * <p/>
     * 1）如果task是append的，则以appendtask的size累加而来
     * 2）拆分任务里有一个返回没有大小，则实时累加
     * 3）拆分任务都知道文件大小，则不累加
     */
    private void toCalculateSize() {
        if (task.base.appendmode) {
            calculatedSize = task.appendedSized;
        } else if (0 == calculatedSize || shouldCalculatedSize) {
            if (null != task.itemTasks && 0 < task.itemTasks.size()) {
                boolean sizeUnknown = false;
                long sum = 0;
                for (ItemTask task : task.itemTasks) {
                    if (0 >= task.bytesTotal) {
                        sizeUnknown = true;
                    } else {
                        sum += task.bytesTotal;
                    }
                }
                shouldCalculatedSize = sizeUnknown;
                calculatedSize = sum;
            }
        }
    }

    /**
     * 计算进度
     */
    private double getProgress(long bytes) {
        if (0 < bytes && 0 < calculatedSize) {
            double progress = Untitles.get4(bytes / (double) calculatedSize);
            if (!task.base.appendmode) {
                // Outside append mode progress never drops, e.g. after 0.5 a computed 0.48 is
                // still reported as 0.5.
                progress = Math.max(preProgress, progress);
                preProgress = progress;
            }
            return progress;
        } else {
            return 0;
        }
    }

    public void cbProgress() {
        if (null != callback) {
            toCalculateSize();
            long bytes = getCallbackBytes();
            tms = Math.max(tms, TimeRecordUtil.getConsumedMilSec(task.base, false));
            double progress = getProgress(bytes);
            // Bytes per second, e.g. 1,000,000 bytes after 40,000 ms gives 25,000; 0 when no time
            // or bytes are known.
            long speed = (0 < bytes && 0 != tms) ? (bytes * 1000 / tms) : 0;
            /*pg = {progress=0.96, size=1222283, bytes=1173391, speed=30423, cost=38.56(s)}*/
            append(pgObject, "downloadid", task.base.downloadid, "orbitid", task.orbitId.value(), "progress", progress, "size", calculatedSize, "bytes", bytes, "speed", speed, "cost", Untitles.get2(tms / 1000F));
            LogUtil.i(TAG, "onProgress - " + pgObject);
            callback.onProgress(pgObject);
            if (pluginReady) {
                npPlugin.update(bytes, calculatedSize);
            }
        }
    }

    /**
     * Sends one merged result built by FinishedTaskMerger. The object is copied through its string
     * form so the callback gets a separate instance; a copy failure is silently dropped.
     */
    public void cbFinish(JSONArray array, short codeFinal, long readSum, boolean allSuc, int count, int failed) {
        JSONObject object = new JSONObject();
        append(object,
                "downloadid", task.base.downloadid,
                "orbitid", task.orbitId.value(),
                "code", (int) codeFinal,
                "size", calculatedSize,
                "bytes", readSum,
                "via", "",
                "finished", allSuc,
                "type", "task",
                "filename", "",
                "filepath", "",
                "error", "",
                "count", count,
                "failed", failed,
                "tasks", array
        );
        try {
            LogUtil.i(TAG, "onFinish - " + object);
            callback.onFinish(new JSONObject(object.toString()));
        } catch (JSONException e) {
        }
    }

    /**
     * 状态回调
     */
    public void cbFinish(ItemTask task, ErrorState errorState) {
        if (null != callback) {
            toCalculateSize();
            boolean finished = (ErrorState.Success == errorState);
            JSONObject object;
            if (null != task) {
                // With the finish filter on, successful items get no callback at all, though
                // onFinish still reports the item to the group task.
                if (finished && callbackFinishFilter) {
                    return;//如job下的file需要回调finish
                }
                long bytes = getCallbackBytes();
                boolean ramMode = task.downFile.base.rammode;
                // Non-RAM items are buffered for a merged callback when group callbacks are on;
                // RAM items are always sent at once.
                if (!ramMode && useGroupCallback) {
                    finishedTaskMerger.append(task);//内存模式走内存Callback
                } else {
                    object = new JSONObject();//同一个对象地址后覆盖前
                    // On failure the error text is the state's description, or its enum name when
                    // the description is empty; on success it is empty.
                    String error = (ErrorState.Success != errorState) ? TextUtils.isEmpty(errorState.desc) ? errorState.name() : errorState.desc : "";
                    append(object,
                            "downloadid", this.task.base.downloadid,
                            "orbitid", this.task.orbitId.value(),
                            "code", (int) errorState.code,
                            "size", calculatedSize,
                            "bytes", bytes,
                            "filename", task.downFile.filepath,
                            "filepath", task.downFile.filepathOrigin,
                            "via", task.via.value,
                            "finished", finished,
                            "type", "task",
                            "error", error,
                            "count", -1,
                            "failed", -1
                    );
                    try {
                        // RAM mode attaches the downloaded bytes and passes the object directly
                        // without a string copy; the item's reference is cleared after attaching.
                        if (ramMode) {
                            object.putOpt("filebytes", task.bytes);
                            //对象已回调直接置空
                            task.bytes = null;
                            LogUtil.i(TAG, "onFinish - " + object);
                            callback.onFinish(object);
                        } else {
                            LogUtil.i(TAG, "onFinish - " + object);
                            callback.onFinish(new JSONObject(object.toString()));//不能直接复用该对象
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Flushes buffered item results so they reach the callback before this job-level
                // state.
                if (null != finishedTaskMerger) {
                    finishedTaskMerger.conclude();//汇报上次未完成的
                }
                object = new JSONObject();
                // Matched on the fn text, ignoring case, while finished below uses identity with
                // JobSucDone; only a match reports real counts and closes the notification.
                if (ErrorState.JobSucDone.fn.equalsIgnoreCase(errorState.fn)) {
                    long bytes = getNormalizedBytes();
                    append(object, "size", calculatedSize, "bytes", bytes, "count", this.task.itemTasks.size(), "failed", this.task.failCnt.get());
                    if (pluginReady) {
                        npPlugin.finish();
                    }
                } else {
                    // Other job states report -1 for size, bytes, count and failed.
                    append(object, "size", -1L, "bytes", -1L, "count", -1, "failed", -1);
                }
                append(object,
                        "downloadid", this.task.base.downloadid,
                        "orbitid", this.task.orbitId.value(),
                        "code", (int) errorState.code,
                        "filename", errorState.fn,
                        "filepath", errorState.fn,
                        "finished", errorState == ErrorState.JobSucDone,
                        "type", "job",
                        "error", TextUtils.isEmpty(this.task.error) ? errorState.desc : this.task.error
                );
                // The state code is recorded in the report info before the callback runs.
                this.task.reportInfo.status = errorState.code;
                try {
                    LogUtil.i(TAG, "onFinish - " + object);
                    callback.onFinish(new JSONObject(object.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the per-item entry of a merged result from the item's finishState; an exception
     * leaves the object partly filled and it is returned anyway.
     */
    public JSONObject newTaskJson(ItemTask task) {
        JSONObject object = new JSONObject();
        try {
            ErrorState es = task.finishState;
            boolean finished = (ErrorState.Success == es);
            String error = (ErrorState.Success != es) ? TextUtils.isEmpty(es.desc) ? es.name() : es.desc : "";
            append(object, "code", (int) es.code, "filename", task.downFile.filepath, "filepath", task.downFile.filepathOrigin, "via", task.via.value, "finished", finished, "error", error);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Takes alternating key and value arguments; a trailing unpaired key is ignored. A null value
     * removes that key, and any exception, such as from a NaN double, silently skips the remaining
     * pairs.
     */
    private void append(JSONObject object, Object... objs) {
        try {
            int len = objs.length;
            for (int i = 0; i < len - 1; i += 2) {
                object.put(String.valueOf(objs[i]), objs[i + 1]);
            }
        } catch (Exception e) {
        }
    }
}
