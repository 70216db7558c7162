/*
 * Stores IP strings for the HTTP DNS service's own domain in HttpDnsModel2, under whatever key
 * Untitles.getUrl returns for the oversea flag and DOMAIN.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.Untitles;

public class HttpDnsServiceModel2 {
    public static final String URL = "https://httpdns.service.example/v2/";
    private static final String DOMAIN = "httpdns.service.example";

    public static void update(int oversea, String[] ips) {
        HttpDnsModel2.update(Untitles.getUrl(oversea, DOMAIN), ips);
    }
}
