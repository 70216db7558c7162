/*
 * Handles the RestartApp extend id by starting the app's own launch activity in a freshly cleared
 * task and then ending the current process; the method id and JSON contents are not read.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class RestartApp implements ExtendFuncManager.ExtendFuncInterface {
    private static final String TAG = "RestartApp";

    private static final String[] METHODIS = {
            "RestartApp"
    };


    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }

    @Override
    public void extendFunc(String methodid, JSONObject json, final SdkBase sdk, Context context) {
        try {
            UniSdkUtils.i(TAG, "restartApp");
            restartApp(context);
        } catch (Exception e) {
            // Errors such as a missing launch intent are only printed, and the process keeps
            // running.
            e.printStackTrace();
        }
    }

    @Override
    public void extendFunc(String methodid, JSONObject json, SdkBase sdk, Context context, Object... args) {

    }

    private void restartApp(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // addFlags then throws into the caller's catch.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK with it removes the
        // existing task so the launch activity becomes its only entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        // The start request is sent before the process is killed; System.exit follows as a second
        // way to end the process if it is still running.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }
}
