/*
 * Application subclass whose onCreate runs an empty static onCreate hook and then binds
 * GrowthyTracker to the application lifecycle; initDMM is a separate static entry point.
 */
package com.netease.mpay.oversea;

import android.app.Application;
import android.content.Context;

import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class MpayOverseaApplication extends Application {

    public static void initDMM(Context context, int dmmConfig) {
        // A config of -1 skips DmmOlgId initialisation; an initialisation exception is logged, not
        // rethrown.
        if (dmmConfig != -1) {
            try {
                DmmOlgId.initializeSDK(context, dmmConfig);
            } catch (DmmOlgIdInitializeException e) {
                Logger.log(e);
            }
        }
    }

    public static void initLineGame(Application application) {
        GrowthyTracker.getInstance().bindLifecycle(application);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MpayOverseaApplication.onCreate(this);
        initLineGame(this);
    }

    public static void onCreate(Context context) {
    }

}
