// Stands in for Twitter Kit's TwitterCore (not served). No user is signed in, unless a test signs one in with
// signIn(userId, userName, token, secret): that session becomes the active one, as after a completed sign-in.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();
    private TwitterAuthConfig authConfig;

    public static TwitterCore getInstance() {
        return instance;
    }

    /** the test's own call: a Twitter user signed in on this device */
    public static void signIn(long userId, String userName, String token, String secret) {
        instance.sessionManager.setActiveSession(new TwitterSession(new TwitterAuthToken(token, secret), userId, userName));
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public synchronized TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    synchronized void setAuthConfig(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
