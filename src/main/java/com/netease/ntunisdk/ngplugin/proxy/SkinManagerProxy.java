/*
 * Wraps a SkinManager so callers can use skin features without checking whether the plugin is
 * packaged. The constructor decides once, setting pluginLoaded only for a non-null manager whose
 * plugin manager class loads. After that, each method either forwards to the manager or returns a
 * neutral value: false, null, the input id or the input theme. The no-argument constructor leaves
 * the proxy disabled for good.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.skin.SkinManager;

public class SkinManagerProxy {

    /**
     * Assigned only in the constructor, and true only together with a non-null skinManager. That
     * pairing is why the methods below dereference skinManager without a null check.
     */
    private volatile boolean pluginLoaded = false;
    private SkinManager skinManager = null;

    public SkinManagerProxy() {
    }

    public SkinManagerProxy(SkinManager skinManager) {
        if (skinManager != null) {
            try {
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                pluginLoaded = true;
                this.skinManager = skinManager;
            } catch (ClassNotFoundException e) {
                // On failure both fields keep their defaults, so every method takes its neutral
                // branch.
                e.printStackTrace();
            }
        }
    }

    public boolean getApplySkin() {
        if (pluginLoaded) {
            return skinManager.getApplySkin();
        }
        return false;
    }

    public AssetManager getAssetManager() {
        if (pluginLoaded) {
            return skinManager.getAssetManager();
        }
        return null;
    }

    public int getId(int id) {
        // Identity fallback: with no plugin, an id such as 0x7f0a0012 comes back unchanged and can
        // still be passed to findViewById.
        return pluginLoaded ? skinManager.getId(id) : id;
    }

    public Resources getResources() {
        if (pluginLoaded) {
            return skinManager.getResources();
        }
        return null;
    }

    public SkinManager getSkinManager() {
        if (pluginLoaded) {
            return skinManager;
        }
        return null;
    }

    public Resources.Theme getTheme(Resources.Theme theme) {
        // Without a plugin the caller's own theme is returned rather than null.
        return pluginLoaded ? skinManager.getTheme(theme) : theme;
    }

    public void init(Context context, Resources resources) {
        if (pluginLoaded) {
            skinManager.init(context, resources);
        }
    }

    /**
     * Reports whether the plugin was detected at construction, not whether init(...) has been
     * called.
     */
    public boolean isInit() {
        return pluginLoaded;
    }

    public void setApplySkin(boolean applySkin) {
        if (pluginLoaded) {
            skinManager.setApplySkin(applySkin);
        }
    }

    /**
     * Synchronized, and catches every Exception, so a failing shutdown is only logged and never
     * reaches the caller.
     */
    public synchronized void setForceShutdownSkin(boolean force, Context context) {
        try {
            if (pluginLoaded) {
                skinManager.setForceShutdownSkin(force, context);
            }
        } catch (Exception e) {
            PluginLogger.detail("setForceShutdownSkin, Exception: "+e);
        }
    }

    public void updateResourcesConfig(Configuration config, DisplayMetrics metrics) {
        if (pluginLoaded) {
            skinManager.updateResourcesConfig(config, metrics);
        }
    }

}
