/*
 * Splits one ItemTask's file into parts, each downloaded by its own SplitItemTask. All parts share
 * one StateCallback that rolls their progress into the parent. On each progress event the callback
 * sums bytes across the parts and counts finished ones. Once every part has finished, it merges
 * the pieces, processes the merged file, and reports success, retry or error to the Worker. The
 * first part error cancels the other parts, deletes every part's temp file and fails the parent;
 * later errors are only logged.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.io.MergeSplitsIo;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplitItemTask extends ItemTask {
    private final static String TAG = SplitItemTask.class.getSimpleName();

    /**
     * The callback iterates itemTask.tasks rather than this array, so parts are summed and counted
     * only through whatever array is stored there. downFile.split must return at least splitSize
     * files for the loop below.
     */
    public static SplitItemTask[] split(final ItemTask itemTask, int splitSize, long splitPartSize) {
        final SplitItemTask[] tasks = new SplitItemTask[splitSize];
        DownFile[] downFiles = itemTask.downFile.split(splitSize, splitPartSize);
        LogUtil.i(TAG, itemTask.downFile + " splited to " + Arrays.toString(downFiles));
        final StateCallback callback = new StateCallback() {
            // Scratch totals that calculate rebuilds from zero on every call.
            private long localSize;
            private long localTransfer;
            // Makes sure only the first part error cancels the others and fails the parent.
            private final AtomicBoolean didOnErrorOnce = new AtomicBoolean(false);

            @Override
            public void onJobStart() {
                // do nothing
            }

            @Override
            public void onLocalCheck() {
                // do nothing
            }

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onProgress() {
                if (null != itemTask.callback) {
                    calculate();
                    itemTask.bytesRead = localSize;
                    itemTask.bytesTransfer = localTransfer;
                    // The parent's total is filled once, from the parts' totals, while it is still
                    // zero or less.
                    if (0 >= itemTask.bytesTotal) {
                        long size = 0;
                        for (SplitItemTask task : itemTask.tasks) {
                            size += task.bytesTotal;
                        }
                        itemTask.bytesTotal = size;
                    }
                    itemTask.callback.onProgress();
                }
            }

            private void calculate() {
                localSize = 0;
                localTransfer = 0;
                for (SplitItemTask task : itemTask.tasks) {
                    localSize += task.bytesRead;
                    localTransfer += task.bytesTransfer;
                }
            }

            @Override
            public void onFinish(ItemTask splitTask) {
                itemTask.httpCode = splitTask.httpCode;
                calculate();
                itemTask.bytesRead = localSize;
                itemTask.bytesTransfer = localTransfer;
                // The atomic counter lets only the call that completes the last part go on to
                // merge. With 3 parts, the third onFinish sees 3 == length.
                if (itemTask.tasksCnt.incrementAndGet() == itemTask.tasks.length) {
                    itemTask.finishState = new MergeSplitsIo(itemTask).process();
                    if (ErrorState.Success == itemTask.finishState) {
                        // The merged file is processed only after the merge succeeded.
                        itemTask.finishState = IoFactory.newDownFileIo(itemTask).process();
                    }
                    if (itemTask.finishState == ErrorState.Success) {
                        Worker.getWorkerInstance().onFinish(itemTask);
                    } else {
                        if (DownloadTypeUtil.hasRetryMode(itemTask.downFile)) {
                            // The part list is cleared before the parent is handed to retry mode.
                            itemTask.tasks = null;
                            Worker.getWorkerInstance().modeRetry(itemTask, false);
                        } else {
                            Worker.getWorkerInstance().onError(itemTask);
                        }
                    }
                }
            }

            @Override
            public void onError(ItemTask splitTask, ErrorState state) {
                calculate();
                itemTask.bytesRead = localSize;
                itemTask.bytesTransfer = localTransfer;
                boolean doneAlready;
                // getAndSet returns false only for the first part that reports an error.
                if (!(doneAlready = didOnErrorOnce.getAndSet(true))) {
                    for (SplitItemTask task : itemTask.tasks) {
                        // The failing part is not cancelled, but every part's temp file is
                        // deleted, including its own.
                        if (task != splitTask) {
                            task.cancel();
                        }
                        task.downFile.tryDeleteTmp();
                    }
                    itemTask.httpCode = splitTask.httpCode;
                    itemTask.state = 100;
                    itemTask.finishState = state;
                    itemTask.onError();
                } else {
                    LogUtil.i(TAG, "only one split item error should callback");
                }
            }

            @Override
            public void onSpaceNotEnough() {
                // Each of these events is passed on only while the parent has a callback and its
                // state is not 12.
                if (null != itemTask.callback && 12 != itemTask.state) {
                    itemTask.callback.onSpaceNotEnough();
                }
            }

            @Override
            public void onDownloadRetry(short newState) {
                if (null != itemTask.callback && 12 != itemTask.state) {
                    itemTask.callback.onDownloadRetry(newState);
                }
            }

            @Override
            public void onNetworkLost() {
                if (null != itemTask.callback && 12 != itemTask.state) {
                    itemTask.callback.onNetworkLost();
                }
            }
        };
        for (int i = 0 ; i < splitSize; i++) {
            // Each part joins the parent's group and shares its group report and the single
            // callback.
            tasks[i] = new SplitItemTask(downFiles[i], itemTask.groupRef.get());
            tasks[i].setCallback(callback);
            tasks[i].groupReport = itemTask.groupReport;
        }
        return tasks;
    }

    public SplitItemTask(DownFile downFile, GroupTask managerRef) {
        super(downFile, managerRef);
    }
}
