package com.netease.download.listener;

import org.json.JSONObject;

/**
 * 旧版（orbit v2）下载接口的回调，DownloadProxy 把 DownloadJobCallback 的事件原样转给它
 */
public interface DownloadListener {

    /**
     * The JSON fields match DownloadJobCallback.onProgress, since events arrive here unchanged.
     */
    void onProgress(JSONObject progressInfo);

    void onFinish(JSONObject finishInfo);
}
