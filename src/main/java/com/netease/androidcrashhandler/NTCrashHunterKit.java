/*
 * Process-wide holder for one Context. sharedKit creates the instance lazily under the class lock,
 * and getContext returns null until setContext is called.
 */
package com.netease.androidcrashhandler;

import android.content.Context;

public class NTCrashHunterKit {
    private static NTCrashHunterKit sKit;
    private Context mContext = null;

    private NTCrashHunterKit() {
    }

    public static synchronized NTCrashHunterKit sharedKit() {
        if (sKit == null) {
            sKit = new NTCrashHunterKit();
        }
        return sKit;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        // Keeps the application context, so a passed Activity is not held alive by the singleton.
        mContext = context.getApplicationContext();
    }
}
