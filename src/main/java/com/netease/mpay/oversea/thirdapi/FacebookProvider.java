/*
 * Logs in with the Facebook SDK and turns its access token into the uid, token and
 * granted-permission set that the callback expects. Every entry point first makes sure the SDK is
 * initialized. An interactive login registers one FacebookCallback on first use and gets its
 * result through onActivityResult and the CallbackManager, while a silent login reuses or
 * refreshes the current token. checkAuth and syncAuth compare the token's user id with an expected
 * uid through ThirdPartyAuthManager.containsAuthId and log the SDK out when the two do not match.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.ApiLoginActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacebookProvider extends AbstractThirdApi {

    /**
     * Created on the first interactive login and reused after that; while it is null,
     * onActivityResult drops results.
     */
    private CallbackManager callbackManager;

    /**
     * Copies the session's Facebook scopes so that adding to them leaves the source list
     * unchanged, then appends public_profile if it is missing; for example, [email] becomes
     * [email, public_profile], and a null list gives [public_profile].
     */
    private static List<String> getRequestedPermissions() {
        List<String> scopes = SdkContext.getSessionState().getScopes(LoginType.FACEBOOK);
        List<String> result = scopes != null ? new ArrayList<String>(scopes) : new ArrayList<String>();
        if (!result.contains("public_profile")) {
            result.add("public_profile");
        }
        return result;
    }

    /**
     * Initializes the SDK with the application context; later calls see isInitialized and skip
     * this step.
     */
    private static void ensureSdk(Activity activity) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
    }

    /**
     * Returns the current token only when it is present, unexpired and non-empty, and null
     * otherwise, so callers need only one null check.
     */
    private static AccessToken getActiveToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired() || TextUtils.isEmpty(token.getToken())) {
            return null;
        }
        return token;
    }

    /**
     * Checks the same three conditions as getActiveToken, because tokens from login results and
     * refreshes arrive here unchecked; a bad token reports -3.
     */
    private void notifyToken(AccessToken token) {
        if (token != null && !token.isExpired() && !TextUtils.isEmpty(token.getToken())) {
            LogUtil2.Logger.log("facebook login success {uid:" + token.getUserId() + "}");
            callback.onSuccess(token.getUserId(), token.getToken(), new HashSet<String>(token.getPermissions()));
        } else {
            callback.onFailed(-3, "Token is null");
        }
    }

    @Override
    public LoginType getChannel() {
        return LoginType.FACEBOOK;
    }

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        ensureSdk(activity);
        // With existentOnly no login UI opens: the cached token is reported, or the login fails
        // with -3.
        if (existentOnly) {
            notifyToken(getActiveToken());
            return;
        }
        // The callback is registered with this manager only once; later logins reuse it.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    notifyToken(result != null ? result.getAccessToken() : null);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onError(FacebookException e) {
                    LogUtil2.Logger.logException(e);
                    callback.onFailed(-2, e != null ? e.getMessage() : null);
                }
            });
        }
        // The outcome does not return here; it reaches the registered callback only if the hosting
        // page forwards onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, getRequestedPermissions());
    }

    @Override
    public void startSilentLogin(Activity activity) {
        ensureSdk(activity);
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A missing token fails with -3, a live token is reported at once, and an expired token is
        // refreshed asynchronously, with the refreshed token then passed through notifyToken.
        if (token == null) {
            callback.onFailed(-3, "Token is null");
        } else if (!token.isExpired()) {
            notifyToken(token);
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken refreshed) {
                    notifyToken(refreshed);
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException e) {
                    callback.onFailed(-2, e != null ? e.getMessage() : null);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any interactive login are ignored, because no manager exists
        // yet to route them.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void runOnActivity(Activity activity, Runnable onLogout) {
        // Logout errors are only logged, so onLogout runs whether or not the SDK logout succeeded.
        try {
            ensureSdk(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            LogUtil2.Logger.logException(e);
        }
        if (onLogout != null) {
            onLogout.run();
        }
    }

    @Override
    public void checkAuth(Activity activity, String expectedUid, CheckApiAuthCallback callback) {
        // Any exception leaves valid false, so a failure reports 303 instead of throwing.
        boolean valid = false;
        try {
            ensureSdk(activity);
            AccessToken token = getActiveToken();
            // The check needs a live token, a non-empty expected uid and a token user id that
            // matches it; every other case also logs the SDK out.
            valid = token != null && !TextUtils.isEmpty(expectedUid) && ThirdPartyAuthManager.containsAuthId(expectedUid, token.getUserId());
            if (!valid) {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            // ignore
        }
        if (callback != null) {
            callback.isAuthValid(valid ? 300 : 303, valid);
        }
    }

    @Override
    public void syncAuth(Activity activity, final String expectedUid, final SyncApiAuthCallback callback) {
        // Inputs are checked before the SDK is touched: an empty uid fails with 205, and a missing
        // or finishing activity fails with 204.
        if (TextUtils.isEmpty(expectedUid)) {
            if (callback != null) {
                callback.onFailure(205);
            }
            return;
        }
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onFailure(204);
            }
            return;
        }
        AccessToken token = null;
        try {
            ensureSdk(activity);
            token = getActiveToken();
        } catch (Exception e) {
            // ignore
        }
        // A cached token that already belongs to the expected account is returned without showing
        // any UI.
        if (token != null && ThirdPartyAuthManager.containsAuthId(expectedUid, token.getUserId())) {
            if (callback != null) {
                callback.onSuccess(token.getUserId(), token.getToken(), new HashSet<String>(token.getPermissions()));
            }
            return;
        }
        // Otherwise a fresh login runs in ApiLoginActivity. This wrapper accepts only a matching
        // non-empty uid and turns a mismatch into 203, and on every failure it logs out before
        // passing the code on.
        SyncApiAuthCallback syncCallback = new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String uid, String accessToken, Set<String> permissions) {
                if (!TextUtils.isEmpty(uid) && ThirdPartyAuthManager.containsAuthId(expectedUid, uid)) {
                    if (callback != null) {
                        callback.onSuccess(uid, accessToken, permissions);
                    }
                } else {
                    onFailure(203);
                }
            }

            @Override
            public void onFailure(int error) {
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    // ignore
                }
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        ApiLoginActivity.start(activity, LoginType.FACEBOOK.getCode(), new TransmissionData.ApiLoginData(syncCallback));
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        // With a null token the list is empty, and the uid is never sent.
        if (token != null) {
            params.add(new KeyValueParam("access_token", token));
        }
        return params;
    }
}
