/*
 * Holds process-wide replacement options in static fields that start at their defaults and are
 * overwritten as a group by update.
 */
package com.netease.environment.core;

import org.json.JSONObject;

/**
 * 替换校验的设置，随词库下发（词库里的 "settings"），未下发时用默认值
 */
public class ReplaceSettings {
    private static boolean sNormalize = true;
    private static String sReplacement = "*";
    private static boolean sPcreOnly = false;

    public static boolean isNormalizeEnabled() {
        return sNormalize;
    }

    public static String replacementChar() {
        return sReplacement;
    }

    public static boolean usePcreOnly() {
        return sPcreOnly;
    }

    public static synchronized void update(JSONObject settings) {
        // Each key missing from settings resets to its default rather than keeping an older value,
        // so an empty object restores all three defaults.
        sNormalize = settings.optBoolean("normalize", true);
        sReplacement = settings.optString("replacement", "*");
        sPcreOnly = settings.optBoolean("pcre", false);
    }
}
