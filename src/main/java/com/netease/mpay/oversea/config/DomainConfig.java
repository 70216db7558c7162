/*
 * Holds the server domain list with its version and expiry, filled from the config response.
 */
package com.netease.mpay.oversea.config;

import java.util.ArrayList;

public class DomainConfig {
    public long expireTime = 0;
    public String version = "";
    public ArrayList<String> domains = new ArrayList<String>();
}
