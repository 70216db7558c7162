// Stands in for TikTok OpenSDK's TikTokOpenApiFactory (not served). No TikTok user is signed in, unless a test signs
// one in with signIn(authCode): authorizations then answer with that auth code.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public final class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;
    private static String authCode;

    private TikTokOpenApiFactory() {
    }

    /** the test's own call: a TikTok user who will authorize the app */
    public static synchronized void signIn(String code) {
        authCode = code;
    }

    public static synchronized boolean init(TikTokOpenConfig openConfig) {
        config = openConfig;
        return openConfig != null;
    }

    public static synchronized TikTokOpenApi create(Activity activity) {
        return new TikTokOpenApi(activity, authCode);
    }
}
