package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * 下载任务对外回调
 */
public interface DownloadJobCallback {

    /**
     * 进度 {downloadid, orbitid, progress, size, bytes, speed, cost}
     */
    void onProgress(JSONObject jsonObject);

    /**
     * 单文件、任务或全局状态 {downloadid, orbitid, code, filename, filepath, type, error, ...}
     */
    void onFinish(JSONObject jsonObject);
}
