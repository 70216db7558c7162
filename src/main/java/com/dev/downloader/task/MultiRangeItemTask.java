/*
 * Wraps an existing ItemTask in a subclass that takes over its file, group, multi-range role,
 * child list, group report and callback, so that a multi-range parent can pass its finish and
 * error events to its children. On finish, a parent forwards onFinish to each child before running
 * its own. On error, a parent leaves multi-range mode and restarts itself and each child
 * separately.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.utils.LogUtil;

public class MultiRangeItemTask extends ItemTask{
    public MultiRangeItemTask(ItemTask task) {
        // The child list, callback and group report are assigned by reference, so the wrapper and
        // the wrapped task see the same objects.
        super(task.downFile,task.groupRef.get());
        this.multiRangeState = task.multiRangeState;
        this.multiRange = task.multiRange;
        this.multiChildTasks = task.multiChildTasks;
        this.groupReport = task.groupReport;
        this.callback = task.callback;
    }

    @Override
    public void onFinish() {
        if(MultiRangeState.Parent==this.multiRangeState){
            LogUtil.i(getClass().getSimpleName(),"onFinish - "+finishState);
            // Each child finishes before super.onFinish runs for the parent.
            for(ItemTask itemTask : this.multiChildTasks){
                itemTask.onFinish();
            }
        }
        super.onFinish();
    }

    @Override
    public void onError() {
        if(MultiRangeState.Parent==this.multiRangeState){
            LogUtil.w(getClass().getSimpleName(),"onError - "+finishState);
            // The parent's mirror index becomes -1 and each child's becomes 1. Every task is reset
            // to None and has its temp file deleted before restart, so each one retries as a plain
            // download.
            this.downFile.setMirrorIndex((short)-1);
            this.multiRangeState = MultiRangeState.None;
            this.downFile.tryDeleteTmp();
            this.restart();
            for(ItemTask itemTask : this.multiChildTasks){
                itemTask.downFile.setMirrorIndex((short)1);
                itemTask.multiRangeState = MultiRangeState.None;
                itemTask.downFile.tryDeleteTmp();
                itemTask.restart();
            }
            // Once restarted, the children are no longer tracked by this parent.
            this.multiChildTasks=null;
        }else{
            super.onError();
        }
    }

    public void print(){
        try {
            if(this.multiRange!=null) {
                // For a range such as "100-600" this logs 500. A malformed range makes parsing or
                // indexing throw, and the catch ignores that.
                String[] ranges = multiRange.split("-");
                LogUtil.i("Merger", "size after merge: " + (Long.parseLong(ranges[1]) - Long.parseLong(ranges[0])));
            }
        }catch (Throwable t){
            //ignore
        }
    }
}
