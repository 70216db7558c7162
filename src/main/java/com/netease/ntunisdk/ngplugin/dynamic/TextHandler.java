/*
 * Builds the text-pack request key: server base + project + "&cv=" + cv + "&cp=a&app_id=" + appId
 * + "&app_mode=" + the configured mode; no "?" is added here.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import com.netease.ntunisdk.ngplugin.common.PluginConstant;

public class TextHandler {

    public String getUrlKey() {
        return DynamicTextUtils.getServerUrl() + project + TEXT_VERSION + cv + TEXT_CP + appId  + TEXT_APP_MODE + PluginConstant.TEXT_APP_MODE;
    }

    private final String cv;

    private final String appId;

    private final String project;

    private static final String TEXT_VERSION = "&cv=";

    private static final String TEXT_CP = "&cp=a&app_id=";

    private static final String TEXT_APP_MODE = "&app_mode=";

    public TextHandler(String cv, String appId, String project) {
        this.cv = cv;
        this.appId = appId;
        this.project = project;
    }
}
