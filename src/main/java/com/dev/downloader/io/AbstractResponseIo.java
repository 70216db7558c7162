/*
 * Common base for code that writes one ItemTask's response body. Subclasses keep bytesCalculate up
 * to date and call onStart, onProgress, onEnd and handleException around their reads and writes.
 * On each progress call it throttles speed through SpeedRegulator2 unless the file is list-type,
 * and reports progress to Worker at most every 500 ms. It then tries to bind the thread to the CPU
 * group chosen in boundToCpuMode. Patch downloads also feed a per-host SpeedRecord to
 * SpeedStatistics, and stream or file errors become the task's finishState.
 */
package com.dev.downloader.io;

import com.dev.downloader.callback.ResponseIoCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SpeedRegulator2;
import com.dev.downloader.model.SpeedStatistics;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.netease.ntunisdk.cpubound.CpuBound;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractResponseIo implements ResponseIoCallback {

    /**
     * Shared by all instances; changing it makes each instance try to rebind on its next progress
     * call.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    /**
     * speed statistics record, used for patch downloads only.
     */
    protected SpeedStatistics.SpeedRecord speedRecord;

    private static final long DEFAULT_PROGRESS_INTERVAL = 500; // ms
    /**
     * Time of the last interval-limited report; starting at 0 makes the first such call report at
     * once.
     */
    private long pre = 0;

    /**
     * Running count of bytes handled, passed to the regulator and the speed record; onStart resets
     * it only for patch files.
     */
    protected long bytesCalculate = 0;
    protected final ItemTask ref;

    /*package*/ AbstractResponseIo(ItemTask ref) {
        this.ref = ref;
        this.shouldRegulate = !ref.downFile.isListType();
        regulator = new SpeedRegulator2(ref);
        // Starts from the recorded binding, so a thread already bound to the wanted mode is not
        // bound again.
        mode = ThreadBoundRecord.get();
    }

    protected void onProgress() {

        onProgress(false);
    }

    /**
     * now=true reports at once. now=false reports only when callbackInterval is positive and more
     * than 500 ms have passed since the last report. Example: reports at 0 ms, none at 300 ms,
     * then one at 600 ms. Throttling runs before reporting and CPU binding after it on every call.
     */
    protected void onProgress(boolean now) {

        if (shouldRegulate) {
            regulator.regulate(bytesCalculate);
        }

        if (!now) {

            long curTimestamp = System.currentTimeMillis();

            if (ref != null && ref.downFile.base.callbackInterval > 0 && curTimestamp - pre > DEFAULT_PROGRESS_INTERVAL) {

                Worker.getWorkerInstance().onProgress(ref);

                pre = curTimestamp;

                onUpdate();
            }

        } else {

            Worker.getWorkerInstance().onProgress(ref);

            onUpdate();
        }

        toBound();
    }

    private void onUpdate() {

        /**
         * only callback to patch.
         */
        if (!ref.downFile.isPatchType()) {
            return;

        } else {

            if (speedRecord != null) {
                speedRecord.update(bytesCalculate);

            } else {
                LogUtil.i(this.getClass().getSimpleName(), "no speed record - 1");
            }
        }
    }

    /**
     * Creates and registers a fresh speed record per response, keyed by the host of the request
     * actually sent, which may be a replacement mirror host.
     */
    protected void onStart(Response response) {

        if (!ref.downFile.isPatchType()) {
            return;
        }

        bytesCalculate = 0;

        HttpUrl httpUrl = response.request().url();

        speedRecord = new SpeedStatistics.SpeedRecord(httpUrl.host(), ref);

        SpeedStatistics.register(speedRecord);
    }

    /**
     * Pushes the final byte count to SpeedStatistics; without a prior onStart only an error is
     * logged.
     */
    protected void onEnd() {

        if (!ref.downFile.isPatchType()) {
            return;
        }

        if (speedRecord != null) {

            speedRecord.update(bytesCalculate);

            SpeedStatistics.update(speedRecord);

        } else {

            LogUtil.e(this.getClass().getSimpleName(), "no speed record - 2");
        }
    }

    /**
     * Mode None never binds, and Default counts as bound without doing anything. Low and high call
     * CpuBound, and only success stores the mode on this instance and in ThreadBoundRecord. A
     * failed or throwing bind leaves mode unchanged, so it is tried again on the next progress
     * call.
     */
    protected void toBound() {

        if (mode != boundToCpuMode) {

            if (GlobalOptions.Mode.None != boundToCpuMode) {

                try {

                    boolean isBound = false;

                    if (GlobalOptions.Mode.Default == boundToCpuMode) {

                        isBound = true;

                        LogUtil.i(this.getClass().getSimpleName(), "Default, do nothing");

                    } else if (GlobalOptions.Mode.Low == boundToCpuMode) {

                        isBound = CpuBound.bindToLowerCpu();

                        LogUtil.i(this.getClass().getSimpleName(), "bindToLowerCpu=" + isBound);

                    } else { // high

                        isBound = CpuBound.bindToHigherCpu();

                        LogUtil.i(this.getClass().getSimpleName(), "bindToHigherCpu=" + isBound);
                    }

                    if (isBound) {

                        mode = boundToCpuMode;

                        ThreadBoundRecord.bound(boundToCpuMode);
                    }

                } catch (Throwable throwable) {

                    LogUtil.w(this.getClass().getSimpleName(), "" + throwable);
                }
            }
        }
    }

    private GlobalOptions.Mode mode;

    protected void handleException(Exception e, Response response) {
        handleException(e, ref, response);
    }

    protected void handleException(Exception e, ItemTask task, Response response) {

        String TAG = this.getClass().getSimpleName();

        // When the state is 12, the exception is only logged at info level and no finish state is
        // set.
        if (task.state == 12) {

            LogUtil.i(TAG, e + " ### " + task.downFile);

        } else {

            LogUtil.e(TAG, e + " ### " + task.downFile);
            // In this branch the response is read for its headers, so it must not be null.
            LogUtil.e(TAG, "request headers:\n" + response.request().headers());
            LogUtil.e(TAG, "response headers:\n" + response.headers());

            task.exMsg.append("#A-")
                    .append(System.currentTimeMillis() / 1000)
                    .append("#")
                    .append(e.getClass().getSimpleName())
                    .append(":")
                    .append(e.getMessage());
        }

        if (12 == task.state) {
            return;
        }

        // Stream resets and socket errors become WriteRetry while writeRetry() allows it, else
        // LinkError, and a delayed network check and callback are scheduled.
        if (e instanceof StreamResetException || e instanceof SocketException) { // reset stream

            task.finishState = task.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.LinkError;

            NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(task);

        } else if (e instanceof SocketTimeoutException) { // Read timed out

            task.finishState = ErrorState.ReadContentTimeout;

        } else {

            // A file that cannot be created fails at once; other errors may be retried through
            // writeRetry().
            if (e instanceof FileNotFoundException) { // create file error

                task.finishState = ErrorState.WriteFileError;

            } else {

                task.finishState = task.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.WriteFileError;
            }
        }
    }

    /**
     * regulates download speed
     */
    private final SpeedRegulator2 regulator;

    private final boolean shouldRegulate;
}
