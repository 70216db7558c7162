/*
 * While the base context is attached, builds one SdkApplication for each "application" entry in
 * the channel list by calling its Context constructor reflectively. It then forwards
 * attachBaseContext and onCreate to each of them in list order. Android calls attachBaseContext
 * before onCreate, so the list is complete by the time onCreate runs.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

import com.netease.androidcrashhandler.NTCrashHunterKit;

import java.util.ArrayList;
import java.util.List;

/** The app's Application: makes the SdkApplication of each channel in the channel list and calls its hooks. */
public class NtSdkApplication extends Application {
    private static final String TAG = "UniSDK NtSdkApplication";

    private final List<SdkApplication> sdkApplications = new ArrayList<SdkApplication>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (String[] entry : SdkMgr.readChannelList(base)) {
            if (!"application".equals(entry[0])) {
                continue;
            }
            // A class absent from the build is skipped with a warning; any other failure is
            // logged, and that channel gets no hooks.
            try {
                sdkApplications.add((SdkApplication) Class.forName(entry[1])
                        .getConstructor(Context.class).newInstance(base));
            } catch (ClassNotFoundException e) {
                UniSdkUtils.w(TAG, "application not in the build: " + entry[1]);
            } catch (Throwable e) {
                UniSdkUtils.e(TAG, "application " + entry[1] + " failed: " + e);
            }
        }
        for (SdkApplication sdkApp : sdkApplications) {
            sdkApp.handleOnApplicationAttachBaseContext(base, this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The crash kit gets the context before any channel's onCreate hook runs.
        NTCrashHunterKit.sharedKit().setContext(this);
        for (SdkApplication sdkApp : sdkApplications) {
            sdkApp.handleOnApplicationOnCreate(this, this);
        }
    }
}
