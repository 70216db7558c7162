/*
 * Lazily created singleton owning one ConfigParams, created with the proxy and held in a final
 * field, so getmConfigParams returns the same object to every caller.
 */
package com.netease.download.config;

public class ConfigProxy {
    private static ConfigProxy sConfigProxy;

    private final ConfigParams mConfigParams = new ConfigParams();

    private ConfigProxy() {
    }

    public static synchronized ConfigProxy getInstances() {
        if (sConfigProxy == null) {
            sConfigProxy = new ConfigProxy();
        }
        return sConfigProxy;
    }

    public ConfigParams getmConfigParams() {
        return mConfigParams;
    }
}
