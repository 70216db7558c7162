/*
 * Reads the device's last WiFi scan results into JSON objects with bssid, ssid and level, and
 * caches them so getArray can hand the same list out later without scanning again. Both methods
 * lock the cache, so a reader never sees it half replaced.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近 WiFi 列表，随定位一起提交给 lbs 服务器.
 */
class WifiListUtil {
    private static final String TAG = "WifiListUtil";

    /**
     * 上次扫描得到的 WiFi 列表.
     */
    private static final List<JSONObject> sWifiList = new ArrayList<JSONObject>();

    /**
     * 取一次扫描结果，并记下作为已有列表.
     */
    static JSONArray acquireSingleWifiList(Context context) {
        // A missing WifiManager, a missing permission or a JSON error leaves this list empty or
        // partly filled; it is still returned and still replaces the cache.
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = null == wifiManager ? null : wifiManager.getScanResults();
            if (null != results) {
                for (ScanResult r : results) {
                    JSONObject wifi = new JSONObject();
                    wifi.put("bssid", r.BSSID);
                    wifi.put("ssid", r.SSID);
                    wifi.put("level", r.level);
                    list.add(wifi);
                }
            }
        } catch (SecurityException e) {
            UniSdkUtils.w(TAG, "no permission to scan wifi: " + e.getMessage());
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        // The clear and the add happen under one lock, so getArray sees either the old list or the
        // new one.
        synchronized (sWifiList) {
            sWifiList.clear();
            sWifiList.addAll(list);
        }
        return new JSONArray(list);
    }

    /**
     * 仅从已有列表中重新构造一个列表.
     */
    static JSONArray getArray() {
        // Before any scan this yields an empty array.
        synchronized (sWifiList) {
            return new JSONArray(sWifiList);
        }
    }
}
