/*
 * Routes string lookups to the dynamic text plugin when the plugin manager class can be loaded.
 * Otherwise it falls back to the Context's own resources, or returns null for the dynamic-only
 * variants. A static flag remembers the first failed class lookup, so later calls go straight to
 * the fallback.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.content.Context;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.PluginText;

public class PluginTextProxy {
    /**
     * Starts true and is set false the first time the plugin manager class cannot be found.
     * Nothing here sets it back, so one failed lookup disables the plugin path for every later
     * call; volatile makes that change visible across threads.
     */
    private static volatile boolean pluginAvailable = true;

    public static String getString(Context context, int resId) {
        try {
            if (pluginAvailable) {
                // This is only a probe and its result is discarded. If the class is absent, the
                // catch below disables the plugin before PluginText is touched.
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                return PluginText.getInstance().getString(context, resId);
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("getString ClassNotFoundException");
            pluginAvailable = false;
        }
        // Reached both when the plugin was already disabled and right after a failed probe.
        // Exceptions other than ClassNotFoundException from PluginText are not caught and
        // propagate to the caller.
        return context.getString(resId);
    }

    public static String getString(Context context, int resId, Object... formatArgs) {
        try {
            if (pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                return PluginText.getInstance().getString(context, resId, formatArgs);
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("getString ClassNotFoundException");
            pluginAvailable = false;
        }
        return context.getString(resId, formatArgs);
    }

    /**
     * Unlike getString, this has no resource fallback: it returns null whenever the plugin path is
     * unavailable, so a caller can tell "no dynamic text" apart from a resource string.
     */
    public static String getStringOnlyDynamic(Context context, int resId) {
        try {
            if (pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                return PluginText.getInstance().getStringOnlyDynamic(context, resId);
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("getString ClassNotFoundException");
            pluginAvailable = false;
        }
        return null;
    }

    public static String getStringOnlyDynamic(Context context, int resId, Object... formatArgs) {
        try {
            if (pluginAvailable) {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                return PluginText.getInstance().getStringOnlyDynamic(context, resId, formatArgs);
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("getString ClassNotFoundException");
            pluginAvailable = false;
        }
        return null;
    }

}
