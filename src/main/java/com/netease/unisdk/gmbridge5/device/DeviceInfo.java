/*
 * Plain data holder for device details, which toJson turns into one flat JSON object string with
 * snake_case keys.
 */
package com.netease.unisdk.gmbridge5.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页 csa/info 取到的设备信息
 */
public class DeviceInfo {
    public String model;
    public String brand;
    public String osVersion;
    public int sdkInt;
    public String packageName;
    public String appVersion;
    public String language;
    public String network;
    public int screenWidth;
    public int screenHeight;
    public int batteryLevel = -1;
    public String batteryStatus = "unknown";

    /**
     * Null string fields are dropped rather than written, because org.json's put removes the key
     * for a null value; ints always appear, with battery_level as -1 when unset.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("model", model);
            json.put("brand", brand);
            // The os key is fixed to android, with no field behind it.
            json.put("os", "android");
            json.put("os_version", osVersion);
            json.put("sdk_int", sdkInt);
            json.put("package_name", packageName);
            json.put("app_version", appVersion);
            json.put("language", language);
            json.put("network", network);
            json.put("screen_width", screenWidth);
            json.put("screen_height", screenHeight);
            json.put("battery_level", batteryLevel);
            json.put("battery_status", batteryStatus);
        } catch (JSONException e) {
            // keys are not null
        }
        return json.toString();
    }
}
