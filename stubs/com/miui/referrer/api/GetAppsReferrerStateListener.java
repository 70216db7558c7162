// Stands in for the listener type of Xiaomi's GetApps install-referrer library (com.miui.referrer, not served): the
// AppsFlyer SDK implements it, and a JVM will not load the SDK without it. The library's client is not in the app,
// so AppsFlyer skips Xiaomi's referrer, as on a device without the library.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
