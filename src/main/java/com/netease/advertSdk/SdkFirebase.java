/*
 * Forwards custom events to Firebase Analytics, turning a JSON parameter string into a Bundle.
 * init caches the context and tries to get the analytics instance. handleCustomEvent retries that
 * lookup with the cached context if it failed, drops non-JSON params, and catches every Throwable
 * so errors are only printed.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.netease.advertSdk.base.JsonUtils;

public class SdkFirebase {
    private static Context ctx;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static final String TAG = "AdvertFirebase";

    public static void init(Context context) {
        ctx = context;
        try {
            // Failures are caught here so init never throws; mFirebaseAnalytics then stays null
            // until handleCustomEvent retries.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public static void handleCustomEvent(String eventName, String params) {
        Log.d(TAG, "handleCustomEvent");
        try {
            if(mFirebaseAnalytics==null) {
                Log.e(TAG, "mFirebaseAnalytics is null, reinit");
                // This retry uses the context stored by init, so init must have run first.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            }

            if(!JsonUtils.isJson(params)) {
                Log.e(TAG, "params is not jsonStr");
                return;
            }

            Bundle bundle = JsonUtils.jsonStringToBundle(params);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
}
