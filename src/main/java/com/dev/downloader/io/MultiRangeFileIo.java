/*
 * Checks a multi-range download after transfer: first the parent's own segment, then each child,
 * each with the in-memory, list or normal file check. The parent's finishState is not written
 * here, but every child's is. Any failure turns the result into MultiRangeError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

public class MultiRangeFileIo extends AbstractDownFileIo {

    private static final String TAG = MultiRangeFileIo.class.getSimpleName();
    private final ItemTask ref;

    public MultiRangeFileIo(ItemTask parent) {
        super(parent.downFile);
        ref = parent;
    }

    @Override
    public ErrorState process() {
        ErrorState state = ErrorState.Success;

        ErrorState tmp = process(ref);
        if (ErrorState.Success != tmp) {
            LogUtil.w(TAG, tmp + "," + ref.downFile);
            state = tmp;
        }

        ItemTask[] children = ref.multiChildTasks;
        // All children are checked even after an earlier failure, so each child's finishState
        // reflects its own check.
        for (ItemTask child : children) {
            tmp = process(child);
            child.finishState = tmp;    //简单粗鲁的处理
            if (ErrorState.Success != tmp) {   //写文件有一个有问题，最后也算失败
                LogUtil.w(TAG, tmp + "," + child.downFile);
                state = tmp;
            }
        }

        return (ErrorState.Success != state) ? ErrorState.MultiRangeError : state;
    }

    /**
     * rammode takes precedence over list type, and everything else gets the normal file check.
     */
    private ErrorState process(ItemTask itemTask) {
        if (itemTask.downFile.base.rammode) {
            return new InternalBytesIo(itemTask).process();
        } else if (itemTask.downFile.isListType()) {
            return new ListFileIo(itemTask.downFile).process();
        } else {
            return new NormalFileIo(itemTask.downFile).process();
        }
    }

}
