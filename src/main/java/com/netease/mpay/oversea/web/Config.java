/*
 * Holds display, version, debug and DOM-storage options; WebViewEx reads domStorageEnabled for its
 * settings, and the whole object is handed to the bridge API.
 */
package com.netease.mpay.oversea.web;

public class Config {

    public boolean isLandscape;
    public String versionCode;
    public boolean debug;
    public boolean domStorageEnabled = true;

    public Config(boolean isLandscape, String versionCode, boolean debug, boolean enableDomStorage) {
        this.isLandscape = isLandscape;
        this.versionCode = versionCode;
        this.debug = debug;
        this.domStorageEnabled = enableDomStorage;
    }
}
