package com.netease.ntunisdk.base;

/** UniSDK's entry to the file downloader: extendFunc takes a download job as JSON. */
public class SdkDownload {
    private static final String TAG = "UniSDK SdkDownload";

    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
    }
}
