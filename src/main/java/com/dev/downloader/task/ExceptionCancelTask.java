/*
 * Stops a GroupTask's items after a fatal error and reports the outcome. cancelForException()
 * picks append or normal handling by base.appendmode. Both paths set the group state to 12 and do
 * nothing when it is already 12, so a second error does not cancel and report again. Each
 * cancelled item's finishState is replaced with the given errorState, while the job-level callback
 * gets jobErrorState or, for a network error in append mode, AppendCancelForNetwork.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;

public class ExceptionCancelTask {

    private static final String TAG = "ExceptionCancelTask";
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;

    ExceptionCancelTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void cancelForException(ErrorState jobErrorState, ErrorState errorState) {
        if (groupTask.base.appendmode) {
            appendCancelForException(jobErrorState, errorState);
        } else {
            normalCancelForException(jobErrorState, errorState);
        }
    }

    void normalCancelForException(ErrorState jobErrorState, ErrorState errorState) {
        if (groupTask.itemTasks != null && groupTask.itemTasks.size() > 0 && 12 != groupTask.state) {
            groupTask.state = 12;
            for (ItemTask item : groupTask.itemTasks) {
                item.cancel();
                item.finishState = errorState;
            }
            // Counts are forced to the end state: every item not already successful becomes a
            // failure and finishCnt equals the item count; 10 items with 4 successes give failCnt
            // 6.
            groupTask.failCnt.set(groupTask.itemTasks.size() - groupTask.sucCnt.get());
            groupTask.finishCnt.set(groupTask.itemTasks.size());
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, jobErrorState);
                groupTask.taskDone();
            }
        }
    }

    void appendCancelForException(ErrorState jobErrorState, ErrorState errorState) {
        if (12 != groupTask.state) {
            if (groupTask.appendedItemTasks != null && groupTask.appendedItemTasks.size() > 0) {
                groupTask.state = 12;
                int i = 0;
                for (ItemTask item : groupTask.appendedItemTasks) {
                    // Successes are counted before finishState is overwritten, and failCnt is
                    // added to rather than set, so counts from earlier segments are kept.
                    if (ErrorState.Success == item.finishState) {
                        i++;
                    }
                    item.cancel();
                    item.finishState = errorState;
                }
                groupTask.failCnt.addAndGet(groupTask.appendedItemTasks.size() - i);
            }
            if (null != stateCallback) {
                // Only SpaceNotEnough ends the whole job; LinkError ends just this segment as
                // AppendCancelForNetwork; any other errorState sends no callback.
                switch (errorState) {
                    case SpaceNotEnough:
                        stateCallback.callbackAdapter.cbFinish(null, jobErrorState);
                        groupTask.taskDone();
                        break;
                    case LinkError:
                        stateCallback.callbackAdapter.cbFinish(null, ErrorState.AppendCancelForNetwork);
                        groupTask.onSegmentEnd();
                        break;
                }
            }
        }
    }
}
