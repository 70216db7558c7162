/*
 * Reads one decoded query parameter from a URL string. A null or non-hierarchical URL such as
 * mailto: throws inside, and that is logged and returned as null.
 */
package com.netease.unisdk.gmbridge5.utils;

import android.net.Uri;

import com.netease.unisdk.gmbridge5.log.NgLog;

public class UriUtil {
    private static final String TAG = "gm_bridge#uri";

    /**
     * 取 url 中 key 对应的（已解码的）参数值，没有时返回 null
     */
    public static String getQueryParameter(String url, String key) {
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception e) {
            NgLog.w(TAG, "getQueryParameter Exception : " + e.getMessage());
            return null;
        }
    }
}
