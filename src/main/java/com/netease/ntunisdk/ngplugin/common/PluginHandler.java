/*
 * Carries a plugin key and, in dynamic registration, the project, client version and app id that
 * getUrlKey turns into a config query string; the constructor used fixes dynamicRegister for the
 * object's whole life.
 */
package com.netease.ntunisdk.ngplugin.common;

public class PluginHandler {

    private final String pluginKey;

    private final String project;

    private final String clientVersion;

    private final String appId;

    private final boolean dynamicRegister;

    /**
     * Key-only form: the other strings stay null and dynamicRegister is false, so getUrlKey would
     * embed the text null for each of them.
     */
    public PluginHandler(String pluginKey) {
        this.pluginKey = pluginKey;
        clientVersion = null;
        appId = null;
        project = null;
        dynamicRegister = false;
    }

    public PluginHandler(String pluginKey, String project, String clientVersion, String appId) {
        this.clientVersion = clientVersion;
        this.appId = appId;
        this.project = project;
        this.pluginKey = pluginKey;
        dynamicRegister = true;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * No URL encoding is applied. Example: project p, version 1.0, app id x1 and the default mode
     * give /api/config?project=p&cv=1.0&cp=a&app_id=x1&app_mode=2.
     */
    public String getUrlKey() {
        return PluginConstant.TEXT_SERVER_REGION + project + "&cv=" + clientVersion + "&cp=a&app_id=" + appId + "&app_mode=" +PluginConstant.TEXT_APP_MODE;
    }

    public boolean isDynamicRegister() {
        return dynamicRegister;
    }
}
