/*
 * Application hook for the "extend" channel. On attach it passes the base context to
 * ExtendStartupRecord and then logs, and on create it only logs. getChannel reports the fixed
 * channel name.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationExtend extends SdkApplication {

    private static final String LOG_TAG = "ApplicationExtend";

    public ApplicationExtend(Context context){
        super(context);
    }
    @Override
    public void handleOnApplicationAttachBaseContext(Context base, Application app){
        // The startup record is made before logging, at the attach stage, so it runs ahead of
        // onCreate.
        ExtendStartupRecord.onAttachBaseContext(base);
        Log.d(LOG_TAG, "handleOnApplicationAttachBaseContext...");
    }
    @Override
    public void handleOnApplicationOnCreate(Context base, Application app){
        Log.d(LOG_TAG, "NtSdkApplication onCreate...");
    }
    @Override
    public String getChannel() {return "extend";}
}
