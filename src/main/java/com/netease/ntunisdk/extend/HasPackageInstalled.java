/*
 * Checks whether an app with the given package name is installed and returns the answer as
 * "result" on the caller's JSON. Three ids route here. The callback_mode field chooses the reply
 * path: native replies go through sdkBase.extendFuncCall, and web replies go through
 * SdkMgr.ntExtendFunc under the methodId "NGWebViewCallbackToWeb". A mode can trigger both.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class HasPackageInstalled implements ExtendFuncManager.ExtendFuncInterface {

    private final static String TAG = "HasPackageInstalled";
    private final static int MAX_RETRY = 3;

    private static final String[] METHODIS = new String[]{ "hasPackageInstalled", "HasPackageInstalled", "hasAppInstalled" };

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }

    @Override
    public void onResume(SdkBase sdkBase, Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        try {
            String callbackMode = jsonObject.optString("callback_mode");
            // Without "appId", the check targets this app's own package name.
            String appId = jsonObject.optString("appId", context.getPackageName());
            jsonObject.putOpt("result", hasPackageInstalled(context, appId, 1));

            UniSdkUtils.i(TAG, "callback_mode: " + callbackMode);
            // This logs the result of a second, separate lookup rather than the stored result.
            UniSdkUtils.i(TAG, "app install result: " + hasPackageInstalled(context, appId, 1));

            // An empty mode, or one containing "native", replies natively. A mode such as
            // "native,web" triggers both branches, and the web one overwrites methodId first.
            if (TextUtils.isEmpty(callbackMode) || callbackMode.contains("native")) {
                sdkBase.extendFuncCall(jsonObject.toString());
            }
            if (!TextUtils.isEmpty(callbackMode) && callbackMode.contains("web")) {
                jsonObject.putOpt("methodId", "NGWebViewCallbackToWeb");
                SdkMgr.getInst().ntExtendFunc(jsonObject.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any lookup exception, such as NameNotFoundException, is retried. retry starts at 1 and
     * recursion stops at MAX_RETRY, so there are at most three attempts before returning false.
     */
    private static boolean hasPackageInstalled(Context context, String appId, int retry) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(appId, PackageManager.GET_META_DATA);
            UniSdkUtils.i(TAG, "hasPackageInstalled, info=" + info);
            return info != null;
        }catch(Exception e) {
            UniSdkUtils.w(TAG, ""+e.getMessage());

            if (retry < (MAX_RETRY )) {
                return hasPackageInstalled(context, appId,retry+1);
            } else {
                return false;
            }
        }
    }
}
