/*
 * Process-wide store of the latest local and HTTP DNS answers per host, with their lookup times.
 * Writers replace any earlier entry for the same host, readers fetch one host from either map, and
 * getAllHosts unions both key sets. Every method synchronizes on the class, so both maps share one
 * lock.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地dns和httpdns的解析结果及耗时，用于汇报
 */
public class DnsRecords {

    public static class DnsRecordInfo {
        public String[] ips;
        public long time;

        DnsRecordInfo(String[] ips, long time) {
            this.ips = ips;
            this.time = time;
        }
    }

    /**
     * Keyed by host; a later lookup for the same host overwrites the earlier record.
     */
    private static final HashMap<String, DnsRecordInfo> localMap = new HashMap<>();
    private static final HashMap<String, DnsRecordInfo> httpDnsMap = new HashMap<>();

    public static synchronized void appendLocal(String host, List<InetAddress> addresses, long time) {
        if (host == null || addresses == null) {
            return;
        }
        // Addresses are turned into strings with getHostAddress, so the record holds no
        // InetAddress objects.
        String[] ips = new String[addresses.size()];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = addresses.get(i).getHostAddress();
        }
        localMap.put(host, new DnsRecordInfo(ips, time));
    }

    public static synchronized void appendHttpDns(String host, String[] ips, long time) {
        if (host == null || ips == null) {
            return;
        }
        // ips is cloned, so later changes to the caller's array do not alter the stored record.
        httpDnsMap.put(host, new DnsRecordInfo(ips.clone(), time));
    }

    /**
     * 返回副本，调用方用完会清空
     */
    public static synchronized Set<String> getAllHosts() {
        // A new set, so a caller that clears it leaves both maps untouched.
        Set<String> hosts = new HashSet<>(localMap.keySet());
        hosts.addAll(httpDnsMap.keySet());
        return hosts;
    }

    public static synchronized DnsRecordInfo getLocal(String host) {
        return localMap.get(host);
    }

    public static synchronized DnsRecordInfo getHttpDns(String host) {
        return httpDnsMap.get(host);
    }
}
