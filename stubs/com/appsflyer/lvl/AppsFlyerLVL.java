// Stands in for com.appsflyer.lvl.AppsFlyerLVL, AppsFlyer's optional Google Play licence check (not served): the
// AppsFlyer SDK links to it, and a JVM will not load the SDK without it. Play's licensing service is not on this
// host, so a check reports that it could not be made.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("Google Play licensing service not available"));
    }
}
