/*
 * Acts as a parent over child ItemTasks and reports the first child's byte counts as its own. The
 * constructor marks it a multi-range parent and takes the callback and report from an existing
 * item. On finish it finishes every child; on progress it copies the first child's counters before
 * the normal progress handling. On error it leaves combined mode: it moves to a new mirror index
 * and deletes its temp file, then wraps the original callback so the first child's results flow
 * back into this task, and restarts each child that had not succeeded.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

public class EdgeComboItemTask extends ItemTask {
    public EdgeComboItemTask(ItemTask item, DownFile downFile, ItemTask[] children) {
        super(downFile, item.groupRef.get());
        multiRangeState = MultiRangeState.Parent;
        setCallback(item.callback);
        groupReport = item.groupReport;
        multiChildTasks = children;
    }

    @Override
    public void onFinish() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(getClass().getSimpleName(), "onFinish - " + finishState);
            boolean first = true;
            for (ItemTask child : multiChildTasks) {
                child.onFinish();
                // Only the first child's counters are copied, after that child's own onFinish has
                // run, so the parent holds its final values.
                if (first) {
                    bytesRead = child.bytesRead;
                    bytesTotal = child.bytesTotal;
                    bytesTransfer = child.bytesTransfer;
                    checkSuc = child.checkSuc;
                    first = false;
                }
            }
        }
    }

    @Override
    public void onProgress() {
        if (MultiRangeState.Parent == multiRangeState) {
            ItemTask child = multiChildTasks[0];
            // Only the first slot is read, and it may be null, in which case the parent keeps its
            // last counters.
            if (child != null) {
                bytesRead = child.bytesRead;
                bytesTotal = child.bytesTotal;
                bytesTransfer = child.bytesTransfer;
            }
        }
        super.onProgress();
    }

    @Override
    public void onError() {
        String TAG = getClass().getSimpleName();
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(TAG, "onError - " + finishState);
            ConfigModel2 configModel = downFile.base.config;
            short lastIndex = downFile.getMirrorIndex();
            downFile.setMirrorIndex(configModel == null ? (short) -1 : configModel.changeIndex(downFile.targeturl, lastIndex, downFile.mirrorBit));
            multiRangeState = MultiRangeState.None;
            // The parent itself is not restarted; its temp file and byte count are cleared, so
            // later figures come from the first child through the wrapper callback.
            downFile.tryDeleteTmp();
            bytesRead = 0;

            // Captured before wrapping, so the wrapper forwards to the callback that was set
            // before the error rather than to itself.
            StateCallback originCb = callback;
            StateCallback cb = new StateCallback() {
                @Override
                public void onProgress() {
                    originCb.onProgress();
                }

                @Override
                public void onFinish(ItemTask task) {
                    // Copies the child's final counts, state and checkSuc onto this task before
                    // forwarding, so whoever holds the parent sees the child's result.
                    EdgeComboItemTask.this.bytesRead = task.bytesRead;
                    EdgeComboItemTask.this.bytesTransfer = task.bytesTransfer;
                    EdgeComboItemTask.this.state = task.state;
                    EdgeComboItemTask.this.checkSuc = task.checkSuc;
                    originCb.onFinish(task);
                }

                @Override
                public void onError(ItemTask task, ErrorState errorState) {
                    // The error path copies counts and state but leaves checkSuc unchanged.
                    EdgeComboItemTask.this.bytesRead = task.bytesRead;
                    EdgeComboItemTask.this.bytesTransfer = task.bytesTransfer;
                    EdgeComboItemTask.this.state = task.state;
                    originCb.onError(task, errorState);
                }

                @Override
                public void onJobStart() {
                    originCb.onJobStart();
                }

                @Override
                public void onNetworkLost() {
                    originCb.onNetworkLost();
                }

                @Override
                public void onDownloadRetry(short restCount) {
                    originCb.onDownloadRetry(restCount);
                }

                @Override
                public void onSpaceNotEnough() {
                    originCb.onSpaceNotEnough();
                }

                @Override
                public void onLocalCheck() {
                    originCb.onLocalCheck();
                }

                @Override
                public void onRequestStart() {
                    originCb.onRequestStart();
                }
            };

            boolean first = true;
            for (ItemTask child : multiChildTasks) {
                if (first) {
                    // The wrapper is set before the success check, so the first child reports
                    // through it whether it is finished below or restarted.
                    child.setCallback(cb);
                    first = false;
                }
                if (ErrorState.Success == child.finishState) {
                    child.onFinish();
                    continue;
                }
                // A child gets a new index only when it still shares the parent's old one.
                if (lastIndex == child.downFile.getMirrorIndex())
                    child.downFile.setMirrorIndex(configModel == null ? (short) -1 : configModel.changeIndex(child.downFile.targeturl, lastIndex, child.downFile.mirrorBit));
                // The child is prepared again before its range flag and temp file are reset, then
                // restarted as a standalone download.
                child.prepareTask();
                child.multiRangeState = MultiRangeState.None;
                child.downFile.tryDeleteTmp();
                child.restart();
            }
            return;
        }
        LogUtil.e(TAG, "this will not call !!!");
        super.onError();
    }

}
