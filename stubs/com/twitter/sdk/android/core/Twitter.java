// Stands in for Twitter Kit's Twitter (not served): starts the kit with the app's config.
package com.twitter.sdk.android.core;

public final class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        TwitterCore.getInstance().setAuthConfig(config.authConfig);
    }
}
