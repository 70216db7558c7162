/*
 * Holds the language, region and font path chosen for a plugin, and turns the first two into a
 * Locale.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.text.TextUtils;

import java.util.Locale;

public class PluginLanguage {
    private final String region;

    private final String language;

    private final String fontPath;

    /**
     * 插件的语言、区域与字体路径
     */
    public PluginLanguage(String language, String region, String fontPath) {
        this.region = region;
        this.language = language;
        this.fontPath = fontPath;
    }

    /**
     * Falls back to en_US when either part is null or empty; for example, ("ja", "") gives en_US,
     * not ja.
     */
    public Locale getPluginLocale() {
        if (language == null || region == null
                || TextUtils.isEmpty(language)
                || TextUtils.isEmpty(region)) {
            return new Locale("en", "US");
        }
        return new Locale(language, region);
    }

    public String getFontPath() {
        return fontPath;
    }
}
