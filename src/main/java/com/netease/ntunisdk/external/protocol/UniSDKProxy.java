package com.netease.ntunisdk.external.protocol;

/**
 * Capability checks always return false unless a subclass overrides them.
 */
public class UniSDKProxy {

    public boolean hasAppRunning() {
        return false;
    }

    public boolean isSupportShortCut() {
        return false;
    }
}
