/*
 * Builds a JSON permission request, hands it to the SDK's extend-function entry point, and later
 * reads the JSON result to decide whether every requested permission was granted.
 * requestPermission only sends the request. The answer arrives separately and is checked with
 * handleRequestResult.
 */
package com.netease.ntunisdk.piclib.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送权限授权操作
 */

public class PermissionRequest {
    private static final String TAG = "PermissionRequest";
    /**
     * Same text as the key under which requestPermission stores the request code.
     */
    public static final String REQUEST_CODE = "requestCode";

    public static void requestPermission(Activity baseActivity, int requestCode,
                                         String[] permissions, String positiveText,
                                         String negativeText, String firstText,
                                         String gotoSettingReason, Object... addition) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("methodId", "requestPermission");
        object.put("channel", "netease_permission_kit");
        object.put("requestChannel", "pic_edit");
        object.put("requestCode", requestCode);
        StringBuilder builder = new StringBuilder();
        // Joins the names with commas and no spaces, so {"A","B"} gives "A,B". A null array throws
        // here.
        for (int i = 0; i < permissions.length; i++) {
            if (i == 0) {
                builder.append(permissions[i]);
            } else {
                builder.append(",").append(permissions[i]);
            }
        }
        object.put("permissionName", builder.toString());
        object.put("positiveText", positiveText);
        object.put("negativeText", negativeText);
        object.put("firstText", firstText);
        object.put("isCallGame", true);
        object.put("shouldRetry", false);
        object.put("gotoSetting", true);
        object.put("gotoSettingReason", gotoSettingReason);
        // Extra fields come as key, value pairs. Each even-indexed entry must be a String or the
        // cast throws, and an odd count drops all extras.
        if (addition.length > 0 && addition.length % 2 == 0) {
            for (int i = 0; i < addition.length; i += 2) {
                object.put((String) addition[i], addition[i + 1]);
            }
        }
        // Without an activity the request is sent through the single-argument overload.
        if (baseActivity == null) {
            SdkMgr.getInst().ntExtendFunc(object.toString());
        } else {
            UniSdkUtils.d(TAG, "requestPermission -> base activity: " + baseActivity);
            SdkMgr.getInst().ntExtendFunc(object.toString(), baseActivity);
        }
    }

    public static boolean handleRequestResult(JSONObject result) {
        // 成功授权返回值为0
        int respCode = result.optInt("respCode", -1);
        String resultStr = result.optString("result");
        if (respCode == 0 && !TextUtils.isEmpty(resultStr)) {
            // Each comma-separated entry must parse as an integer: "0,0" returns true, "0,-1"
            // returns false, and a non-numeric entry throws NumberFormatException. A string of
            // only commas splits to an empty array and returns false.
            String[] resultArr = resultStr.split(",");
            if (resultArr.length > 0) {
                for (String rtStr : resultArr) {
                    if (Integer.parseInt(rtStr) != 0) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

}
