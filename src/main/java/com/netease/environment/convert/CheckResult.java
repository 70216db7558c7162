/*
 * Builds the JSON result string of a check. The list form joins rule ids with commas and the
 * exception form fixes code 500; both end in the four-key builder.
 */
package com.netease.environment.convert;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 校验结果：{"code":..,"message":..,"regularId":..,"route":..}
 * code 200 通过，206 有替换，100 超时，500 异常；route 标出从哪一步返回
 */
public class CheckResult {
    private static final String TAG = "CheckResult";

    public static String create(int code, String message, List<String> regularIds, String route) {
        StringBuilder ids = new StringBuilder();
        for (String id : regularIds) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(id);
        }
        // An empty list becomes "-1", the same marker the exception form uses, and ["12","34"]
        // becomes "12,34". The list must not be null, because the loop reads it directly.
        return create(code, message, ids.length() > 0 ? ids.toString() : "-1", route);
    }

    public static String create(int code, String message, String regularId, String route) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
            result.put("regularId", regularId);
            result.put("route", route);
        } catch (JSONException e) {
            // On a put failure, the keys added so far are still returned as JSON.
            LogUtil2.logError(TAG, e.toString());
        }
        return result.toString();
    }

    public static String create(Exception e, String route) {
        return create(500, e.toString(), "-1", route);
    }
}
