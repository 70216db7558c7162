/*
 * Wraps the HTTP DNS agent so that each call does nothing when SdkUtils reports HTTP DNS as
 * disabled. In that case resolve returns null, switchMode returns false, and init and
 * registerKeyData return at once. Otherwise each call passes straight through to HttpDnsAgent or
 * HttpDnsKeyData.
 */
package com.netease.mcount.init;

import android.content.Context;

import com.netease.mcount.util.SdkUtils;
import com.netease.ntunisdk.core.httpdns.HttpDnsAgent;
import com.netease.ntunisdk.core.httpdns.HttpDnsKeyData;
import com.netease.ntunisdk.core.network.ResolveDnsResult;

public class HttpDnsHelper {
    // If DNS is disabled, just return null or false
    public static ResolveDnsResult resolve(String url) {
        if (SdkUtils.isHttpDnsDisabled()) return null;
        return HttpDnsAgent.resolveDnsResult(url);
    }

    public static void init(Context context, String dnsServer) {
        if (SdkUtils.isHttpDnsDisabled()) return;
        HttpDnsAgent.initHttpDns(context, dnsServer);
    }

    public static void registerKeyData(String networkTag, String appId, String appSecret) {
        if (SdkUtils.isHttpDnsDisabled()) return;
        new HttpDnsKeyData(networkTag, appId, appSecret);
    }

    /**
     * A false result, whether from the disabled check or from the agent, stops NetworkRequests
     * from retrying.
     */
    public static boolean switchMode(Context context, String dnsServer) {
        if (SdkUtils.isHttpDnsDisabled()) return false;
        return HttpDnsAgent.switchDnsMode(context, dnsServer);
    }
}
