/*
 * Three plugin states, where None is kept apart from NotReady.
 */
package com.dev.downloader.constant;

public enum PluginState {
    None,
    Ready,
    NotReady,
}
