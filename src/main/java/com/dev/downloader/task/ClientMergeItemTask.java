/*
 * Stands in for a merged range item by copying the range state, child tasks, report and callback
 * from an existing ItemTask. As a multi-range parent, finishing also finishes every child. An
 * error drops the range split: the parent and each unfinished child get a new mirror index and
 * restart as plain downloads, while children that had already succeeded are finished instead.
 * print() logs the span of the merged range.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.utils.LogUtil;

public class ClientMergeItemTask extends ItemTask {
    public ClientMergeItemTask(ItemTask item) {
        super(item.downFile, item.groupRef.get());
        multiRangeState = item.multiRangeState;
        multiRange = item.multiRange;
        multiChildTasks = item.multiChildTasks;
        groupReport = item.groupReport;
        callback = item.callback;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(getClass().getSimpleName(), "onFinish - " + finishState);
            for (ItemTask child : multiChildTasks)
                child.onFinish();
        }
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(getClass().getSimpleName(), "onError - " + finishState);
            ConfigModel2 configModel = downFile.base.config;
            short lastIndex = downFile.getMirrorIndex();
            // Without a config model the index becomes -1; otherwise changeIndex computes it from
            // the target url, the previous index and mirrorBit.
            downFile.setMirrorIndex(configModel == null ? (short) -1 : configModel.changeIndex(downFile.targeturl, lastIndex, downFile.mirrorBit));
            multiRangeState = MultiRangeState.None;
            restart();
            for (ItemTask child : multiChildTasks) {
                if (ErrorState.Success == child.finishState) {
                    child.onFinish();
                    continue;
                }
                // Only children still on the parent's failed index are moved; a child already on
                // another index keeps it.
                if (lastIndex == child.downFile.getMirrorIndex())
                    child.downFile.setMirrorIndex(configModel == null ? (short) -1 : configModel.changeIndex(child.downFile.targeturl, lastIndex, child.downFile.mirrorBit));
                child.multiRangeState = MultiRangeState.None;
                child.downFile.tryDeleteTmp();
                child.restart();
            }
            multiChildTasks = null;
            return;
        }
        super.onError();
    }

    public void print() {
        try {
            if (multiRange == null)
                return;
            String[] detail = multiRange.split("-");
            // Expects multiRange as "start-end"; for "100-600" the logged size is 500. Parse
            // errors are swallowed because this only logs.
            long size = Long.parseLong(detail[1]) - Long.parseLong(detail[0]);
            LogUtil.i("Merger", "size after merge: " + size);
        } catch (Throwable ignored) {
        }
    }

}
