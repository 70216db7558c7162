/*
 * Joins downloaded splits into one file. The first split's file is opened for appending, each
 * later split is streamed onto it in order, and only then are the later split files deleted.
 * process returns Success when there are no splits, and WriteFileError if any copy or the final
 * close fails. On failure it returns before deleting, so every split file stays on disk.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.SplitItemTask;
import com.dev.downloader.utils.LogUtil;

import java.io.File;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 分片都下完后，把第 2..n 片依次追加到第 1 片（即原任务的临时文件），再删除这些分片
 */
public class MergeSplitsIo {

    private static final String TAG = MergeSplitsIo.class.getSimpleName();
    private final ItemTask ref;

    public MergeSplitsIo(ItemTask ref) {
        this.ref = ref;
    }

    public ErrorState process() {
        SplitItemTask[] tasks = ref.tasks;
        if (tasks == null || tasks.length == 0) {
            return ErrorState.Success;
        }
        // The merged result lives at the first split's path, so that split is never copied or
        // deleted.
        File target = new File(tasks[0].downFile.filepath);
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.appendingSink(target));
            for (int i = 1; i < tasks.length; i++) {
                File slice = new File(tasks[i].downFile.filepath);
                Source source = Okio.source(slice);
                try {
                    sink.writeAll(source);
                } finally {
                    source.close();
                }
            }
            // Closing inside the try flushes the buffer, so a failed flush is reported as
            // WriteFileError; nulling sink keeps the finally block from closing it again.
            sink.close();
            sink = null;
        } catch (Exception e) {
            LogUtil.e(TAG, "merge " + ref.downFile + ": " + e);
            return ErrorState.WriteFileError;
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Results of delete are ignored; a split that cannot be removed just stays on disk.
        for (int i = 1; i < tasks.length; i++) {
            new File(tasks[i].downFile.filepath).delete();
        }
        LogUtil.i(TAG, "merged " + tasks.length + " splits into " + target + ", length=" + target.length());
        return ErrorState.Success;
    }
}
