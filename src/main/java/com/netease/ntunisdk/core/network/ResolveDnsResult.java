package com.netease.ntunisdk.core.network;

/**
 * An address found for a host by HttpDNS: the request connects to ip in place of host.
 */
public class ResolveDnsResult {
    public final String host;
    public final String ip;

    public ResolveDnsResult(String host, String ip) {
        this.host = host;
        this.ip = ip;
    }
}
