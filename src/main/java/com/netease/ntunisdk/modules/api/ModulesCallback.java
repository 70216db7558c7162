package com.netease.ntunisdk.modules.api;

/** A caller's ear on a module: source is who asked, target the module, extras the module's JSON answer. */
public interface ModulesCallback {
    void extendFuncCallback(String source, String target, String extras);
}
