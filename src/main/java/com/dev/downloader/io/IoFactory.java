/*
 * Picks the response reader and the post-download file check for a task. A task in the Parent
 * multi-range state is matched by its class, tested in the order EdgeCombo, ClientMerge,
 * MultiRange. Other tasks are matched on rammode first, then on download type. Anything left
 * unmatched falls back to RandomResponseIo or NormalFileIo.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.EdgeComboItemTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;
import com.dev.downloader.task.SplitItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;

public class IoFactory {

    /**
     * 返回ResponseIO实现
     * 根据任务类型、DownFile等信息，在这里进行条件的选择
     */
    public static AbstractResponseIo newResponseIo(ItemTask task) {
        if (MultiRangeState.Parent == task.multiRangeState) {
            // The first instanceof that matches wins, so this order decides the result if one of
            // these task classes extends another.
            if (task instanceof EdgeComboItemTask) {
                return new EdgeComboResponseIo(task);
            } else if (task instanceof ClientMergeItemTask) {
                return new ClientMergeResponseIo(task);
            } else if (task instanceof MultiRangeItemTask) {
                return new MultiRangeResponseIo(task);
            }
        } else {
            if (task.downFile.base.rammode) {
                return new InternalMemoryResponseIo(task);
            } else if (!DownloadTypeUtil.shouldContinueFromBreakPoint(task.downFile)) {
                return new SinkResponseIo(task);
            }
        }
        return new RandomResponseIo(task);
    }

    /**
     * 返回DownFileIO实现
     * 根据任务类型、DownFile等信息，在这里进行条件的选择
     */
    public static AbstractDownFileIo newDownFileIo(ItemTask task) {
        if (MultiRangeState.Parent == task.multiRangeState) {
            if (task instanceof EdgeComboItemTask) {
                return new EdgeComboFileIo(task);
            } else if (task instanceof ClientMergeItemTask) {
                return new ClientMergeFileIo(task);
            } else if (task instanceof MultiRangeItemTask) {
                return new MultiRangeFileIo(task);
            }
        } else {
            // In-memory first, then list type, then SplitItemTask; a parent of any other class
            // also ends at NormalFileIo.
            if (task.downFile.base.rammode) {
                return new InternalBytesIo(task);
            } else if (task.downFile.isListType()){
                return new ListFileIo(task.downFile);
            } else if (task instanceof SplitItemTask){
                return new SplitFileIo(task.downFile);
            }
        }
        return new NormalFileIo(task.downFile);
    }
}
