/*
 * Checks each child segment of a combined download after its body is written, choosing per child
 * the in-memory, list or normal file check. Every child is checked even after a failure, and each
 * child's finishState is set. Any failure makes the whole result MultiRangeError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

/**
 * 边下边合并
 */
public class EdgeComboFileIo extends AbstractDownFileIo {

    private static final String TAG = EdgeComboFileIo.class.getSimpleName();
    private final ItemTask ref;

    public EdgeComboFileIo(ItemTask parent) {
        super(parent.downFile);
        ref = parent;
    }

    @Override
    public ErrorState process() {
        ErrorState state = ErrorState.Success;
        ItemTask[] children = ref.multiChildTasks;
        for (ItemTask child : children) {
            ErrorState tmp = process(child);
            child.finishState = tmp;    //简单粗鲁的处理
            if (ErrorState.Success != tmp) {    //有一个段有错误，最后也算失败
                LogUtil.w(TAG, tmp + "," + child.downFile);
                state = tmp;
            }
        }
        // The specific child error is only logged and stored on that child; the parent sees
        // MultiRangeError.
        return (ErrorState.Success != state) ? ErrorState.MultiRangeError : state;
    }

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
