/*
 * Holds a mutable on/off flag together with an optional PluginCallback; both are plain fields that
 * the getters and setters read and replace with no checks.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import com.netease.ntunisdk.ngplugin.common.PluginCallback;

public class TextInput
{
    private boolean enable;
    private PluginCallback callback;

    /**
     * This constructor leaves the callback null until setCallback is called.
     */
    public TextInput(boolean z) {
        this.enable = z;
    }

    public TextInput(boolean z, PluginCallback pluginCallback) {
        this.callback = pluginCallback;
        this.enable = z;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean z) {
        this.enable = z;
    }

    public PluginCallback getCallback() {
        return this.callback;
    }

    public void setCallback(PluginCallback pluginCallback) {
        this.callback = pluginCallback;
    }
}
