/*
 * Keeps a process-wide static file count, starting at zero, read through a static getter.
 */
package com.netease.download.listener;

/**
 * 旧版任务的文件总数，上报时读取
 */
public class DownloadListenerProxy {
    private static int mTotalFileCount = 0;

    public static int getmTotalFileCount() {
        return mTotalFileCount;
    }
}
