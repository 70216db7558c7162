/*
 * A single no-argument notification for code waiting on a task's completion.
 */
package com.dev.downloader.callback;

/**
 * 整个下载任务（GroupTask）结束
 */
public interface TaskDoneCallback {
    void onDone();
}
