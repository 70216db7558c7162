// Stands in for Play Games Services v2's PlayGamesSdk (play-services-games-v2, not served).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static boolean initialized;

    private PlayGamesSdk() {
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}
