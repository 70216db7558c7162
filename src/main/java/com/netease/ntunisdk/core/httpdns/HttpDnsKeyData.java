package com.netease.ntunisdk.core.httpdns;

/**
 * The HttpDNS account of one network user (tag).
 */
public class HttpDnsKeyData {
    public final String networkTag;
    public final String appId;
    public final String appSecret;

    public HttpDnsKeyData(String networkTag, String appId, String appSecret) {
        this.networkTag = networkTag;
        this.appId = appId;
        this.appSecret = appSecret;
    }
}
