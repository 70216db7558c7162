// Stands in for Twitter Kit's TwitterSession (not served): a signed-in user.
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit's TwitterSession, this stub has no getUserName getter.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }
}
