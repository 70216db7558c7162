package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * Receives download lifecycle events. onFinish and onError carry the ItemTask concerned. The other
 * events carry no task, and a retry reports its count as a short.
 */
public interface StateCallback {

    /**
     * 准备开始下载任务
     */
    void onJobStart();

    /**
     * 任务完成
     * @param itemTask 最后的ItemTask信息
     */
    void onFinish(ItemTask itemTask);

    /**
     * 下载过程中遇到错误
     */
    void onError(ItemTask itemTask, ErrorState errorState);

    /**
     * 下载过程中，空间不足
     */
    void onSpaceNotEnough();

    /**
     * 下载过程中，发生失败重试
     * @param retryCount: 重试次数
     */
    void onDownloadRetry(short retryCount);

    /**
     * 下载请求开始
     */
    void onRequestStart();

    /**
     * 网络出错
     */
    void onNetworkLost();

    /**
     * 下载本地校验
     */
    void onLocalCheck();

    /**
     * 通知外部当前下载进度
     */
    void onProgress();

}
