/*
 * Keeps, as a lazily created singleton, one cursor per project over the "update" addresses of a
 * ConfigModel2.Resolve. construct builds or replaces a project's cursor, and
 * getListAddressByProject returns it. Callers read the current address with pick and move past a
 * failed one with remove.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * http dns 的解析结果
 */
public class DnsModel2 {

    // 单例
    private static DnsModel2 instance;

    public static DnsModel2 getInstance() {
        if (null == instance) {
            synchronized (DnsModel2.class) {
                if (null == instance) {
                    instance = new DnsModel2();
                }
            }
        }
        return instance;
    }

    // 每个工程id对应各自的地址列表
    private Map<String, ListIpAddress> projectListAddressMap;

    private DnsModel2() {

    }

    /**
     * 用resolve中的update地址列表为工程建立地址列表
     */
    public void construct(String projectId, ConfigModel2.Resolve resolve) {
        if (projectId == null || resolve == null) {
            LogUtil.w("DnsModel", "construct must not pass null params");
            return;
        }
        if (projectListAddressMap == null) {
            projectListAddressMap = new HashMap<>();
        }

        // Replacing the entry resets the project's cursor to the first address.
        ListIpAddress list = new ListIpAddress(resolve.update);
        projectListAddressMap.put(projectId, list);
    }

    /**
     * 根据工程id获取地址列表
     */
    public ListIpAddress getListAddressByProject(String projectId) {
        if (projectId == null || projectListAddressMap == null) {
            return null;
        }
        return projectListAddressMap.get(projectId);
    }

    public static class ListIpAddress {
        private final String[] ips;
        private int index;

        private ListIpAddress(String[] ips) {
            this.index = 0;

            // A null list becomes empty, so pick returns null from the start.
            this.ips = ips == null ? new String[0] : ips;
        }

        public String pick() {
            return (index >= 0 && index < ips.length ? ips[index] : null);
        }

        /**
         * Advances at most to ips.length; for example, with two addresses, two calls leave index
         * at 2, and pick then returns null.
         */
        public void remove() {
            if (index >= 0 && index < ips.length) {
                ++index;
            }
        }
    }
}
