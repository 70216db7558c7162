/*
 * Holds the values a skin package is checked against: a minimum version code, the supported
 * version name, and the allowed certificate MD5 values.
 */
package com.netease.ntunisdk.ngplugin.common.skin;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 皮肤包校验信息：最低版本号、支持的版本名与签名白名单（证书MD5）
 */
public class SkinCheckInfo {
    private final long minVersion;
    private final String skinSupportVersion;
    private final ArrayList<String> signatures;
    /**
     * A constant false, so isStrictCheckMode always returns false.
     */
    private final boolean strictCheckMode = false;  // 严格模式下版本名须与支持的版本一致

    public SkinCheckInfo(long minVersion, String skinSupportVersion, String[] signatures) {
        this.minVersion = minVersion;
        this.skinSupportVersion = skinSupportVersion;
        // A null array gives an empty list. The array is copied into a new list, but getSignatures
        // hands out that list itself, so changes made through it are kept.
        this.signatures = signatures == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(signatures));
    }

    public boolean isStrictCheckMode() {
        return strictCheckMode;
    }

    public String getSkinSupportVersion() {
        return skinSupportVersion;
    }

    public long getMinVersion() {
        return minVersion;
    }

    public ArrayList<String> getSignatures() {
        return signatures;
    }
}
