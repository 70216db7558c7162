/*
 * FragmentActivity base that routes resources, theme, layout inflater and view lookups through a
 * per-plugin SkinManagerProxy when a subclass supplies a PluginHandler with a non-empty plugin
 * key. initSkinManager creates the skin manager lazily on first use and keeps it for the
 * activity's life; getResources, getTheme, onCreate and findViewById each call it first. Each
 * override catches failures and falls back to the plain FragmentActivity behaviour. A
 * ClassNotFoundException for PluginManager clears pluginAvailable, after which getLayoutInflater
 * and isDynamicTextOn stop trying the plugin path.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.skin.AntiProxyActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinFactory2;
import com.netease.ntunisdk.ngplugin.skin.SkinLayoutInflater;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public abstract class PluginActivityProxy extends FragmentActivity {
    private SkinManagerProxy skinManagerProxy;
    private SkinLayoutInflater skinLayoutInflater;
    /**
     * Starts true and is only ever set to false, by the ClassNotFoundException handlers below.
     */
    private volatile boolean pluginAvailable = true;

    public abstract PluginHandler getPluginHandler();

    /**
     * Returning true makes initSkinManager switch applySkin off before init; subclasses can
     * override it to keep the current state.
     */
    public boolean forceReset() {
        return true;
    }

    /**
     * Returns the skin inflater only when the key is non-empty and the skin manager reports
     * applySkin; otherwise it returns the system inflater. The class probe lets
     * getLayoutInflater's handler mark the plugin unavailable. The SkinLayoutInflater is built
     * once and reused, so it keeps the key passed on the first skinned call.
     */
    private LayoutInflater createSkinLayoutInflater(String pluginKey) throws ClassNotFoundException {
        if (!TextUtils.isEmpty(pluginKey)) {
            initSkinManager();
            if (skinManagerProxy.getApplySkin()) {
                // Fails with ClassNotFoundException when the plugin library is absent
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                LayoutInflater orig2 = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
                if (skinLayoutInflater == null) {
                    skinLayoutInflater = new SkinLayoutInflater(orig2, this, pluginKey);
                    skinLayoutInflater.setFactory2(new SkinFactory2(pluginKey));
                }
                return skinLayoutInflater.getSelf();
            }
        }
        return (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    private String getPluginKey() {
        return getPluginHandler() != null ? getPluginHandler().getPluginKey() : null;
    }

    @Override
    public Object getSystemService(String str) {
        // Only LayoutInflater requests are redirected, and any exception from
        // createSkinLayoutInflater is swallowed so the system service is returned. Unlike
        // getLayoutInflater, this path neither checks nor updates pluginAvailable.
        Object factory = super.getSystemService(str);
        if (factory instanceof LayoutInflater) {
            String pluginKey = getPluginKey();
            try {
                return createSkinLayoutInflater(pluginKey);
            } catch (Exception e) {
            }
        }
        return factory;
    }

    private void initSkinManager() {
        // The first call with a non-empty key creates the manager; with an empty or null key the
        // field stays null and the next call tries again.
        if (skinManagerProxy == null) {
            String pluginKey = getPluginKey();
            if (!TextUtils.isEmpty(pluginKey)) {
                skinManagerProxy = PluginManagerProxy.getInstance(pluginKey).getSkinManagerProxy();
                if (forceReset()) {
                    skinManagerProxy.setApplySkin(false);
                }
                // super.getResources is passed so the skin manager is built on the activity's own
                // resources, not on the result of this class's override.
                skinManagerProxy.init(this, super.getResources());
            }
        }
    }

    @Override
    public Resources getResources() {
        Resources resources;
        try {
            initSkinManager();
            // Configuration and metrics are refreshed on every call. When no plugin key exists the
            // field is still null at this point, and the catch block returns the activity's own
            // resources.
            skinManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
            if (isDynamicTextOn() || skinManagerProxy.getApplySkin()) {
                Resources r = skinManagerProxy.getResources();
                // Skin resources are used when either dynamic text or skinning is active; a null
                // result falls back to the base resources.
                resources = r != null ? r : super.getResources();
            } else {
                resources = super.getResources();
            }
            return resources;
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getResources Failed");
            PluginLogger.logStackTrace(e);
            return super.getResources();
        }
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme;
        try {
            initSkinManager();
            // The base theme is handed to the skin manager, which may return a replacement; a null
            // result keeps the base theme.
            Resources.Theme theme2 = skinManagerProxy.getTheme(super.getTheme());
            theme = theme2 != null ? theme2 : super.getTheme();
            return theme;
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getTheme Failed");
            PluginLogger.logStackTrace(e);
            return super.getTheme();
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        try {
            if (pluginAvailable) {
                String pluginKey = getPluginKey();
                return createSkinLayoutInflater(pluginKey);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            // Once this flag is set, later calls go straight to the base inflater without retrying
            // the class lookup.
            pluginAvailable = false;
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater ClassNotFoundException");
            PluginLogger.logStackTrace(classNotFoundException);
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater Exception: " + e);
            PluginLogger.logStackTrace(e);
        }
        return super.getLayoutInflater();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The base onCreate runs first, so the activity is initialised before the skin manager
        // reads its resources.
        super.onCreate(bundle);
        try {
            String pluginKey = getPluginKey();
            if (!TextUtils.isEmpty(pluginKey)) {
                initSkinManager();
                skinManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
                if (isDynamicTextOn()) {
                    // The inflater hook is installed only if isDynamicTextOn is true at creation;
                    // later changes to the text switch do not add or remove it here.
                    SkinUtils.hookLayoutInflater(this, pluginKey);
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: onCreate Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (InflateException e) {
            if (skinManagerProxy != null) {
                skinManagerProxy.setForceShutdownSkin(true, this);
            }
        }
    }

    public Resources getOriginResources() {
        return super.getResources();
    }

    public Activity getOriginActivity() {
        // Wraps the base theme, resources and inflater in an AntiProxyActivity so callers can
        // reach the activity without this class's overrides.
        return new AntiProxyActivity(super.getTheme(), super.getResources(), super.getLayoutInflater(), this);
    }

    public LayoutInflater getOriginLayoutInflater() {
        return super.getLayoutInflater();
    }

    public Resources.Theme getOriginTheme() {
        return super.getTheme();
    }

    /**
     * Overridable gate that isDynamicTextOn combines with the TextCache flag; returning false
     * turns dynamic text off for the subclass.
     */
    public boolean isDynamicTextEnable() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            // Updates only a skin manager that already exists; this does not create one.
            if (skinManagerProxy != null) {
                skinManagerProxy.updateResourcesConfig(configuration, super.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: onConfigurationChanged Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * True only when pluginAvailable is set, the PluginManager class loads, the handler exists and
     * reports dynamic registration, TextCache enables the handler's url key, and
     * isDynamicTextEnable returns true. Any other exception leaves the result false.
     */
    private boolean isDynamicTextOn() {
        boolean textSwitch = false;
        try {
            if (pluginAvailable) {
                PluginHandler pluginHandler = getPluginHandler();
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                if (pluginHandler != null && pluginHandler.isDynamicRegister()) {
                    boolean isEnable = TextCache.getInstance().isEnable(pluginHandler.getUrlKey());
                    if (!isDynamicTextEnable() || !isEnable) {
                        textSwitch = false;
                    } else {
                        textSwitch = true;
                    }
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            PluginLogger.detail("PluginActivityProxy: getDynamicEnable ClassNotFoundException");
            PluginLogger.logStackTrace(classNotFoundException);
            pluginAvailable = false;
            return false;
        } catch (Exception e) {
        }
        return textSwitch;
    }

    @Override
    public <T extends View> T findViewById(int i) {
        try {
            initSkinManager();
            String pluginKey = getPluginKey();
            // The plugin path is used only when there is a key, the id's top byte is at least 126
            // and applySkin is on; every other case uses the plain lookup.
            if (TextUtils.isEmpty(pluginKey) || i >> 24 < 126 || !skinManagerProxy.getApplySkin()) {
                return super.findViewById(i);
            }
            T v = super.findViewById(i);
            if (v != null) {
                return v;
            }
            // When the id is not in the hierarchy, it is mapped through the skin manager and
            // looked up again. RelativeLayout children then have their layout params adjusted for
            // the plugin key. An exception at any step returns the plain lookup instead.
            View find = super.findViewById(skinManagerProxy.getId(i));
            if (find.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                SkinUtils.updateRelativeLayoutLayoutParams(find, pluginKey);
            }
            return (T) find;
        } catch (Exception e) {
            PluginLogger.detail("SkinActivity findViewById failed");
            PluginLogger.logStackTrace(e);
            return super.findViewById(i);
        }
    }
}
