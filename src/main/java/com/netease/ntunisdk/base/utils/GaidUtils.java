/*
 * Reads the advertising id by reflection on a new background thread, so the app needs no
 * compile-time link to the ads library, and caches it in a volatile static field that all threads
 * share. A caller gets the cached id at once, or "" now and the id later through its callback.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Method;

/** The Google advertising id, read once through play-services-ads-identifier when the app has it. */
public class GaidUtils {
    private static final String TAG = "UniSDK GaidUtils";
    private static volatile String sGaid;

    public interface Callback {
        void done(String gaid);
    }

    /** @return the id read before, else "" and callback.done gets it once it is read */
    public static String getCachedGaid(final Callback callback) {
        // A cached id is returned directly, and the callback is never called on this path.
        if (!TextUtils.isEmpty(sGaid)) {
            return sGaid;
        }
        final Context ctx = SdkMgr.getContext();
        // Each call made before a read succeeds starts its own thread, so callers that come at
        // once each start a separate read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gaid = "";
                try {
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx);
                    Method getId = info.getClass().getMethod("getId");
                    gaid = String.valueOf(getId.invoke(info));
                    // The cache is set only on success, so after any failure sGaid stays empty and
                    // the next call tries again.
                    sGaid = gaid;
                } catch (ClassNotFoundException e) {
                    UniSdkUtils.i(TAG, "no ads identifier library in the app");
                } catch (Throwable e) {
                    UniSdkUtils.w(TAG, "gaid: " + e);
                }
                if (callback != null) {
                    // The callback runs on the worker thread, not the caller's, and gets "" when
                    // the read failed.
                    callback.done(gaid);
                }
            }
        }, "GaidUtils").start();
        return "";
    }
}
