/*
 * Pulls the host out of a download URL and derives two report fields from it: a channel taken from
 * the second host label of netease or easebar hosts, and a cdnN tag from the first label. Null or
 * empty URLs give "" as the host, so callers get "", "-1" or "" instead of an exception.
 */
package com.netease.download.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 旧版上报用的域名解析：xx.gph.netease.com / xx-cdn2.gdl.easebar.com 之类
 */
public class Util {
    private static final Pattern CDN_INDEX = Pattern.compile("cdn\\d+");

    // 去掉协议、端口和路径，只留域名
    private static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = url;
        int index = host.indexOf("://");
        if (index >= 0) {
            host = host.substring(index + 3);
        }
        index = host.indexOf('/');
        if (index >= 0) {
            host = host.substring(0, index);
        }
        index = host.indexOf(':');
        if (index >= 0) {
            host = host.substring(0, index);
        }
        return host;
    }

    /**
     * 第二段为 gph/gdl/update/gsf 的网易或 easebar 域名返回该段，否则返回空串
     */
    public static String parseChannel(String url) {
        String host = getHost(url);
        // The dots on both sides mean the brand must be an inner label, so a bare "netease.com"
        // host returns "".
        if (!host.contains(".netease.") && !host.contains(".easebar.")) {
            return "";
        }
        String[] split = host.split("\\.");
        if (split.length > 2) {
            String channel = split[1];
            if ("gph".equals(channel) || "gdl".equals(channel) || "update".equals(channel) || "gsf".equals(channel)) {
                return channel;
            }
        }
        return "";
    }

    /**
     * 域名第一段里的 cdn 序号（cdn1、cdn2...），没有返回 "-1"
     */
    public static String getCdnIndex(String url) {
        Matcher matcher = CDN_INDEX.matcher(getDomainFirstPart(url));
        if (matcher.find()) {
            // The whole match is returned, not only the digits: "xx-cdn2.gdl.easebar.com" gives
            // "cdn2".
            return matcher.group();
        }
        return "-1";
    }

    public static String getDomainFirstPart(String url) {
        String host = getHost(url);
        int index = host.indexOf('.');
        return index >= 0 ? host.substring(0, index) : host;
    }
}
