/*
 * Fetches device identifiers by sending a JSON request that names a methodId to the "deviceInfo"
 * call of the "ngadvert" module in ModulesManager. Neither method uses its Context parameter.
 */
package com.netease.advertSdk.base;

import android.content.Context;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertUtils {

    private static final String TAG = "AdvertUtils";

    /**
     * 获取imei
     *
     * @return imei
     */
    public static String getMobileIMEI(Context context) {

        // Returns "" only when building the request JSON throws.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "getImei");
            return ModulesManager.getInst().extendFunc("ngadvert","deviceInfo", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * 获取设备设备唯一的android id
     *
     * @return android id
     */

    public static String getAndroidId(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Sends isNoAndroidId false, whereas Utils.getUnisdkDeviceId lets the caller choose
            // this flag and asks a different module.
            jsonObject.put("methodId", "getUDID");
            jsonObject.put("isNoAndroidId", false);
            return ModulesManager.getInst().extendFunc("ngadvert","deviceInfo", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

}
