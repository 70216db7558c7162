// Stands in for Kakao SDK v2's TokenManager (not served): the stored token of the user logged in to Kakao, if any.
package com.kakao.sdk.auth;

import com.kakao.sdk.auth.model.OAuthToken;

public class TokenManager {
    private static final TokenManager instance = new TokenManager();
    private OAuthToken token;

    public static TokenManager getInstance() {
        return instance;
    }

    public synchronized OAuthToken getToken() {
        return token;
    }

    public synchronized void setToken(OAuthToken token) {
        this.token = token;
    }

    public synchronized void clear() {
        token = null;
    }
}
