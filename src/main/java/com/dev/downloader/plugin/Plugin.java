/*
 * Lazy readiness gate: ready() runs the subclass check() only while state is still None, then
 * reports Ready.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;

public abstract class Plugin {
    protected PluginState state = PluginState.None;

    public boolean ready() {
        if (PluginState.None == state) {
            check();
        }
        return PluginState.Ready == state;
    }

    protected abstract void check();
}
