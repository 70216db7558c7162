package com.netease.ntunisdk.modules.api;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.core.others.Utils;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** The "deviceInfo" module: ids and network facts of this device, answered as strings. */
class DeviceInfoModule {
    private static final String TAG = "UniSDK DeviceInfo";
    private static final String PREFS = "unisdk_device_info";
    private static final String KEY_UUID = "uuid";

    final Context context;
    /** one id per run of the app, ties its reports together */
    private final String transId = UUID.randomUUID().toString();

    DeviceInfoModule(Context context) {
        this.context = context;
    }

    String call(String methodId, JSONObject params) {
        if ("getUDID".equals(methodId)) {
            return getUdid(params.optBoolean("isNoAndroidId", false));
        } else if ("getTransId".equals(methodId)) {
            return transId;
        } else if ("getNetworkType".equals(methodId)) {
            return getNetworkType();
        } else if ("getNetworkInfoJson".equals(methodId)) {
            return getNetworkInfoJson();
        } else if ("getTimeZone".equals(methodId)) {
            return TimeZone.getDefault().getID();
        } else if ("getAreaZone".equals(methodId)) {
            return Locale.getDefault().getCountry();
        } else if ("getImei".equals(methodId)) {
            return getImei();
        } else if ("getMacAddress".equals(methodId)) {
            return "";
        }
        Log.w(TAG, "unknown methodId: " + methodId);
        return "";
    }

    /** the Android id, or (isNoAndroidId, or none) an id made once and kept */
    private String getUdid(boolean isNoAndroidId) {
        if (!isNoAndroidId) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String sub = info.getSubtypeName();
            return TextUtils.isEmpty(sub) ? "mobile" : sub.toLowerCase(Locale.US);
        }
        return info.getTypeName().toLowerCase(Locale.US);
    }

    private String getNetworkInfoJson() {
        JSONObject json = new JSONObject();
        try {
            NetworkInfo info = activeNetwork();
            json.put("type", getNetworkType());
            json.put("isConnected", info != null && info.isConnected());
            json.put("roaming", info != null && info.isRoaming());
        } catch (Exception e) {
            Log.e(TAG, "getNetworkInfoJson: " + e);
        }
        return json.toString();
    }

    private String getImei() {
        if (Build.VERSION.SDK_INT >= 29 || !Utils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Log.w(TAG, "getImei: " + e);
            return "";
        }
    }
}
