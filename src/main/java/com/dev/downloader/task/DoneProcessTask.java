/*
 * Counts each finished item of a GroupTask and decides when the whole job or the current segment
 * ends. taskDone() picks the path by base.appendmode. In append mode a Cancel ends the job as
 * JobCancel, an AppendCancel ends only the segment, and other states are counted until finishCnt
 * reaches the appended items plus segmentCnt. In normal mode the job ends once finishCnt reaches
 * the size of itemTasks, or at once on Cancel.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;

/**
 * 下载完成后相关的动作
 */
public class DoneProcessTask {

    private static final String TAG = "DoneProcessTask";
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;

    DoneProcessTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void taskDone(ErrorState errorState) {
        if (groupTask.base.appendmode) {
            appendedTaskDone(errorState);
        } else {
            normalTaskDone(errorState);
        }
    }

    void appendedTaskDone(ErrorState errorState) {
        groupTask.timeConsumed = TimeRecordUtil.getConsumedMilSec(groupTask, false);
        if (ErrorState.Cancel == errorState) {
            LogUtil.i(TAG, "Cancel");
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobCancel);
            }
            groupTask.taskDone();
        } else if (ErrorState.AppendCancel == errorState) {
            LogUtil.i(TAG, "this segment cancel");
            groupTask.onSegmentEnd();
        } else {
            if (ErrorState.Success != errorState) {
                groupTask.failCnt.incrementAndGet();
            } else {
                groupTask.sucCnt.incrementAndGet();
            }
            // Example: 3 appended items with segmentCnt 2 end the segment on the fifth counted
            // result; using >= means a result counted past the target still ends the segment.
            if (groupTask.finishCnt.incrementAndGet() >= groupTask.appendedItemTasks.size() + groupTask.segmentCnt) {
                LogUtil.i(TAG, "this segment finish");
                if (null != stateCallback) {
                    stateCallback.callbackAdapter.cbProgress();
                }
                groupTask.onSegmentEnd();
            }
        }
    }

    void normalTaskDone(ErrorState errorState) {
        if (ErrorState.Cancel == errorState) {
            LogUtil.i(TAG, "Cancel");
        } else {
            if (ErrorState.Success != errorState) {
                groupTask.failCnt.incrementAndGet();
            } else {
                groupTask.sucCnt.incrementAndGet();
            }
            // finishCnt rises once per result, and every call before the last returns here; with 4
            // items only the fourth goes on to report.
            if (groupTask.finishCnt.incrementAndGet() < groupTask.itemTasks.size()) {
                return;
            }
        }
        //全部完成
        if (null != stateCallback) {
            stateCallback.callbackAdapter.cbProgress();
            // Outcome order: no failures and no cancel gives JobSucDone; a cancel gives
            // JobQueueClear when the group state is -100, else JobCancel; any failure gives
            // JobFailDone.
            if (0 >= groupTask.failCnt.get() && ErrorState.Cancel != errorState) {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobSucDone);
            } else if (ErrorState.Cancel == errorState) {
                stateCallback.callbackAdapter.cbFinish(null, -100 != groupTask.state ? ErrorState.JobCancel : ErrorState.JobQueueClear);
            } else {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDone);
            }
        }
        // Runs whether or not a callback is set.
        groupTask.taskDone();
    }
}
