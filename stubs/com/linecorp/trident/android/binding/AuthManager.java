// Stands in for LINE Game SDK (Trident)'s AuthManager (not served). No user is signed in: token checks fail and a sign-in
// ends as cancelled. A test signs a LINE user in with signIn(userKey, accessToken, permissions...); from then on the
// manager is authorized and hands back that user's key, token and permissions, until a sign-out. That user stays LINE's
// own: a later sign-in through LINE (signIn(provider, callback)) authorizes them again; signIn((String) null, null) removes them.
package com.linecorp.trident.android.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthManager {
    private static final int ERROR_NOT_AUTHORIZED = 401;
    private static final int ERROR_CANCELLED = 2;
    private static final AuthManager instance = new AuthManager();

    private String userKey;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();
    // the user LINE itself knows on this device (the test's signIn)
    private String lineUserKey;
    private String lineAccessToken;
    private List<String> linePermissions = new ArrayList<String>();

    public static AuthManager getInstance() {
        return instance;
    }

    /** the test's own call: a LINE user signed in on this device */
    public static void signIn(String userKey, String accessToken, String... permissions) {
        synchronized (instance) {
            instance.userKey = userKey;
            instance.accessToken = accessToken;
            instance.permissions = new ArrayList<String>(Arrays.asList(permissions));
            instance.lineUserKey = userKey;
            instance.lineAccessToken = accessToken;
            instance.linePermissions = new ArrayList<String>(instance.permissions);
        }
    }

    public synchronized boolean isAuthorized() {
        return accessToken != null;
    }

    public boolean isAuthorizing() {
        return false;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getUserKey() {
        return userKey;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void verifyToken(CallBackListener2<Boolean, Error> callback) {
        answer(callback, ERROR_NOT_AUTHORIZED, "not authorized");
    }

    public void refresh(CallBackListener2<Boolean, Error> callback) {
        answer(callback, ERROR_NOT_AUTHORIZED, "not authorized");
    }

    public void refreshFromTermExpiresTime(CallBackListener2<Boolean, Error> callback) {
        answer(callback, ERROR_NOT_AUTHORIZED, "not authorized");
    }

    public void signIn(AuthProvider provider, CallBackListener2<Boolean, Error> callback) {
        synchronized (this) {
            if (lineAccessToken != null) {
                userKey = lineUserKey;
                accessToken = lineAccessToken;
                permissions = new ArrayList<String>(linePermissions);
            }
        }
        answer(callback, ERROR_CANCELLED, "cancelled");
    }

    public void signOut() {
        synchronized (this) {
            userKey = null;
            accessToken = null;
            permissions = new ArrayList<String>();
        }
    }

    public void signOut(CallBackListener2<Boolean, Error> callback) {
        signOut();
        if (callback != null) {
            callback.onCallback(true, null);
        }
    }

    /**
     * Calls back on the caller's thread before returning, unlike the SDK, whose calls answer
     * asynchronously.
     */
    private void answer(CallBackListener2<Boolean, Error> callback, int errorCode, String message) {
        boolean ok = isAuthorized();
        if (callback != null) {
            callback.onCallback(ok, ok ? null : new Error(errorCode, message));
        }
    }
}
