/*
 * Base activity that redirects resources, theme, layout inflation, view lookup and the
 * layout-inflater system service to a plugin's SkinManager. This happens only when the subclass's
 * PluginHandler supplies a non-empty plugin key. The manager is fetched from PluginManager by that
 * key in onCreate or on the first getPluginKey call. Its resource configuration is refreshed on
 * every getResources call and on configuration changes. Most overrides catch exceptions and fall
 * back to framework behavior, and the getOrigin methods expose the unskinned framework objects.
 */
package com.netease.ntunisdk.ngplugin.skin;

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

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public abstract class SkinActivity extends FragmentActivity {

    protected SkinManager skinManager;
    private SkinLayoutInflater skinLayoutInflater;

    /**
     * A null handler, or one with an empty key, makes every override fall back to plain framework
     * behavior.
     */
    public abstract PluginHandler getPluginHandler();

    /**
     * Subclasses can override this to opt out of dynamic text.
     */
    public boolean isDynamicTextEnable() {
        return true;
    }

    /**
     * Returns true only when all three hold: the handler registered dynamically, the text cache is
     * enabled for its url key, and isDynamicTextEnable() allows it. Any exception counts as false.
     */
    private boolean getDynamicEnable() {
        try {
            PluginHandler pluginHandler = getPluginHandler();
            boolean dynamicEnable = false;
            if (pluginHandler != null && pluginHandler.isDynamicRegister()) {
                boolean cacheEnable = TextCache.getInstance().isEnable(pluginHandler.getUrlKey());
                if (isDynamicTextEnable() && cacheEnable) {
                    dynamicEnable = true;
                }
            }
            return dynamicEnable;
        } catch (Exception e) {
            PluginLogger.d("getDynamicEnable throws exception");
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getPluginKey may itself create and init skinManager, so the null check below usually
            // finds it already set.
            String pluginKey = getPluginKey();

            if (!TextUtils.isEmpty(pluginKey)) {

                if (skinManager == null) {
                    skinManager = PluginManager.getInstance(pluginKey).getSkinManager();
                }
                // super.getResources() is used because the overridden getResources may already
                // return the skin's resources.
                skinManager.init(this, super.getResources());

                if (skinManager != null) {
                    skinManager.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
                }

                if (getDynamicEnable()) {
                    // The inflater hook is installed only when dynamic text is enabled.
                    SkinUtils.hookLayoutInflater(this, pluginKey);
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("in activity hook LayoutInflater Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    @Override
    public Resources getResources() {
        try {
            if (skinManager != null) {
                // Copies the base resources' current configuration and metrics into the skin on
                // every call, keeping skin resources in step with orientation or density.
                skinManager.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
            }
            // Skin resources are returned only for a non-empty key with dynamic text or an applied
            // skin, and only if the manager yields non-null resources.
            if (!TextUtils.isEmpty(getPluginKey()) && (getDynamicEnable() || skinManager.getApplySkin())) {
                Resources resources = skinManager.getResources();
                if (resources != null) {
                    return resources;
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("get Resources failed in plugin");
            PluginLogger.logStackTrace(e);
        }
        return super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        try {
            if (!TextUtils.isEmpty(getPluginKey())) {
                // The manager receives the framework theme; a null result falls back to that same
                // theme below.
                Resources.Theme theme = skinManager.getTheme(super.getTheme());
                if (theme != null) {
                    return theme;
                }
            }
        } catch (Exception e){
            PluginLogger.detail("getTheme failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getTheme();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        try {
            String pluginKey = getPluginKey();
            // (id >> 24) keeps the package byte. For example, 0x7f0a0012 gives 127 and qualifies,
            // while 0x01020002 gives 1 and goes straight to the framework. Ids at 0x80000000 or
            // above shift to negative values and also fail.
            if (!TextUtils.isEmpty(pluginKey) && (id >> 24) >= 126 && skinManager.getApplySkin()) {
                // The id is tried as-is first, and mapped through skinManager.getId only when no
                // view has it.
                View result = super.findViewById(id);
                if (result != null) {
                    return (T) result;
                }
                View retView = super.findViewById(skinManager.getId(id));
                if (retView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // Only views whose layout params are RelativeLayout.LayoutParams are passed to
                    // SkinUtils with the plugin key.
                    SkinUtils.updateRelativeLayoutLayoutParams(retView, pluginKey);
                }
                return (T) retView;
            }
        } catch (Exception e) {
            PluginLogger.detail("SkinActivity findViewById failed");
            PluginLogger.logStackTrace(e);
        }
        return super.findViewById(id);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        try {
            PluginLogger.detail("use SkinActivity getLayoutInflater");
            // Catches Throwable, broader than the other overrides, so errors as well as exceptions
            // fall back to the framework inflater.
            return getLayoutInflater(getPluginKey());
        }catch(Throwable e){
            PluginLogger.detail("SkinActivity get LayoutInflater failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getLayoutInflater();
    }

    /**
     * The SkinLayoutInflater is built once and cached. While the skin is off nothing is cached, so
     * a call after the skin turns on still builds one. Once built, it is returned even if the skin
     * is later turned off.
     */
    private LayoutInflater getLayoutInflater(String pluginKey) {
        if (skinLayoutInflater == null && !TextUtils.isEmpty(pluginKey)) {
            if(!skinManager.getApplySkin()) {
                return super.getLayoutInflater();
            }
            LayoutInflater originLayoutInflater = super.getLayoutInflater();
            skinLayoutInflater = new SkinLayoutInflater(originLayoutInflater, this, pluginKey);
            // Views inflated through this inflater are created by a SkinFactory2 bound to the same
            // key.
            skinLayoutInflater.setFactory2(new SkinFactory2(pluginKey));
        }
        return skinLayoutInflater == null ? super.getLayoutInflater() : skinLayoutInflater;
    }

    /**
     * Beyond returning the key, this lazily fetches and inits skinManager the first time a
     * non-empty key is seen. Any override that calls it can therefore initialize the manager.
     */
    private String getPluginKey() {
        String pluginKey = null;
        if (getPluginHandler() != null) {
            pluginKey = getPluginHandler().getPluginKey();
        }
        if (skinManager == null && !TextUtils.isEmpty(pluginKey)) {
            skinManager = PluginManager.getInstance(pluginKey).getSkinManager();
            skinManager.init(this, super.getResources());
        }
        return pluginKey;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (!TextUtils.isEmpty(getPluginKey())) {
                if (skinManager != null) {
                    // The incoming newConfig is used here rather than the base resources'
                    // configuration.
                    skinManager.updateResourcesConfig(newConfig, super.getResources().getDisplayMetrics());
                }
            }
        } catch (Exception e){
            PluginLogger.detail("onConfigurationChanged Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    public Resources getOriginResources() {
        return super.getResources();
    }

    public Resources.Theme getOriginTheme() {
        return super.getTheme();
    }

    public LayoutInflater getOriginLayoutInflater() {
        return super.getLayoutInflater();
    }

    @Override
    public Object getSystemService(String name) {
        // Only the layout-inflater service is swapped, and only while the skin is applied. Other
        // services pass through unchanged, and a failure building the skin inflater leaves the
        // framework one in place.
        if (skinManager != null && skinManager.getApplySkin()){
            PluginLogger.detail("SkinActivity getSystemService ");
            Object result = super.getSystemService(name);
            if (result instanceof LayoutInflater) {
                String pluginKey = getPluginKey();
                try {
                    LayoutInflater layoutInflater = getLayoutInflater(pluginKey);
                    result = layoutInflater;
                } catch (Exception e) { }
            }
            return result;
        }
        return super.getSystemService(name);
    }

    public Activity getOriginActivity() {
        // Built from the framework theme, resources and inflater plus this activity, bypassing
        // every override above.
        return new AntiProxyActivity(super.getTheme(), super.getResources(), super.getLayoutInflater(), this);
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            // A missing resource or inflation error force-disables the skin. The exception is not
            // rethrown, and the layout is not inflated again here.
            super.setContentView(layoutResID);
        } catch (Resources.NotFoundException | InflateException e) {
            if (skinManager != null) {
                skinManager.setForceShutdownSkin(true, this);
            }
        }
    }

}
