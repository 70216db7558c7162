/*
 * Handles a multi-range parent task and then each of its child tasks in turn, choosing a processor
 * per task. Any failure among them makes the overall result MultiRangeError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

/**
 * processes a multi-range parent task and each of its child tasks
 */
public class ClientMergeFileIo extends AbstractDownFileIo {

    private static final String TAG = ClientMergeFileIo.class.getSimpleName();

    private final ItemTask ref;

    public ClientMergeFileIo(ItemTask ref) {
        super(ref.downFile);
        this.ref = ref;
    }

    @Override
    public ErrorState process() {

        ErrorState result = ErrorState.Success;

        ErrorState state = process(ref);

        if (ErrorState.Success != state) {

            LogUtil.w(TAG, state + "," + ref.downFile);
            // A failed parent loses its temporary file, but its children are still processed.
            ref.downFile.tryDeleteTmp();

            result = state;
        }

        for (ItemTask child : ref.multiChildTasks) {

            state = process(child);

            // Each child keeps its own outcome; the parent's finishState is left to the caller
            // through the return value.
            child.finishState = state;

            if (ErrorState.Success != state) {

                LogUtil.w(TAG, state + "," + child.downFile);

                result = state;
            }
        }

        // Example: the parent succeeds but one child returns WriteFileError, so the whole run
        // returns MultiRangeError.
        return (ErrorState.Success != result ? ErrorState.MultiRangeError : result);
    }

    private ErrorState process(ItemTask task) {
        ErrorState result;

        // RAM mode is checked first, so a list-type file in RAM mode still goes to
        // InternalBytesIo.
        if (task.downFile.base.rammode) {
            result = new InternalBytesIo(task).process();

        } else if (task.downFile.isListType()) {
            result = new ListFileIo(task.downFile).process();

        } else {
            result = new NormalFileIo(task.downFile).process();
        }

        return result;
    }
}
