/*
 * Lazily creates one process-wide holder whose single TaskHandle is made along with it and is
 * returned unchanged by every getTaskHandle call, so all callers share the same handle.
 */
package com.netease.download.downloader;

/**
 * 持有当前任务的 TaskHandle
 */
public class TaskHandleOp {
    private static TaskHandleOp sTaskHandleOp;

    private TaskHandle mTaskHandle = new TaskHandle();

    private TaskHandleOp() {
    }

    public static synchronized TaskHandleOp getInstance() {
        if (sTaskHandleOp == null) {
            sTaskHandleOp = new TaskHandleOp();
        }
        return sTaskHandleOp;
    }

    public TaskHandle getTaskHandle() {
        return mTaskHandle;
    }
}
