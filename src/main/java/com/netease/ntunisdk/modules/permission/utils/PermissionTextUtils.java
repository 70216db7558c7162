/*
 * Looks up the permission kit's text resources in the locale the game chose, or in the app's
 * current locale when none is set.
 */
package com.netease.ntunisdk.modules.permission.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/** the permission kit's texts, in the language the game set (else the system's) */
public class PermissionTextUtils {

    private static volatile Locale locale;

    public static void setLanguageAndRegion(String language, String region) {
        // An empty language clears the override, and a null region becomes "".
        locale = TextUtils.isEmpty(language) ? null : new Locale(language, region == null ? "" : region);
    }

    public static String getString(Context context, int textId) {
        Locale l = locale;
        if (l == null) {
            return context.getString(textId);
        }
        // Works on a copy, so the app's own configuration is not changed; a localized context is
        // built on every call.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(l);
        return context.createConfigurationContext(config).getString(textId);
    }
}
