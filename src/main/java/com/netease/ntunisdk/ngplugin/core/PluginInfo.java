/*
 * Holds the parts of one loaded plugin as public, mutable fields that other code fills in.
 * PluginContext reads resources, assets and the class loader from here.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * 已加载的插件
 */
public class PluginInfo {
    public PackageInfo mPackageInfo;
    public PluginContext mPluginContext;
    public Resources mResources;
    public AssetManager mAssetManager;
    public ClassLoader mClassLoader;
    public ArrayList<String> mSignatures;  // 证书MD5
}
