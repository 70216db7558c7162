/*
 * Resolves resources, theme and assets from the skin of the given plugin key, falling back to the
 * wrapped context whenever the skin manager returns null.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.PluginManager;

/**
 * 使用皮肤资源的 Context（供 SkinLayoutInflater 使用）
 */
public class SkinContext extends ContextWrapper {
    private final String pluginKey;

    public SkinContext(Context base, String pluginKey) {
        super(base);
        this.pluginKey = pluginKey;
    }

    private SkinManager getSkinManager() {
        return PluginManager.getInstance(pluginKey).getSkinManager();
    }

    @Override
    public Resources getResources() {
        Resources resources = getSkinManager().getResources();
        return resources != null ? resources : super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        // The skin theme is rebuilt from the base theme on every call, rather than cached as
        // ProxyActivity does.
        Resources.Theme theme = getSkinManager().getTheme(super.getTheme());
        return theme != null ? theme : super.getTheme();
    }

    @Override
    public AssetManager getAssets() {
        Resources resources = getSkinManager().getResources();
        // Assets come from the skin's Resources, so they stay paired with getResources().
        return resources != null ? resources.getAssets() : super.getAssets();
    }
}
