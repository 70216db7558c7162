/*
 * Default thread count by tier and available cores; e.g. with 8 cores Low gives 2, Balance 4, Good
 * 8 and Performance 16.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.ThreadMode;

/**
 * 按cpu核数和档位给出默认下载线程数
 */
public class CpuCoreUtil {

    public static int getThreadNum(ThreadMode mode) {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        switch (mode) {
            case Low:
                return Math.max(1, cores / 4);
            case Good:
                return Math.max(2, cores);
            case Performance:
                return Math.max(4, cores * 2);
            default:
                return Math.max(2, cores / 2);
        }
    }
}
