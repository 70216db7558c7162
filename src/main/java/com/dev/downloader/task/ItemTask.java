/*
 * Downloads one file with OkHttp and turns each outcome into a state change reported to Worker and
 * the StateCallback. When the size is unknown, startHead may issue a HEAD to learn it. startTask
 * then checks RAM limits and may split a large patch file into SplitItemTask parts. start() either
 * launches those parts or enqueues one GET whose callback writes the body through IoFactory.
 * Failures go to Worker as retry, modeRetry or onError, and modeRestart picks the next mirror or
 * switches to HTTP DNS resolve mode with a backup client. The numeric state field, with 12 for
 * cancel, is shared by all these paths.
 */
package com.dev.downloader.task;

import android.os.Process;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.RetryModel;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.StorageUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemTask {
    private static final String TAG = "ItemTask";
    /**
     * Sentinel kept in httpCode until a GET response arrives; the real code is then cast to short.
     */
    public static final short INVALID_HTTP_CODE = 999;

    //初始化
    public long bytesRead = 0;
    public long bytesTransfer = 0;
    public long bytesTotal = 0;
    /**
     * Lifecycle code: -100 before any progress, -1 while receiving, 0 finished, 100 failed, 12
     * cancelled. Once 12 is set, onProgress, onFinish, onError and restart leave it unchanged, and
     * the callbacks check it to stay silent.
     */
    public int state = -100;
    public ErrorState finishState = ErrorState.Ready;
    public short httpCode = INVALID_HTTP_CODE;
    public boolean checkSuc = false;
    public long timeConsumed = 0;
    public final DownFile downFile;
    public RetryModel retry;
    public String range = "[]";
    public String pickIp = "";
    /**
     * Gets one entry per non-cancel GET failure: #B-, the epoch second, #, the exception's simple
     * class name, a colon and its message.
     */
    public StringBuilder exMsg = new StringBuilder();
    public Via via = Via.Network;
    /**
     * Weak, so each use checks get() for null; with the group collected, group cancellation and
     * the network_switch mark are skipped.
     */
    public final WeakReference<GroupTask> groupRef; //传进来的；
    public ReportInfo groupReport;
    private Call headCall, getCall;
    protected StateCallback callback;

    public SplitItemTask[] tasks;
    /**
     * Created by split only when it produced parts, and reset to 0 each time start() launches
     * them; null while tasks is null.
     */
    protected AtomicInteger tasksCnt; //单文件多线程同步计数器

    public String multiRange;
    public MultiRangeState multiRangeState = MultiRangeState.None;

    public ItemTask[] multiChildTasks;

    public byte[] bytes = null;

    //region lifecycle
    public ItemTask(DownFile downFile, GroupTask groupTask) {
        this.downFile = downFile;
        this.retry = new RetryModel();
        groupRef = new WeakReference<>(groupTask);
        // Takes bytesTotal from the file model when its size is already known, so head() can skip
        // the request later.
        prepareTask();
    }

    //已知大小时直接设置bytesTotal
    public void prepareTask() {
        setBytesTotal();
    }

    public void setCallback(StateCallback callback) {
        this.callback = callback;
    }
    //endregion

    //region Start
    public void startHead(final HeadDoneCallback outCallback) {
        head(new HeadDoneCallback() {
            @Override
            public void onDone() {
                outCallback.onDone();
            }
        });
    }

    /**
     * Order is RAM limit, then optional split, then start. A rejected RAM check calls onError
     * directly rather than going through Worker.
     */
    public void startTask(RamLimitCount ramLimitCount) {
        final long size = downFile.size();
        if (ramLimitCount != null && !ramLimitCount.update(size).check()) {//内存不足
            finishState = ErrorState.InternalMemoryNotEnough;
            onError();
            return;
        }
        // Splitting needs a patch-type file outside append mode, a fileSplit config, no existing
        // parts and a size strictly above the threshold: with threshold 100, a size of 100 stays
        // whole while 101 is split. split() itself may still decline.
        if (null == this.tasks && downFile.isPatchType() && !downFile.base.appendmode
                && downFile.base.config != null && downFile.base.config.fileSplit != null
                && size > downFile.base.config.fileSplit.threshold) {//值大于文件切分阈值;
            LogUtil.i(TAG, "split after head: " + this);
            split(size);
        }

        if (MultiRangeState.Child != multiRangeState) {//子任务不在此处启动
            start();
        }
    }

    private void head(HeadDoneCallback callback) {
        // HEAD runs only when the size is still unknown and DownloadTypeUtil allows it. On every
        // branch, including failure, the callback fires once so the caller can move on.
        boolean needHead = !setBytesTotal() && DownloadTypeUtil.shouldDoHead(downFile);//大小未知才去请求

        if (!needHead) {
            if (null != callback) {
                callback.onDone();
            }
            return;
        }

        final Request request = build(false);
        headCall = getClient().newCall(request);
        headCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (ItemTask.this.state == 12) {
                    LogUtil.i(TAG, "head - onFailure on cancel: " + call + ", " + e);
                } else {
                    LogUtil.e(TAG, "head - onFailure: " + call + ", " + e);
                }
                if (null != callback) {
                    callback.onDone();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG, "head - onResponse: " + call + ", " + response + ", req acc type: " + response.request().header("Accept-Encoding"));
                if (response.isSuccessful()) {
                    // Passing false adds no temp-file length to the reported content length; a
                    // failed status leaves bytesTotal untouched.
                    setBytesTotal(response, false);
                }
                response.close();
                if (null != callback) {
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Marks the whole file as read and successful without any request, then reports it to Worker
     * as finished.
     */
    public void taskAlreadyDone() {
        bytesRead = bytesTotal;
        finishState = ErrorState.Success;
        Worker.getWorkerInstance().onFinish(this);
    }

    protected void start() {
        if (downFile.dlFinished()) {
            return;
        }

        // A temp file exactly as long as the known size is treated as complete and only
        // post-processed; the nonzero test keeps an empty temp file with an unknown size of 0 from
        // matching. If processing fails, the download continues normally.
        if (0 != downFile.tmpFileLength() && downFile.tmpFileLength() == downFile.size()) {//本地已经下载完成
            LogUtil.i(TAG, "tmpFileLength == size");
            finishState = IoFactory.newDownFileIo(this).process();
            if (ErrorState.Success == finishState) {
                taskAlreadyDone();
                return;
            }
        }

        if (12 == state) {
            return;
        }

        // Split path: each part inherits the parent's current mirror index before starting, parts
        // already finished are reported done directly, and the parent issues no request of its
        // own.
        if (null != tasks) {//多线程下载流程
            if (tasks.length > 0) {
                tasksCnt.set(0);
            }
            for (SplitItemTask task : tasks) {
                task.downFile.setMirrorIndex(downFile.getMirrorIndex());
                if (task.downFile.dlFinished()) {
                    task.taskAlreadyDone();
                    continue;
                }
                task.start();
            }
            return;
        }
        final Request request = build(true);
        getCall = getClient().newCall(request);
        getCall.enqueue(newGetCallback());
    }

    public void restart() {
        if (12 != state) {
            finishState = ErrorState.Ready;
            start();
        }
    }

    //切换镜像或进入解析模式后重新下载
    public void modeRestart(boolean markFail) {
        final ConfigModel2 config = downFile.base.config;
        if (null == config || !(downFile.isListType() || downFile.isPatchType())) {
            LogUtil.e(TAG, "null config or not target type");
            onError();
            return;
        }
        // Example: with base.retry 3 and retryState 3 the retries are spent, so the mirror index
        // is set to -1 below and the next call enters the resolve branch.
        final boolean retryExhausted = retry.inRetryState() && retry.retryState() >= downFile.base.retry;
        if (downFile.getMirrorIndex() < 0 || retryExhausted) {
            final boolean resolveExhausted = config.isHttpDnsResolveEmpty() || retry.resolveModeRetry() >= downFile.base.failover;
            if (!retry.isResolveMode() && !resolveExhausted) {
                if (downFile.isPatchType()) {
                    retry.markResolveMode();
                    downFile.tryDeleteTmp();
                    if (!new HttpDnsTask2(downFile.base, downFile.targeturl).syncReqIfNecessary()) {
                        onError();
                        return;
                    }
                } else if (downFile.isListType()) {
                    retry.markResolveMode();
                    downFile.tryDeleteTmp();
                    HttpDnsModel2.updateWhenNone(HttpUrl.get(downFile.targeturl).host(), config.resolve.update);
                }
            } else {
                if (resolveExhausted) {
                    retry.markRetryFailState();
                    onError();
                    return;
                }
                retry.markResolveMode();
                downFile.tryDeleteTmp();
                HttpDnsModel2.rotate(retry.resolveModeRetry());
            }
        }
        // markFail records the current mirror as failed before changeIndex picks the next one.
        if (markFail) {
            config.fail(downFile.targeturl, downFile.getMirrorIndex());
        }
        downFile.setMirrorIndex(retryExhausted ? (short) -1
                : config.changeIndex(downFile.targeturl, downFile.getMirrorIndex(), downFile.mirrorBit));
        retry.markRetryState();
        restart();
    }

    /**
     * Each outcome is passed to Worker as retry, modeRetry, onFinish or onError; the checks
     * against state 12 keep a cancelled task from being reported.
     */
    protected Callback newGetCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (ItemTask.this.state == 12) { // 12 is cancel
                    LogUtil.i(TAG, "onFailure for cancel: " + downFile + ", " + e);
                } else {
                    LogUtil.e(TAG, "onFailure: " + downFile + ", " + e + ", " + call.request().headers());
                    exMsg.append("#B-").append(System.currentTimeMillis() / 1000).append("#").append(e.getClass().getSimpleName()).append(":").append(e.getMessage());
                }

                ErrorStateUtil.setErrorCode(ItemTask.this, e);

                boolean modeRetry = false;
                // Lost connection: wait for the network through NetworkTimeoutRetryUtil and retry
                // the same route if it comes back; if it does not, blockWithNetworkLost may cancel
                // the whole group.
                if (e instanceof NoNetworkException || e instanceof ConnectException) {//断网和查出无网
                    NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(ItemTask.this);
                    modeRetry = blockWithNetworkLost();
                    if (modeRetry && 12 != state) {
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    }
                } else {
                    if (ItemTask.this.finishState == ErrorState.Cancel || state == 12) { //内部cancel时onFailure不处理
                        return;
                    }
                    // With the network up, a retryable type goes through modeRetry, passing true
                    // only for InvalidDomain. With the network down, modeRetry stays false and the
                    // task is reported as an error below.
                    if (ConnectivityUtil.isNetworkAvailable(downFile.base)) {
                        modeRetry = DownloadTypeUtil.hasRetryMode(downFile);
                        if (modeRetry) {
                            Worker.getWorkerInstance().modeRetry(ItemTask.this, ErrorState.InvalidDomain == finishState);
                        }
                    }
                }

                if (!modeRetry && 12 != state) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                LogUtil.i(TAG, "onResponse: " + downFile + ", " + response
                        + ", req acc type: " + response.request().header("Accept-Encoding"));
                LogUtil.i(TAG, "response from: " + ((null == response.networkResponse()) ? "cache" : "network"));
                if (null == response.networkResponse()) {
                    ItemTask.this.via = Via.Cache;
                }
                if (ItemTask.this.retry.inRetryState()) {
                    //处于重试状态时通知回调
                    ItemTask.this.onDownloadRetry();
                }
                ItemTask.this.httpCode = (short) response.code();
                // 416 is let through like a success, and setBytesTotal then takes the temp-file
                // length as the bytes already read.
                if (!response.isSuccessful() && 416 != response.code()) {
                    finishState = ErrorState.LinkError;
                    boolean modeRetry = DownloadTypeUtil.hasRetryMode(downFile);
                    if (modeRetry) {
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                    } else {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                    response.close();
                    return;
                }
                setBytesTotal(response, true);
                // Compares the full expected size, not the remaining bytes, with free internal
                // storage. On failure it reports an error and also asks Worker to handle the space
                // shortage.
                if (bytesTotal > StorageUtil.getAvailableInternalMemorySize(downFile.base)) {
                    finishState = ErrorState.SpaceNotEnough;
                    LogUtil.i(TAG, "Downfile not space");
                    Worker.getWorkerInstance().onError(ItemTask.this);
                    cancelForSpaceNotEnough();
                    response.close();
                    return;
                }
                downFile.onDlStart();//下载开始
                // finishState comes from the file-processing step only when the response writer
                // returns true; otherwise it keeps whatever value it had.
                if (IoFactory.newResponseIo(ItemTask.this).onResponse(call, response)) {
                    finishState = IoFactory.newDownFileIo(ItemTask.this).process();
                }
                timeConsumed = TimeRecordUtil.getConsumedMilSec(downFile);
                // A write that needs a retry waits for the network first. If the network does not
                // return, or the task was cancelled, nothing is reported here; otherwise
                // Worker.retry is called further down.
                if (ErrorState.WriteRetry == finishState && (!blockWithNetworkLost() || 12 == state)) {
                    response.close();
                    return;
                }
                if (ErrorState.Success != finishState) {
                    pickIp = RealConIpUtil.get(call);
                }
                if (finishState == ErrorState.Cancel || state == 12) {
                    //内部cancel不进行回调
                } else if (ErrorState.MultiRangeError == finishState) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                } else if (ErrorState.Success == finishState) {
                    Worker.getWorkerInstance().onFinish(ItemTask.this);
                } else if (ErrorState.WriteRetry == finishState) {
                    Worker.getWorkerInstance().retry(ItemTask.this);
                } else if (ErrorState.WriteFileError == finishState || ErrorState.SingleFileTooLargeForInternalMemory == finishState || ErrorState.InternalMemoryNotEnough == finishState) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                } else {
                    boolean modeRetry = DownloadTypeUtil.hasRetryMode(downFile);
                    if (modeRetry) {
                        Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                    } else {
                        Worker.getWorkerInstance().onError(ItemTask.this);
                    }
                }
                response.close();
            }
        };
    }

    /**
     * Waits through NetworkTimeoutRetryUtil.poll and returns whether to retry. With the group
     * alive, a false poll cancels the group and returns false, and a true poll sets network_switch
     * in the report. With the group collected, it returns true whatever the poll said.
     */
    private boolean blockWithNetworkLost() {
        if (12 == state) {
            return false;
        }
        boolean retry = NetworkTimeoutRetryUtil.getInstance().poll(downFile.base);
        if (null != groupRef.get()) {
            if (!retry) {
                groupRef.get().cancelForNetworkBreak();
                return false;
            } else {
                groupReport.network_switch = 1;
            }
        }
        return true;
    }
    //endregion

    //region Error
    private void cancelForSpaceNotEnough() {
        Worker.getWorkerInstance().onSpaceNotEnough(this);
    }

    /**
     * A known size always wins. Otherwise the total is the body length, plus the temp file when
     * resuming: a 400-byte temp file and a Content-Length of 600 give 1000, which is stored back
     * as the file size. For 416, bytesRead is set to the temp length, and the bytesTotal from that
     * line is then replaced below.
     */
    private void setBytesTotal(Response response, boolean needAppendTmp) {
        if (416 == response.code()) {
            bytesRead = bytesTotal = downFile.tmpFileLength();
        }
        final long size = downFile.size();
        if (0 < size) {
            bytesTotal = size;
        } else {
            bytesTotal = (needAppendTmp ? downFile.tmpFileLength() : 0) + Untitles.getContentLength(response);
            downFile.setSize(bytesTotal);
        }
    }

    private boolean setBytesTotal() {//request head时使用
        final long size = downFile.size();
        if (0 < size) {
            bytesTotal = size;
            return true;
        }
        return false;
    }

    public void onSpaceNotEnough() {
        if (null != callback && 12 != state) {
            callback.onSpaceNotEnough();
        }
        if (null != groupRef.get()) {
            groupRef.get().cancelForNotEnoughSpace();
        }
    }

    public void onNetworkLost() {
        if (null != callback && 12 != state) {
            callback.onNetworkLost();
        }
    }

    public void onDownloadRetry() {
        if (null != callback && 12 != state) {
            final short retryType = (short) (retry.resolveModeRetry() > 0 ? 2 : 1);
            callback.onDownloadRetry(retryType);
        }
    }

    public void onProgress() {
        if (12 != state) {
            state = -1;
        }
        if (null != callback) {
            callback.onProgress();
        }
    }

    /**
     * Only a task that was not cancelled moves to state 0 and gets its finish callback; the log
     * line and the delayed report save run in either case.
     */
    public void onFinish() {
        if (12 != state) {
            state = 0;
            checkSuc = true;
        }
        if (state == 0) {
            downFile.onDlFinish();
            if (null != callback) {
                callback.onFinish(this);
            }
        }
        LogUtil.i(TAG, "onFinish (" + Process.myPid() + ") Download Params=\"" + downFile.targeturl + "\" Filepath=\"" + downFile.filepath + "\" Range=" + range + " Bytes=" + bytesRead + " Cost=" + (timeConsumed / (1000f)));
        if (null != groupReport) {
            Worker.getLoggerInstance().saveIngReportDelay(groupReport);
        }
    }

    public void onError() {
        if (12 != state) {
            state = 100;
        }
        if (100 == state) {
            downFile.onDlError();
            if (null != callback) {
                callback.onError(this, finishState);
            }
        }
        LogUtil.w(TAG, "onError (" + Process.myPid()
                + ") Download Params=\"" + downFile.targeturl
                + "\" Filepath=\"" + downFile.filepath
                + "\" Range=" + range + " Bytes=" + bytesRead + " Cost=" + (timeConsumed / (1000f)));
    }
    //endregion

    //region Cancel
    public void cancel() {
        if (0 != state) {
            state = 12;
            finishState = ErrorState.Cancel;
        }
        if (null != headCall) {
            headCall.cancel();
        }
        if (null != getCall) {
            getCall.cancel();
        }
        if (null != tasks) {
            for (SplitItemTask task : tasks) {
                task.cancel();
            }
        }
    }
    //endregion

    //region Other
    private Request build(boolean getMethod) {
        // Both tags let code that holds only the Call reach the file and the task, for example
        // through request().tag(DownFile.class).
        final Request.Builder builder = new Request.Builder().
                url(downFile.targeturl).
                tag(DownFile.class, downFile).
                tag(ItemTask.class, this);

        final short priority = downFile.base.priority;
        if (getMethod) {
            builder.get();
        } else {
            builder.head();
        }
        return builder.build();
    }

    private OkHttpClient getClient() {
        final OkHttpClient clientProduct;
        if (retry.isResolveMode()) {
            LogUtil.i(TAG, "backup client");
            clientProduct = DownloadClient.getBackupClient(downFile.base, retry.resolveModeRetry());
        } else {
            clientProduct = DownloadClient.getClient(downFile.base);
        }
        return clientProduct;
    }

    /**
     * Leaves tasks null when threadnum is 1 or less or in rammode, and start() then downloads with
     * a single GET.
     */
    public void split(long fileSize) {
        final short threadnum = downFile.base.threadnum;
        if (threadnum <= 1) {
            LogUtil.w(TAG, "no split perform cause threadnum=" + threadnum);
            return;
        }
        if (downFile.base.rammode) {
            LogUtil.w(TAG, "no split perform cause in rammode");
            return;
        }
        tasks = SplitItemTask.split(this, threadnum, fileSize);
        if (tasks.length > 0) {
            tasksCnt = new AtomicInteger(0);
        }
    }
    //endregion
}
