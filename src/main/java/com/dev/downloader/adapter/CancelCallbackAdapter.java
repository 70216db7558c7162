/*
 * Reports a job-level state, such as a cancellation, to a callback outside any running
 * CallbackAdapter. Fixed fields are filled with -1, false and the state's fn and description, and
 * then every entry of an optional caller object is copied in, overriding those defaults. If the
 * result still has no orbitid, one is made from a new session id. Nothing is sent when the
 * callback or state is null, and failures are only printed.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.SessionId;

import java.util.Iterator;

import org.json.JSONObject;

public class CancelCallbackAdapter {

    public static void callbackState(DownloadJobCallback callback, ErrorState es) {
        callbackState(null, callback, es);
    }

    public static void callbackState(JSONObject object, DownloadJobCallback callback, ErrorState es) {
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
                if (object != null) {
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        jsonObject.putOpt(key, object.opt(key));
                    }
                }
                if (!jsonObject.has("orbitid")) {
                    jsonObject.putOpt("orbitid", OrbitId.newInstance(SessionId.newInstance()).value());
                }
                callback.onFinish(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
