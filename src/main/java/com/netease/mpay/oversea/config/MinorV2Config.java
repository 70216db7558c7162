/*
 * Holds the mode read from the minor_v2_config section, with defaults used when that section or
 * key is missing.
 */
package com.netease.mpay.oversea.config;

import org.json.JSONObject;

public class MinorV2Config {

    public int mode;

    /**
     * 构造方法，未成年人配置对象，用于解析和存储未成年人配置对象
     */
    public MinorV2Config(int needBlockDevice, int mode) {
        this.mode = mode;
    }

    /**
     * 解析返回config对象
     */
    public static MinorV2Config parse(JSONObject config) {
        // A null section and a missing mode both give mode 1, and need_block_device defaults to 0.
        if (config != null) {
            int needBlockDevice = config.optInt("need_block_device", 0);
            int mode = config.optInt("mode", 1);
            return new MinorV2Config(needBlockDevice, mode);
        } else {
            return new MinorV2Config(0, 1);
        }
    }
}
