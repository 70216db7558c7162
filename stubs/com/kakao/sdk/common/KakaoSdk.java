// Stands in for Kakao SDK v2's KakaoSdk (not served): starts the SDK with the app key.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private static String appKey;

    private KakaoSdk() {
    }

    public static synchronized void init(Context context, String key) {
        appKey = key;
    }
}
