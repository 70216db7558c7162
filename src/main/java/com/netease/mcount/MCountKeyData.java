/*
 * Carries an appKey/appSecret pair as a CharSequence whose characters are appKey's, while toString
 * returns the joined key. The three-argument constructor registers a key with HttpDnsHelper; the
 * four-argument one replaces the release and debug endpoints in the pair's ConfigManager.
 */
package com.netease.mcount;

import com.netease.mcount.init.HttpDnsHelper;
import com.netease.mcount.util.SdkUtils;

/**
 * MCount 密钥数据
 */
public class MCountKeyData implements CharSequence {

    private String appKey;
    private String appSecret;

    /**
     * Registration happens as a side effect of construction.
     */
    public MCountKeyData(String appKey, String appSecret, String key) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        HttpDnsHelper.registerKeyData(appKey, appSecret, key);
    }

    /**
     * Must run before init to matter, because init hands the chosen endpoint to NetworkRequests.
     */
    public MCountKeyData(String appKey, String appSecret, String releaseEndpoint, String debugEndpoint) {
        this.appKey = appKey;
        this.appSecret = appSecret;

        ConfigManager config = ConfigManager.getInstance(appKey, appSecret);
        config.endpointUrl = releaseEndpoint;
        config.debugEndpointUrl = debugEndpoint;
    }

    @Override
    public char charAt(int index) {
        return appKey.charAt(index);
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public int length() {
        return appKey.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return appKey.subSequence(start, end);
    }

    /**
     * Not consistent with length and charAt, which describe appKey alone.
     */
    @Override
    public String toString() {
        return SdkUtils.joinKey(appKey, appSecret);
    }
}
