package com.dev.downloader.callback;

/**
 * HEAD 请求（或无需 HEAD）完成
 */
public interface HeadDoneCallback {
    /**
     * Takes no arguments, so the HEAD result itself is not passed here.
     */
    void onDone();
}
