/*
 * Derives report counts and durations from a ReportInfo and its group task. getFilesCnt adds
 * cached files to the task count and counts tasks that moved bytes over the network; getCost takes
 * the group's recorded time, or a live reading, and subtracts local check time to get transfer
 * time.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.Via;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.Collection;

/**
 * 汇报用的文件数和耗时：total 为整个任务，transfer 为走网络传输的部分
 */
public class ReportCostTimeModel {

    private final ReportInfo info;

    public ReportCostTimeModel(ReportInfo info) {
        this.info = info;
    }

    private Collection<ItemTask> tasks() {
        GroupTask group = info.groupTask;
        if (group == null) {
            return null;
        }
        // In append mode only the appended tasks are counted.
        return group.base.appendmode ? group.appendedItemTasks : group.itemTasks;
    }

    /**
     * @return {total, transfer}
     */
    public int[] getFilesCnt() {
        int total = info.cachedDlFiles, transfer = 0;
        Collection<ItemTask> tasks = tasks();
        if (tasks != null) {
            total += tasks.size();
            for (ItemTask task : tasks) {
                // A network task that transferred nothing is counted in total but not in transfer.
                if (Via.Network == task.via && task.bytesTransfer > 0) {
                    transfer++;
                }
            }
        }
        return new int[]{total, transfer};
    }

    /**
     * @return {total, transfer}，毫秒
     */
    public long[] getCost() {
        GroupTask group = info.groupTask;
        if (group == null) {
            return new long[]{0, 0};
        }
        long total = group.timeConsumed;
        // With no recorded time the elapsed reading is used; e.g. total 5000 and localCheckTime
        // 1200 give transfer 3800, and negative values clamp to 0.
        if (0 >= total) {
            total = Math.max(0, TimeRecordUtil.getConsumedMilSec(group, false));
        }
        long transfer = Math.max(0, total - Math.max(0, info.localCheckTime));
        return new long[]{total, transfer};
    }
}
