/*
 * Keeps a static, lazily created host-to-projectid map: append records the host of a file's
 * targeturl against base.projectid, with later files for the same host replacing earlier entries.
 * getProjectByHost returns null for unknown hosts or before anything is appended.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;
import okhttp3.HttpUrl;

import java.util.HashMap;
import java.util.Map;

/**
 * 维护一张host-projectid映射表
 */
public class HostProjectMap {
    private static Map<String, String> hostProjectMap;

    public static void append(DownFile file) {
        if (file == null) {
            LogUtil.e("HostProjectMap", "can not append null downfile");
            return;
        }
        if (hostProjectMap == null) {
            hostProjectMap = new HashMap<>();
        }
        // A targeturl that HttpUrl cannot parse is skipped without logging.
        HttpUrl url = HttpUrl.parse(file.targeturl);
        if (url != null) {
            hostProjectMap.put(url.host(), file.base.projectid);
        }
    }

    public static String getProjectByHost(String host) {
        if (hostProjectMap != null && host != null) {
            return hostProjectMap.get(host);
        } else {
            return null;
        }
    }
}
