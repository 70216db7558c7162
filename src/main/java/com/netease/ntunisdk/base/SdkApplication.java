package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

/** A channel's hooks into the app's Application (NtSdkApplication calls both). */
public abstract class SdkApplication {
    protected Context myCtx;

    public SdkApplication(Context ctx) {
        myCtx = ctx;
    }

    public void handleOnApplicationAttachBaseContext(Context base, Application app) {
    }

    public void handleOnApplicationOnCreate(Context base, Application app) {
    }

    public abstract String getChannel();
}
