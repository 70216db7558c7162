/*
 * Forwards download jobs to the DownloadManager engine and initializes the engine lazily with the
 * first Context an entry point receives. The two request methods each serialize the job JSON to
 * text and relay the engine's progress and finish callbacks to the caller's listener. Static
 * helpers read the session id and cancel all jobs, logging what the cancellation reports.
 */
package com.netease.download.downloader;

import android.content.Context;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.netease.download.listener.DownloadListener;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class DownloadProxy {
    private final static String TAG = "DownloadProxy-for-compact";
    private static DownloadProxy instance = null;

    /**
     * Set after the first DownloadManager.init call, so later calls with any Context skip the init
     * step.
     */
    private static boolean init = false;

    /**
     * The instance is created on the first call and holds no state of its own.
     */
    public static DownloadProxy getInstance() {
        if (instance == null) {
            instance = new DownloadProxy();
        }
        return instance;
    }

    private DownloadProxy() {
    }

    public static String getCurrentSessionId() {
        return DownloadManager.getCurrentSessionId();
    }

    public void asyncDownloadArray(Context ctx, JSONObject downloadInfoJArray,
                                   DownloadListener pListener) {
        if (!init) {
            DownloadManager.init(ctx);
            init = true;
        }
        // The JSON is passed as a string; each callback goes to pListener unchanged, so a null
        // listener throws when the engine calls back.
        DownloadManager.process(downloadInfoJArray.toString(),
                new DownloadJobCallback() {
                    @Override
                    public void onProgress(JSONObject progressInfo) {
                        pListener.onProgress(progressInfo);
                    }

                    @Override
                    public void onFinish(JSONObject finishInfo) {
                        pListener.onFinish(finishInfo);
                    }
                });
    }

    public static synchronized void stopAll() {
        // Cancellation results are only logged and are passed to no caller listener.
        DownloadManager.cancelAll(new DownloadJobCallback() {
            @Override
            public void onProgress(JSONObject progressInfo) {
                UniSdkUtils.i(TAG, "stopAll-onProgress: " + progressInfo);
            }

            @Override
            public void onFinish(JSONObject finishInfo) {
                UniSdkUtils.i(TAG, "stopAll-onFinish: " + finishInfo);
            }
        });
    }

    public static void clearDownloadId(Context ctx, String productId) {
        // Beyond the warning, this method only makes sure the engine is initialized.
        UniSdkUtils.w(TAG, "orbitv3 will do nothing");
        if (!init) {
            DownloadManager.init(ctx);
            init = true;
        }
    }

    /**
     * Does the same steps as asyncDownloadArray: lazy init, then process with the callbacks
     * forwarded.
     */
    public void downloadFunc(Context ctx, JSONObject downloadInfoJArray,
                             DownloadListener pListener) {
        if (!init) {
            DownloadManager.init(ctx);
            init = true;
        }
        DownloadManager.process(downloadInfoJArray.toString(),
                new DownloadJobCallback() {
                    @Override
                    public void onProgress(JSONObject progressInfo) {
                        pListener.onProgress(progressInfo);
                    }

                    @Override
                    public void onFinish(JSONObject finishInfo) {
                        pListener.onFinish(finishInfo);
                    }
                });
    }
}
