/*
 * Converts between org.json values, Java maps and lists, and Android Bundles. jsonToMap turns
 * nested objects into maps and arrays into lists at every depth. jsonStringToBundle flattens only
 * the top level into typed Bundle entries, storing nested objects as JSON text and arrays as
 * string arrays. bundle2Map copies Bundle entries back into a map, obj2str keeps only text-like
 * values, and isJson tests whether a string parses as a JSON object.
 */
package com.netease.advertSdk.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

    public static final String TAG = "JsonUtils";

    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        // JSONObject.NULL gives an empty map rather than a conversion.
        if(object != JSONObject.NULL) {
            retMap = toMap(object);
        }
        return retMap;
    }
    /**
     * Recurses through nested values. For example, {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}. JSON
     * null values stay as JSONObject.NULL.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Keeps String values as they are and JSONObject values as their JSON text, and drops every
     * other type. That includes numbers and the maps and lists made by jsonToMap, so {a="x", b=1,
     * c={...}} gives {a="x"}. A null map gives an empty result.
     */
    public static Map<String, String> obj2str(Map<String, Object> objMap) {
        Map<String, String> dMap = new HashMap<>();
        if (objMap != null) {
            for (Map.Entry<String, Object> entry : objMap.entrySet()) {
                try {
                    if (entry.getValue() instanceof String) {
                        dMap.put(entry.getKey(), (String) entry.getValue());
                    }else if (entry.getValue() instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) entry.getValue();
                        UniSdkUtils.d(TAG, "json value:" + jsonObject.toString());
                        dMap.put(entry.getKey(), jsonObject.toString());
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        return dMap;
    }

    /**
     * Returns null when the string is not a valid JSON object, and an empty Bundle for "{}".
     */
    public static Bundle jsonStringToBundle(String jsonString) {
        try {
            JSONObject jsonObject = toJsonObject(jsonString);
            return jsonToBundle(jsonObject);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject toJsonObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * Chooses the Bundle setter from the runtime type of each value. JSONObject.NULL is not null,
     * so it reaches the last branch and is stored as the string "null". An exception part-way
     * through is printed, and the entries already added are still returned.
     */
    private static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle result = new Bundle();
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = jsonObject.opt(key);
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    result.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    result.putFloat(key, (Float) value);
                } else if (value instanceof JSONObject) {
                    result.putString(key,value.toString());
                } else if (value instanceof JSONArray) {
                    // Each array element becomes its toString text, so [1,"a",true] becomes
                    // {"1","a","true"}. Nested arrays or objects become their JSON text.
                    JSONArray jsonArray = (JSONArray) value;
                    String[] array = new String[jsonArray.length()];
                    for (int i=0; i!=jsonArray.length();++i) {
                        Object element = jsonArray.opt(i);
                        if (element != null) {
                            array[i] = element.toString();
                        } else {
                            array[i] = "";
                        }
                    }
                    result.putStringArray(key, array);
                } else {
                    result.putString(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shallow copy: each value is whatever object the Bundle holds. A null or empty bundle gives
     * an empty map.
     */
    public static Map<String, Object> bundle2Map(Bundle bundle){
        Map<String, Object> valueMap = new HashMap<>();
        if (bundle != null){
            Set<String> keySet = bundle.keySet();
            if (keySet != null && !keySet.isEmpty()) {
                for (String key : keySet) {
                    valueMap.put(key, bundle.get(key));
                }
            }
        }
        return valueMap;
    }

    public static boolean isJson(String content) {
        try {
            // Requires a leading "{", so "[1]" or " {}" returns false even though a JSONArray
            // result is accepted below. nextValue reads only the first value, so "{}x" returns
            // true.
            if (!TextUtils.isEmpty(content) && content.startsWith("{")) {
                Object j = new JSONTokener(content).nextValue();
                return (j instanceof JSONObject || j instanceof JSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
