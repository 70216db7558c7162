/*
 * Holds an SDK token, a user token and a separately cached token. resetTokens and releaseTokens
 * both null the two public tokens, but drop the cached token only once getCachedToken has been
 * called, and nothing here clears tokenRead again.
 */
package com.netease.mpay.oversea.config2;

public class SessionToken {
    public String sdkToken;
    public String userToken;

    private String cachedToken;
    private boolean tokenRead = false;

    public String getCachedToken() {
        tokenRead = true;
        return cachedToken;
    }

    public void clearTokens() {
        sdkToken = null;
        userToken = null;
    }
    public void resetTokens() {
        if (tokenRead) {
            cachedToken = null;
        }
        clearTokens();
    }

    public void releaseTokens() {
        if (tokenRead) {
            cachedToken = null;
        }
        clearTokens();
    }

    public void setCachedToken(String cachedToken) {
        this.cachedToken = cachedToken;
    }

}
