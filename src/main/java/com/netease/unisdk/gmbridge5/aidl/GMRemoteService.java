/*
 * Bound service whose binder lets a client register a callback and send string messages to the
 * current GMWebviewActivity. The plain string "destroy" finishes that activity. Any other message
 * is parsed as JSON and routed by its methodId, either to a JavaScript callback run on the UI
 * thread or to onJsCallback. Unknown methodIds and bad JSON are dropped without any error reaching
 * the caller.
 */
package com.netease.unisdk.gmbridge5.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.IRemoteService;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.log.NgLog;

import org.json.JSONObject;

public class GMRemoteService extends Service {

    private static final String TAG = "gm_bridge#ips";

    /**
     * Static, so it is shared across the process; each register call replaces it, and null
     * registrations are ignored, so it keeps the last non-null callback.
     */
    public static IRemoteCallback callback;

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every bind gets the same stub instance held by this service.
        return stub;
    }

    /**
     * Binder calls from another process run on binder threads, which is why the branches that
     * touch the page hand their work to runOnUiThread.
     */
    IRemoteService.Stub stub = new IRemoteService.Stub() {

        @Override
        public void register(IRemoteCallback callback) {

            if (callback == null) {

                return;
            }

            GMRemoteService.callback = callback;
        }

        @Override
        public void send(String data) {

            NgLog.d(TAG, "send :  " + data);

            // This plain string is checked before parsing because it is not JSON.
            if ("destroy".equals(data)) {

                // getInstance can return null when no page activity is live, in which case the
                // message does nothing.
                final GMWebviewActivity GMWebviewActivity = com.netease.unisdk.gmbridge5.activity.GMWebviewActivity.getInstance();

                if (GMWebviewActivity != null) {

                    GMWebviewActivity.finish();
                }

                return;
            }

            try {

                JSONObject jsonObj = new JSONObject(data);

                // optString gives an empty string when the key is missing, so such a message
                // matches no branch.
                final String methodId = jsonObj.optString("methodId");


                if ("gmbridge_call_js".equals(methodId)) {

                    final String params = jsonObj.optString("params");
                    final GMWebviewActivity GMWebviewActivity = com.netease.unisdk.gmbridge5.activity.GMWebviewActivity.getInstance();

                    if (GMWebviewActivity != null) {

                        GMWebviewActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                GMWebviewActivity.jsCallback(params, "gmsdk.gmbridge_call_js");
                            }
                        });
                    }

                } else if ("getUserTicketRes4gm".equals(methodId)) {

                    final String result = jsonObj.optString("result");
                    final GMWebviewActivity GMWebviewActivity = com.netease.unisdk.gmbridge5.activity.GMWebviewActivity.getInstance();

                    // The ticket result is delivered only if the activity holds the name of a
                    // JavaScript function to call back.
                    if (GMWebviewActivity != null && !TextUtils.isEmpty(GMWebviewActivity.getUserTicketCallbackFunc)) {

                        GMWebviewActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                GMWebviewActivity.jsCallback(result, GMWebviewActivity.getUserTicketCallbackFunc);
                            }
                        });
                    }

                } else if ("gmbridgeRes".equals(methodId)) {

                    // Example: {"methodId":"gmbridgeRes","method":"m","result":"r"} looks up the
                    // callback name for "m" and, if one exists, calls jsCallback with "r" and that
                    // name.
                    final String result = jsonObj.optString("result");
                    final String method = jsonObj.optString("method");
                    final GMWebviewActivity GMWebviewActivity = com.netease.unisdk.gmbridge5.activity.GMWebviewActivity.getInstance();

                    if (GMWebviewActivity != null) {

                        // An empty name means no JavaScript handler is waiting for this method, so
                        // the result is dropped.
                        final String callback = GMWebviewActivity.getJScallback(method);

                        if (!TextUtils.isEmpty(callback)) {

                            GMWebviewActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    GMWebviewActivity.jsCallback(result, callback);
                                }
                            });
                        }
                    }
                } else if ("NGWebViewCallbackToWeb".equals(methodId)) {

                    String callbackId = jsonObj.optString("callback_id");
                    final com.netease.unisdk.gmbridge5.activity.GMWebviewActivity GMWebviewActivity = com.netease.unisdk.gmbridge5.activity.GMWebviewActivity.getInstance();

                    if (GMWebviewActivity == null) {

                        NgLog.d(TAG, "NgWebviewActivity is null");
                        return;
                    }

                    // Hands over the whole raw message together with its callback_id, not just one
                    // field.
                    GMWebviewActivity.onJsCallback(callbackId, data);
                }


            } catch (Exception e) {

            }
        }
    };


}
