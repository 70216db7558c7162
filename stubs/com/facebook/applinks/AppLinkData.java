// Stands in for com.facebook.applinks.AppLinkData (facebook-applinks, not served here). A deferred app link comes
// from Facebook's Graph API, which is not reached from here: the fetch answers that there is none (null).
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public class AppLinkData {
    private Uri targetUri;
    private JSONObject appLinkData;
    private Bundle argumentBundle;
    private String promotionCode;
    private String ref;
    private boolean isAutoAppLink;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        // A null argument throws IllegalArgumentException here; the Facebook SDK throws
        // NullPointerException.
        if (context == null || completionHandler == null) {
            throw new IllegalArgumentException("context and completionHandler must not be null");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(null);
            }
        }, "AppLinkData").start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public JSONObject getAppLinkData() {
        return appLinkData;
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public String getRef() {
        return ref;
    }

    public boolean isAutoAppLink() {
        return isAutoAppLink;
    }
}
