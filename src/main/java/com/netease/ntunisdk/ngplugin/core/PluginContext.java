/*
 * Wraps the host context so that resources, assets and class loading come from the plugin. Each of
 * the three falls back to the host on its own whenever the plugin's field is null.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * 插件的 Context：资源、assets 与 ClassLoader 取自插件
 */
public class PluginContext extends ContextWrapper {
    private final PluginInfo mPluginInfo;

    public PluginContext(Context hostContext, PluginInfo pluginInfo) {
        super(hostContext);
        this.mPluginInfo = pluginInfo;
    }

    @Override
    public Resources getResources() {
        // Reads the field on every call, so a value set on PluginInfo after this context was made
        // is still used.
        return mPluginInfo.mResources != null ? mPluginInfo.mResources : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return mPluginInfo.mAssetManager != null ? mPluginInfo.mAssetManager : super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return mPluginInfo.mClassLoader != null ? mPluginInfo.mClassLoader : super.getClassLoader();
    }
}
