// Stands in for Naver login 4.x's OAuthLogin (not served). There is no Naver login screen and no user is logged in: a
// login ends as cancelled by the user and there is no access token. A test logs a Naver user in with
// signIn(accessToken); from then on a login succeeds and hands back that token, until logoutAndDeleteToken.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private boolean initialized;
    private String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;

    public static OAuthLogin getInstance() {
        return instance;
    }

    /** the test's own call: a Naver user logged in on this device */
    public static void signIn(String accessToken) {
        synchronized (instance) {
            instance.accessToken = accessToken;
        }
    }

    public void enableNaverAppLoginOnly() {
    }

    public void enableWebViewLoginOnly() {
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        initialized = true;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;
        synchronized (this) {
            success = accessToken != null;
            lastErrorCode = success ? OAuthErrorCode.NONE : OAuthErrorCode.USER_CANCEL;
        }
        handler.run(success);
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }

    public synchronized OAuthLoginState getState(Context context) {
        if (!initialized) {
            return OAuthLoginState.NEED_INIT;
        }
        return accessToken != null ? OAuthLoginState.OK : OAuthLoginState.NEED_LOGIN;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorCode.getDesc();
    }
}
