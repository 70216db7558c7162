// Stands in for DMM OLG-ID SDK's DmmOlgId (not served). There is no DMM login screen and no DMM user is logged in:
// login() starts nothing, publishing the internal session fails with REQUIRE_LOGIN and getOlgId with RequireLogin.
// A test logs a DMM user in with signIn(olgId, accessToken); from then on both succeed and getOlgId's callback
// response body is {"olg_id": ..., "access_token": ...}.
package com.dmm.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;

import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmOlgId {
    private static final DmmOlgId instance = new DmmOlgId();
    private static String olgId;
    private static String accessToken;

    public static void initializeSDK(Context context, int config) throws DmmOlgIdInitializeException {
        if (context == null) {
            throw new DmmOlgIdInitializeException("context is null");
        }
    }

    public static DmmOlgId getInstance() {
        return instance;
    }

    /** the test's own call: a DMM user logged in on this device */
    public static synchronized void signIn(String userOlgId, String userAccessToken) {
        olgId = userOlgId;
        accessToken = userAccessToken;
    }

    private static synchronized boolean isLoggedIn() {
        return accessToken != null;
    }

    public void configure(DmmConfigureCallback callback) {
        callback.onSuccess(this, new DmmOlgIdResult(null, 0, null));
    }

    public void publishInternalSession(DmmOlgIdAccessTokenCallback callback) {
        if (isLoggedIn()) {
            callback.onSuccess(this, DmmOlgIdAccessTokenCallback.Kind.PublishInternalSession);
        } else {
            callback.onFailure(this, DmmOlgIdAccessTokenCallback.Kind.PublishInternalSession,
                    DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
        }
    }

    public void getOlgId(DmmGetOlgIdCallback callback, int option) {
        if (!isLoggedIn()) {
            callback.onFailure(this, DmmGetOlgIdProgress.GetOlgId,
                    new DmmOlgIdResult(DmmOlgIdResult.ErrorKind.RequireLogin, 0, null));
            return;
        }
        JSONObject body = new JSONObject();
        synchronized (DmmOlgId.class) {
            try {
                body.put("olg_id", olgId);
                body.put("access_token", accessToken);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        callback.onSuccess(this, new DmmOlgIdResult(null, 0, body));
    }

    /** there is no login screen to start */
    public boolean login(Activity activity) {
        return false;
    }

    /** there is no profile screen to start */
    public boolean registerProfile(Activity activity) {
        return false;
    }

    /** the user a test signed in logs in again at once, so there is no session to drop */
    public void logout() {
    }
}
