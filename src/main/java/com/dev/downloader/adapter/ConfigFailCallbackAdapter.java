/*
 * Sends a job-type failure for invalid configuration, with -1 counts and the state's fn and
 * description; nothing is sent when the callback or the state is null, and failures are only
 * printed.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import org.json.JSONObject;

//参数校验错误回调
public class ConfigFailCallbackAdapter {

    public static void callbackState(DownloadJobCallback callback, ErrorState es) {
        if (null != callback && null != es) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("code", (int) es.code);
                jsonObject.putOpt("size", -1L);
                jsonObject.putOpt("count", -1);
                jsonObject.putOpt("failed", -1);
                jsonObject.putOpt("filename", es.fn);
                jsonObject.putOpt("filepath", es.fn);
                jsonObject.putOpt("finished", false);
                jsonObject.putOpt("type", "job");
                jsonObject.putOpt("error", es.desc);
                callback.onFinish(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
