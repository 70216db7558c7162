package com.netease.ntunisdk.base.utils;

import org.json.JSONObject;

import java.util.Map;
import java.util.regex.Pattern;

public class StrUtil {
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");

    /** the app's UniSDK server key (UNISDK_SERVER_KEY of its config) */
    private static String sKey = "";

    public static void setKey(String key) {
        sKey = key == null ? "" : key;
    }

    /** a config value as it may go into an http request: trimmed, without line breaks or tabs */
    public static String validate(String val) {
        if (val == null) {
            return null;
        }
        return val.replaceAll("[\\r\\n\\t]", "").trim();
    }

    /** whether a config file is base64 (then it is decoded before it is read as JSON) */
    public static boolean isBase64(String str) {
        if (str == null) {
            return false;
        }
        String s = str.replaceAll("\\s", "");
        return s.length() > 0 && s.length() % 4 == 0 && BASE64.matcher(s).matches();
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : JSONObject.wrap(e.getValue()));
            } catch (Exception ex) {
                // a key JSON cannot hold is left out
            }
        }
        return json;
    }

    public static JSONObject mapStrToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, String> e : map.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
            } catch (Exception ex) {
                // a key JSON cannot hold is left out
            }
        }
        return json;
    }
}
