/*
 * Process-wide holder for the host context and the most recently loaded plugin. init must run
 * before getInstance is used, because getInstance only returns the field, which is null until
 * then. Each init replaces the instance, dropping any plugin info loaded before. loadPlugin hands
 * the file to a new PluginParser and keeps its result.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.app.Application;
import android.content.Context;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;

public class PluginCore {

    private static final String TAG = "PluginCore";

    // 用volatile 保证多线程可见性
    private static volatile PluginCore sInstance = null;

    private Context mHostContext;

    private PluginInfo mLoadedPluginInfo;

    private PluginCore() {

    }

    public static void init(Context hostContext) {
        PluginLogger.d(TAG, " start init PluginCore");
        sInstance = new PluginCore();
        sInstance.doInit(hostContext);
    }

    /**
     * Uses the base context wrapped by the Application when an application context exists,
     * otherwise the given context itself.
     */
    private void doInit(Context hostContext) {
        Context app = hostContext.getApplicationContext();
        if (app == null) {
            this.mHostContext = hostContext;
        } else {
            this.mHostContext = ((Application) app).getBaseContext();
        }
    }

    /**
     * Get the plugin core singleton object
     *
     * @return The plugin core instance
     */
    public static PluginCore getInstance() {
        return sInstance;
    }

    /**
     * Overwrites mLoadedPluginInfo with whatever the parser returns, so getLoadedPluginInfo
     * reflects only the latest call.
     */
    public PluginInfo loadPlugin(File pluginFile, Context context, PluginLanguage pluginLanguage) {
        PluginLogger.d(TAG, " begin loadPlugin: " + pluginFile.getAbsolutePath());
        PluginParser pluginParser = new PluginParser(context);
        mLoadedPluginInfo = pluginParser.loadPlugin(context, pluginFile, pluginLanguage);
        return mLoadedPluginInfo;
    }

    /**
     * Get loaded plugin information
     *
     * @return loaded plugin information
     */
    public PluginInfo getLoadedPluginInfo() {
        return this.mLoadedPluginInfo;
    }

    /**
     * Get host context
     *
     * @return context
     */
    public Context getHostContext() {
        return this.mHostContext;
    }

}
