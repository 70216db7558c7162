/*
 * Runs one download job built from a JSON request, as a group of per-file ItemTasks that share a
 * single StatePlusCallback, which forwards every event to a CallbackAdapter. In normal mode, start
 * sends a head request for each item. When the last head request finishes, a local file check runs
 * on an executor, then mirror distribution and range merging, and then each item is started. In
 * append mode the job starts empty, appendTask adds items that head-check and start one at a time,
 * and onSegmentEnd folds each finished batch into byte counters. Cancellation, exceptional stops
 * and completion go through helper tasks, and taskDone computes timing, logs speed, reports and
 * notifies the TaskDoneCallback.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.model.SpeedStatistics;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.EdgeComboMerger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger3;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.OrderGenerator;
import com.dev.downloader.utils.PlMirrorDistribution4;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GroupTask {

    private static final String TAG = "GroupTask";

    public BaseModel base;
    /**
     * Fixed list of items for normal mode; check requires it to be empty in append mode and
     * non-empty otherwise.
     */
    public List<ItemTask> itemTasks;

    /**
     * Created only in append mode and null otherwise. It is concurrent because appendTask adds to
     * it while cancel, appendCancel and onSegmentEnd iterate it, and it is cleared at each segment
     * end.
     */
    public ConcurrentLinkedQueue<ItemTask> appendedItemTasks;
    /**
     * Makes the append path report onRequestStart and record localCheckTime only once, on the
     * first appended item that is not already on disk.
     */
    private boolean firstAppend = true;
    /**
     * Atomic counters for threads that share this job; only sucCnt is read in this class, for the
     * finish log.
     */
    public final AtomicInteger finishCnt = new AtomicInteger(0);
    public final AtomicInteger sucCnt = new AtomicInteger(0);
    public final AtomicInteger failCnt = new AtomicInteger(0);
    /**
     * Running total across segments of appended items whose state is not 12, added to in
     * onSegmentEnd.
     */
    public int segmentCnt = 0;

    /**
     * Bytes per second, set in doOnEnd from transferred bytes and timeConsumed.
     */
    public float speed;
    /**
     * Sum of appended file sizes, added to after each appended item's head request completes.
     */
    public long appendedSized;
    /**
     * Built in check only when rammode passes validation and handed to startTask; appended items
     * are started with null instead.
     */
    public RamLimitCount ramLimit;

    private final DownloadJobCallback jobCallback;
    private final StatePlusCallback stateCallback;
    private final LocalFileCheckTask fileCheckTask; // 不需要每次都重新创建
    private final DoneProcessTask doneProcessTask;
    private final ExceptionCancelTask exceptionCancelTask;
    /**
     * Set by taskContinue, reset to null once the post-check work ends, and interrupted by cancel.
     */
    private Future<?> localCheckFuture;
    private TaskDoneCallback taskDoneCallback;

    public ReportInfo reportInfo;

    /**
     * -100 means the job-start event has not been sent yet; onJobStart and appendTask both move it
     * to -1.
     */
    public int state = -100;
    public String error = "";

    //业务比率相关
    public long timeConsumed = 0;
    /**
     * Accumulated per segment in onSegmentEnd; see the 95% rule there.
     */
    public long callbackBytes = 0, normalizedBytes = 0;

    /**
     * Taken from a shared incrementing generator, so later jobs get larger values.
     */
    public int order = OrderGenerator.incrementAndGet();

    public SessionId sessionId = SessionId.newInstance();
    /**
     * Field initializers run in textual order, so sessionId is already set when orbitId is derived
     * from it.
     */
    public OrbitId orbitId = OrbitId.newInstance(sessionId);

    /**
     * The order matters: jobCallback is assigned before newCallback, because the StatePlusCallback
     * constructor reads it. stateCallback is created before the ItemTasks and helper tasks that
     * each receive it.
     */
    public GroupTask(JSONObject jObject, DownloadJobCallback callback) {
        base = BaseModel.newInstance(jObject);
        jobCallback = callback;
        fileCheckTask = new LocalFileCheckTask();
        List<DownFile> files = DownFile.newInstances(base, jObject);

        stateCallback = newCallback();
        itemTasks = new LinkedList<ItemTask>();

        // Only append mode gets a queue, and the null queue in normal mode is why cancel and
        // appendCancel test for null.
        if (base.appendmode) {
            appendedItemTasks = new ConcurrentLinkedQueue<ItemTask>();
        }

        if (!files.isEmpty()) {
            for (DownFile file : files) {
                ItemTask task = new ItemTask(file,this);
                task.setCallback(stateCallback);
                itemTasks.add(task);
            }
        }

        doneProcessTask = new DoneProcessTask(this,stateCallback);
        exceptionCancelTask = new ExceptionCancelTask(this,stateCallback);
        // Built last, so it receives a GroupTask whose items and callbacks are already in place.
        reportInfo = ReportInfo.newInstance(this,jObject);

        // Turns on a global LogUtil flag; nothing here turns it off again.
        if (base.logopen) {
            LogUtil.setLFOpen();
        }
    }

    public void setTaskDoneCallback(TaskDoneCallback taskDoneCallback) {
        this.taskDoneCallback = taskDoneCallback;
    }

    /**
     * Validates the job and returns Ready or a failure state. The first block sets successful
     * directly. The later block only writes error and recomputes successful at the end, so when
     * several checks fail, the last message written is the one kept. The state is InvalidParams
     * unless the ram limit is exceeded.
     */
    public ErrorState check(boolean doCallbackWhenFail) {
        ErrorState errorState = ErrorState.InvalidParams;
        boolean successful = true;

        // Append mode must begin with no items, and normal mode needs at least one.
        if (base.appendmode && itemTasks != null && itemTasks.size() > 0) {
            successful = false;
            error = "append mode must not have tasks";
            LogUtil.e(TAG, error);
        } else if (!base.appendmode && (itemTasks == null || itemTasks.size() <= 0)) {
            successful = false;
            error = "invalid downfile or downlist";
            LogUtil.e(TAG, error);
        }

        if(!base.isAetValid()){
            successful = false;
            error = "invalid [accept_encoding_type], null or one of system/gzip/identity";
            LogUtil.e(TAG, error);
        }

        if (base.appendmode) {
            if (base.mergemode) {
                successful = false;
                error = "[mergemode] not allowed in append mode";
                LogUtil.e(TAG, error);
            } else if (base.callbackFinishInterval <= 0 && base.callbackFinishCount > 0) {
                successful = false;
                error = "[callback_finish_count] must work with [callback_finish_interval] in append mode";
                LogUtil.e(TAG, error);
            }
        }

        // minBytes starts at Long.MAX_VALUE, so with zero items, as in append mode, the success
        // log prints that value and an average of 0.
        long longBytes = 0, minBytes = Long.MAX_VALUE, maxBytes = 0;

        if (successful) {
            HashSet<String> values = new HashSet<String>();

            base.print();
            if (itemTasks != null && itemTasks.size() > 0) {
                for (ItemTask task : itemTasks) {
                    DownFile file = task.downFile;

                    // An empty result from file.check means valid. The first invalid file ends the
                    // loop, and its message stays in error.
                    error = file.check();
                    String string = file.simpleHash();
                    // Files with the same simpleHash only cause a warning; they are still
                    // accepted.
                    if (values.contains(string)) {
                        LogUtil.w(TAG, "It may contain identical tasks: " + file);
                    }
                    successful = TextUtils.isEmpty(error);
                    if (!successful) {
                        break;
                    }
                    // The hash is recorded only after the file passes, so a rejected file is never
                    // counted as a duplicate.
                    values.add(string);

                    long longValue = file.size();
                    longBytes += longValue;
                    minBytes = Math.min(minBytes, longValue);
                    maxBytes = Math.max(maxBytes, longValue);
                }
            }
            values.clear();
        }

        if (successful) {
            if (!TextUtils.isEmpty(base.dltFilelist)){
                // count must be positive and count minus offset must not exceed the number of
                // items; for example count 10 and offset 2 with 7 items fails, since 8 > 7.
                if (0 >= base.dltCount || (base.dltCount - base.dltOffset) > itemTasks.size()){
                    error = "invalid [count] in downlist";
                    LogUtil.e(TAG, error);
                }
                if (0 > base.dltOffset){
                    error = "invalid [offset] in downlist";
                    LogUtil.e(TAG, error);
                }
                if (!base.dltValid){
                    error = "invalid [count] or [offset] in downlist";
                    LogUtil.e(TAG, error);
                }
            }

            if (TextUtils.isEmpty(base.projectid)) {
                error = "invalid param [projectid], [projectid] is required";
                LogUtil.e(TAG, error);
            }

            if (TextUtils.isEmpty(base.downloadid)) {
                error = "invalid param [downloadid], [downloadid] is required";
                LogUtil.e(TAG, error);
            }

            // The accepted range is 1 to 9 inclusive; the cast makes the message show a whole
            // number.
            if (!(base.priority >= 1 && base.priority <= 9)) {
                error = "invalid param [priority]: " + (int) base.priority + ", which should be [1,9]";
                LogUtil.e(TAG, error);
            }

            if (TextUtils.isEmpty(base.getType()) || base.invalidInitType) {
                error = "invalid param [type], [type] is required and [type] must be one of patch/list/other";
                LogUtil.e(TAG, error);
            }

            // rammode cannot be combined with any callback-finish option. When it is valid, a
            // RamLimitCount is built for this job, and exceeding it is the only case that changes
            // the returned state.
            if (base.rammode) {
                if (base.callbackFinishFilter || 0 < base.callbackFinishCount || 0 < base.callbackFinishInterval){
                    error = "invalid param, [rammode] cannot be used with [callback_finish_filter] or [callback_finish_count] or [callback_finish_interval]";
                    LogUtil.e(TAG, error);
                } else {
                    ramLimit = new RamLimitCount(this);
                    if (!ramLimit.check()){
                        errorState = ErrorState.InternalMemoryNotEnoughForJob;
                        error = "ram limit [" + base.ramlimit + "] exceed";
                        LogUtil.e(TAG, error);
                    }
                }
            }

            // Any message written in this block turns the result into a failure.
            successful = TextUtils.isEmpty(error);
        }

        if (!successful) // 如果创建任务失败，就立刻调用完成回调
        {
            // With doCallbackWhenFail false, the caller only gets the returned state. With true,
            // the failure is sent through cbFinish and taskDone runs end-of-job reporting and the
            // TaskDoneCallback.
            if (doCallbackWhenFail) {
                StatePlusCallback callback = stateCallback;

                if (callback != null) {
                    callback.callbackAdapter.cbFinish(null, errorState);
                }
                taskDone();
            }
        }
        else {
            // The average is guarded so that an empty list divides nothing.
            LogUtil.i(TAG, "Downfile Count=" + itemTasks.size() + " Bytes=" + longBytes + " MinBytes=" + minBytes + " MaxBytes=" + maxBytes + " AvgBytes=" + (itemTasks.size() <= 0 ? 0 : longBytes / itemTasks.size()));
        }

        return successful ? ErrorState.Ready : errorState;
    }

    /**
     * Sends a finish event with the given state and sets error, but does not end the job;
     * appendTask uses it for each invalid file and keeps going.
     */
    public void checkFail(String errorMsg, ErrorState errorState) {
        error = errorMsg;

        StatePlusCallback callback = stateCallback;

        if (callback != null) {
            callback.callbackAdapter.cbFinish(null, errorState);
        }
    }

    public void checkFail(String errorMsg){
        checkFail(errorMsg, ErrorState.InvalidParams);
    }

    public void start() {
        // Time marks are kept under four keys: this (used for timeConsumed), TAG (the fallback),
        // reportInfo (used for localCheckTime) and base (printed in taskDone).
        TimeRecordUtil.mark(TAG);
        TimeRecordUtil.mark(this);
        TimeRecordUtil.mark(reportInfo);
        reportInfo.markStartIf();
        Worker.getLoggerInstance().reportOnStart(reportInfo);

        StatePlusCallback callback = stateCallback;

        if (callback != null) {
            callback.onJobStart(); // JobStart

            if (!ConnectivityUtil.isNetworkAvailable(base) || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
                // 断网或wifi状态未达标；appendmode时不在此回调failure
                stateCallback.onNetworkLost();
                // In normal mode this has already sent JobFailDoneForNetwork and finished the job,
                // so start stops. In append mode it returns false and start continues.
                if (onNoNetworkWhenStart()){
                    return;
                }
            }
        }

        // The timeout is set on the shared DNS instance before fetchConfig, so that config request
        // and later ones use it.
        OrbitClientDns.instance.setTimeout(base.dnsTimeout);

        TimeRecordUtil.mark(base);
        ConfigModel2 configModel2 = base.fetchConfig();
        // When the config fell back to defaults, CfgFileDownloadFailed is reported once, guarded
        // by didStateCallback, and the job still continues with those defaults.
        if (null != configModel2 && configModel2.useDefault && !configModel2.didStateCallback && null != callback){
            configModel2.didStateCallback = true;
            callback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
        }

        if (base.appendmode) {
            LogUtil.i(TAG, "append mode, no tasks initially");
            return; // 如果是追加模式，初始可以无任务
        }

        if (callback != null) {
            callback.onLocalCheck();
        }

        // taskContinue runs only when the counter equals the item count, so with 3 items it is the
        // third onDone call that continues the job.
        if (itemTasks != null && itemTasks.size() > 0) {
            HeadDoneCallback headDoneCallback = new HeadDoneCallback() {
                private final AtomicInteger cnt = new AtomicInteger(0);

                @Override
                public void onDone() {
                    if (cnt.incrementAndGet() == itemTasks.size()) {
                        taskContinue();
                    }
                }
            };
            for (ItemTask task : itemTasks) {
                task.startHead(headDoneCallback);
            }
        }
    }

    /**
     * Returns true only when it has ended the job; append mode is left running.
     */
    private boolean onNoNetworkWhenStart(){
        if(!base.appendmode) {
            stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
            taskDone();
            return true;
        }
        return false;
    }

    private void taskContinue() {
        // The check runs on the file-check executor. If check returns true, the run stops without
        // distributing or starting any request.
        localCheckFuture = LocalFileCheckTask.LocalFileCheckExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (fileCheckTask.check(GroupTask.this)) {
                    return;
                }
                taskContinueAfterCheck();
            }
        });
    }

    /**
     * Mirror distribution, the two merge passes and speed statistics all run before any item
     * starts. localCheckTime is measured from the mark set in start, so it includes the head
     * phase.
     */
    private void taskContinueAfterCheck() {
        PlMirrorDistribution4.distribute(this);
        MultiRangeClientMerger3.process(this);
        EdgeComboMerger.process(this);
        SpeedStatistics.start(this);

        reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
        GlobalOptions.print();

        StatePlusCallback callback = stateCallback;

        if (callback != null) {
            callback.onRequestStart();
        }

        if (itemTasks != null && itemTasks.size() > 0) {
            for (ItemTask task : itemTasks) {
                // Items whose state is 12 are not started.
                if (12 != task.state) {
                    task.startTask(ramLimit);
                }
            }
        }
        Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
        // Cleared so that a later cancel does not interrupt work that has already finished.
        localCheckFuture = null;
    }

    /**
     * Stops the file check and any pending check run, cancels the items in both collections,
     * reports Cancel through onError and marks the report as JobCancel. It does not call taskDone
     * itself.
     */
    public void cancel() {
        if (fileCheckTask != null) {
            fileCheckTask.cancel();
        }

        // Reads the field once into a local, because the executor thread may set it to null at any
        // time.
        Future<?> localCheckFuture = this.localCheckFuture;
        if (localCheckFuture != null) {
            localCheckFuture.cancel(true);
        }

        if (itemTasks != null && itemTasks.size() > 0) {
            for (ItemTask task : itemTasks) {
                task.cancel();
            }
        }

        if (appendedItemTasks != null) {
            for (ItemTask task : appendedItemTasks) {
                task.cancel();
            }
        }

        StatePlusCallback callback = stateCallback;

        if (callback != null) {
            callback.onError(null, ErrorState.Cancel);
        }
        reportInfo.status = ErrorState.JobCancel.code;
    }

    public void appendCancel() {//is just part of all tasks,but clear relative queue
        // Pending is judged before cancelling. The queue itself is not emptied here; that happens
        // in onSegmentEnd.
        boolean hasPending = appendedItemTasks != null && !appendedItemTasks.isEmpty();

        if (appendedItemTasks != null) {
            for (ItemTask task : appendedItemTasks) {
                task.cancel();
            }
            DownloadClient.clearQueue();
        }

        StatePlusCallback callback = stateCallback;

        if (callback != null) {
            // AppendCancel is sent when appended items existed, otherwise
            // Cancel_But_No_Downloading.
            callback.onError(null, hasPending ? ErrorState.AppendCancel : ErrorState.Cancel_But_No_Downloading);
        }
    }

    public void appendTask(JSONObject jObject) {
        if (!ConnectivityUtil.isNetworkAvailable(base)
                || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {/// 将wifi认为也是网络丢失
            StatePlusCallback callback = stateCallback;

            if (callback != null) {
                // No items are added; the caller only gets NetworkLost.
                callback.callbackAdapter.cbFinish(null, ErrorState.NetworkLost);
            }
            return;
        }

        // Marks the time only if the queue has no mark yet, so timing starts at the first append.
        TimeRecordUtil.markIfNotExist(appendedItemTasks);
        List<DownFile> files = DownFile.newInstances(base,jObject);
        // Validates the list parameters against how many files were parsed from this request.
        String errorMsg = DownFile.checkDlList(base,jObject,files.size());
        ErrorState errorState = ErrorState.InvalidParams;

        if (TextUtils.isEmpty(errorMsg) && base.rammode) {
            // The ram limit is checked for this batch alone, with its own RamLimitCount and not
            // the job's ramLimit.
            RamLimitCount inlineRamLimitCount = new RamLimitCount(base,files);
            if (!inlineRamLimitCount.check()){
                errorState = ErrorState.InternalMemoryNotEnoughForJob;
                errorMsg = "ram limit [" + base.ramlimit + "] exceed";
            }
        }

        // An empty batch with no error returns silently; any error is reported once and nothing is
        // added.
        if(files.isEmpty() || !TextUtils.isEmpty(errorMsg)) {
            if (!TextUtils.isEmpty(errorMsg)) {
                StatePlusCallback callback = stateCallback;

                if (callback != null) {
                    callback.callbackAdapter.cbFinish(null, errorState);
                }
            }
            return;
        }

        for (final DownFile df : files) {

            final String string = df.check();
            if(!TextUtils.isEmpty(string)){
                // An invalid file is reported through checkFail and skipped, and the rest of the
                // batch is still added.
                checkFail(string);
                continue;
            }

            final ItemTask itemTask = new ItemTask(df,this);
            itemTask.setCallback(stateCallback);
            itemTask.groupReport = reportInfo;
            appendedItemTasks.add(itemTask);
            state = -1;
            // After the head request, an item already on disk is finished with Via.Disk and sends
            // no request. Any other item may trigger the one-time request-start event, gets
            // mirrors assigned for itself, and starts without a ram limit.
            itemTask.startHead(new HeadDoneCallback() {
                @Override
                public void onDone() {
                    long longValue = df.size();
                    appendedSized += longValue;

                    if (LocalFileCheckTask.checkDl(itemTask.downFile)) {
                        itemTask.via = Via.Disk;
                        itemTask.taskAlreadyDone();
                    } else {
                        if(firstAppend){
                            firstAppend = false;
                            reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
                            GlobalOptions.print();
                            if (stateCallback != null) {
                                stateCallback.onRequestStart();
                            }
                        }
                        PlMirrorDistribution4.distribute4Append(itemTask);
                        itemTask.startTask(null);
                    }
                }
            });
        }
        // The in-progress report is saved once per batch, not per file.
        Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
    }

    /**
     * Maps a storage shortage to JobFailDoneForStorage for the job and SpaceNotEnough for the
     * tasks.
     */
    public void cancelForNotEnoughSpace() {
        cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
    }

    /**
     * Maps a network break to JobFailDoneForNetwork for the job and LinkError for the tasks.
     */
    public void cancelForNetworkBreak() {
        cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
    }

    private void cancelForException(ErrorState jobfailState, ErrorState taskfailState) {
        exceptionCancelTask.cancelForException(jobfailState,taskfailState);
    }

    private StatePlusCallback newCallback() {
        return new StatePlusCallback();
    }

    public StatePlusCallback getCallback(){
        return stateCallback;
    }

    /**
     * Hands completion with a state to DoneProcessTask; the no-argument taskDone below is the
     * final bookkeeping step.
     */
    public void taskDone(final ErrorState errorState) {
        doneProcessTask.taskDone(errorState);
    }

    /**
     * Iterates appendedItemTasks, so it needs append mode. normalizedBytes counts only items in
     * state 0. callbackBytes takes the full bytesRead when checkSuc is true, otherwise 95%: 1000
     * bytes unchecked add 950. The queue is then cleared so the next segment starts empty.
     */
    void onSegmentEnd() {
        LogUtil.i(TAG, "onSegmentEnd");
        reportInfo.appendSegment();
        for (ItemTask task : appendedItemTasks) {
            if (12 != task.state) {
                ++this.segmentCnt;
            }
            if (task.state == 0){
                normalizedBytes += task.bytesRead;
            }
            callbackBytes += task.checkSuc ? task.bytesRead : task.bytesRead * 95L / 100L;
        }
        appendedItemTasks.clear();
        Worker.getLoggerInstance().saveIngReport(reportInfo);
    }

    void taskDone() {
        // Measured from the mark set on this job in start. When that gives 0 or less, it falls
        // back to the TAG mark, which every GroupTask shares because TAG is one constant string.
        timeConsumed = TimeRecordUtil.getConsumedMilSec(this);
        if (0 >= timeConsumed){
            timeConsumed = TimeRecordUtil.getConsumedMilSec(TAG);
        }
        TimeRecordUtil.print(base);

        doOnEnd();
        Worker.getLoggerInstance().reportOnEnd(reportInfo);
        if (taskDoneCallback != null) {
            taskDoneCallback.onDone();
        }
    }

    private void doOnEnd() {
        // Does nothing when the job has no fixed items, which includes every append-mode job.
        if (itemTasks != null && itemTasks.size() > 0) {
            DownloadClient.clearQueue();//在taskdone后，清理下连接池

            NetworkTimeoutRetryUtil.getInstance().recover(true);

            long sumBytes = 0, downBytes = 0;
            for (ItemTask task : itemTasks) {
                sumBytes += task.bytesTotal;
                downBytes += task.bytesTransfer;
            }

            // Bytes transferred divided by milliseconds, times 1000; for example 5,000,000 bytes
            // in 2,000 ms gives 2,500,000 bytes/s. Zero bytes or a non-positive time gives 0.
            speed = 0 == downBytes ? 0 : 0 < timeConsumed ? (float) (downBytes / (double) timeConsumed * 1000) : 0;
            LogUtil.i(TAG,
                    "Finish Count=" + itemTasks.size() + " Bytes=" + sumBytes + " Success=" + sucCnt.get() + " DownBytes=" + downBytes + " DownCost=" + timeConsumed / 1000.0 + " DownSpeed=" + speed);

            SpeedStatistics.stop(this);

            HttpDnsModel2.resetFlag();
        }
    }

    /**
     * Flags the report and sends it at once, while networkSwitch below only sets its flag.
     */
    public void appSwitch() {
        if (reportInfo != null) {
            reportInfo.app_switch = 1;
            Worker.getLoggerInstance().reportOnIng(reportInfo);
        }
    }

    public void networkSwitch() {
        if (reportInfo != null) {
            reportInfo.network_switch = 1;
        }
    }

    /**
     * One instance is shared by the job, its items and its helper tasks; it forwards each event to
     * the CallbackAdapter.
     */
    class StatePlusCallback implements StateCallback {

        final CallbackAdapter callbackAdapter;

        StatePlusCallback() {
            callbackAdapter = new CallbackAdapter(GroupTask.this, jobCallback);
        }

        //region StateCallback

        @Override
        public void onProgress() {
            callbackAdapter.onProgress();
        }

        @Override
        public void onFinish(ItemTask task) {
            callbackAdapter.onFinish(task);
        }

        @Override
        public void onError(ItemTask iTask, ErrorState error) {
            callbackAdapter.onError(iTask, error);
        }

        @Override
        public void onJobStart() {
            // Sends the job-start event only while state is still -100, so repeated calls send it
            // only once.
            if (-100 == state) {
                callbackAdapter.onJobStart();
                state = -1;
            }
        }

        @Override
        public void onLocalCheck() {
            callbackAdapter.onLocalCheck();
        }

        @Override
        public void onRequestStart() {
            callbackAdapter.onRequestStart();
        }

        @Override
        public void onNetworkLost() {
            callbackAdapter.onNetworkLost();

        }

        @Override
        public void onDownloadRetry(short retry) {
            callbackAdapter.onDownloadRetry(retry);
            // The reported retry count is capped at 2, so a retry of 5 is stored as 2.
            reportInfo.dl_retry = (short) Math.min(2, retry);
        }

        @Override
        public void onSpaceNotEnough() {
            callbackAdapter.onSpaceNotEnough();

        }
        //endregion
    }
}
