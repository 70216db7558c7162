package com.netease.ntunisdk.base;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;

import org.json.JSONObject;

/** UniSDK's entry to the file downloader: extendFunc takes a download job as JSON; its events go to the game's extend listener. */
public class SdkDownload {
    private static final String TAG = "UniSDK SdkDownload";

    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        final SdkBase main = (SdkBase) SdkMgr.getInst();
        if (main == null) {
            UniSdkUtils.e(TAG, "extendFunc: UniSDK has no channel");
            return;
        }
        // the game's activity (the keep-alive service asks it for the notification permission); keeps the debug flag
        DownloadManager.init(main.myCtx, DownloadManager.debugOpen());
        DownloadManager.process(json, new DownloadJobCallback() {
            @Override
            public void onProgress(JSONObject jsonObject) {
                main.extendFuncCall(jsonObject.toString());
            }

            @Override
            public void onFinish(JSONObject jsonObject) {
                main.extendFuncCall(jsonObject.toString());
            }
        });
    }
}
