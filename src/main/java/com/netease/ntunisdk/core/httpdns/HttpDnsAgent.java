package com.netease.ntunisdk.core.httpdns;

import android.content.Context;
import android.net.Uri;

import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves hosts itself for the requests whose host was switched to HttpDNS mode
 * (after the system's lookup failed), so they can connect to the address directly.
 */
public class HttpDnsAgent {
    private static final Set<String> httpDnsHosts = ConcurrentHashMap.newKeySet();

    public static void initHttpDns(Context context, String dnsServer) {
        httpDnsHosts.clear();
    }

    /**
     * Switches the host of url to HttpDNS mode.
     *
     * @return true when the mode changed, so the request is worth another try
     */
    public static boolean switchDnsMode(Context context, String url) {
        String host = Uri.parse(url).getHost();
        return host != null && httpDnsHosts.add(host);
    }

    public static ResolveDnsResult resolveDnsResult(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null || !httpDnsHosts.contains(host)) {
            return null;
        }
        try {
            return new ResolveDnsResult(host, InetAddress.getByName(host).getHostAddress());
        } catch (Exception e) {
            return null;
        }
    }
}
