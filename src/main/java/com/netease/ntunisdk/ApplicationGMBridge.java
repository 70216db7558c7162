/*
 * Application hook for the "gmbridge" channel that, on Android P and later, gives every process
 * other than the main one its own WebView data directory. A process counts as secondary when its
 * name differs from the package name, which is the main process's name by default. getChannel
 * reports the fixed channel name.
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.netease.ntunisdk.base.SdkApplication;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

public class ApplicationGMBridge extends SdkApplication {
    private static final String TAG = "UniSDK ApplicationGMBridge";

    public ApplicationGMBridge(Context context){
        super(context);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void handleOnApplicationOnCreate(Context base, Application app) {
        Log.i(TAG, "onCreate...");
        //Android P 多进程独立WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = base.getPackageName();
            if (!packageName.equals(processName)) {
                WebView mWebView = GMWebviewActivity.mWebView;
                // WebView.setDataDirectorySuffix must be called before WebView is first used in a
                // process, and since Android P processes cannot share one WebView data directory.
                // Suffixing with the process name keeps them apart.
                WebView.setDataDirectorySuffix(Application.getProcessName());
            }
        }
    }

    @Override
    public String getChannel() {
        return "gmbridge";
    }
}
