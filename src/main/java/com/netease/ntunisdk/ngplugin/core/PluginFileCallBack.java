package com.netease.ntunisdk.ngplugin.core;

public interface PluginFileCallBack {
    void onFinish(boolean success, PluginInfo pluginInfo);
}
