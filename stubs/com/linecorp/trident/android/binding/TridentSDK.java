// Stands in for LINE Game SDK (Trident)'s TridentSDK (not served): starting the SDK always works.
package com.linecorp.trident.android.binding;

import android.app.Activity;

import java.util.Vector;

public class TridentSDK {
    private static final TridentSDK instance = new TridentSDK();
    private static Activity activity;
    private boolean initialized;

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static TridentSDK getInstance() {
        return instance;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Calls back before returning, unlike the SDK's asynchronous start.
     */
    public void initialize(Vector<TridentConfiguration> configurations, CallBackListener2<Boolean, Error> callback) {
        boolean ok = configurations != null && !configurations.isEmpty();
        synchronized (this) {
            initialized = ok;
        }
        if (callback != null) {
            callback.onCallback(ok, ok ? null : new Error(-1, "no configuration"));
        }
    }
}
