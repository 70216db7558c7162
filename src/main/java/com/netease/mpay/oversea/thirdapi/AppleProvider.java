/*
 * Drives the SIGN_IN_WITH_APPLE login type: startLogin passes the activity and the game id to
 * LoginActivity.Launcher and turns its result into success or failure on the inherited callback.
 * On success the authorization code goes out as the access token, with a null uid and an empty
 * permission set. createParams2 later turns that code into the login_code and account_type request
 * parameters. Silent login reports success with all-null values and opens no screen.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.thirdapi.login.LoginActivity;
import com.netease.mpay.oversea.thirdapi.login.LoginCallback;

import java.util.ArrayList;
import java.util.HashSet;

public class AppleProvider extends AbstractThirdApi {

    /**
     * Read once when the provider is constructed, so a game id set in SdkContext later is not seen
     * by this instance.
     */
    private String clientId = SdkContext.getInstance().getGameId();

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        // A missing or finishing activity fails at once with -4 and an empty message instead of
        // launching the login screen.
        if (activity == null || activity.isFinishing()) {
            callback.onFailed(-4, "");
            return;
        }

        new LoginActivity.Launcher().login(activity, clientId, LoginType.SIGN_IN_WITH_APPLE, new LoginCallback() {
            @Override
            public void onFailed(String errorMessage) {
                callback.onFailed(-2, errorMessage);
            }

            @Override
            public void onSuccess(String authorizationCode) {
                // An empty code counts as failure -3 even though the launcher itself reported
                // success.
                if (!TextUtils.isEmpty(authorizationCode)) {
                    callback.onSuccess(null, authorizationCode, new HashSet<>());
                } else {
                    callback.onFailed(-3, "Token is null");
                }
            }
        });
    }

    @Override
    public LoginType getChannel() {
        return LoginType.SIGN_IN_WITH_APPLE;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String accessToken) {
        ArrayList<RequestParam> result = new ArrayList<>();
        // login_code is left out when there is no code, but account_type is always added, so the
        // list is never empty.
        if (!TextUtils.isEmpty(accessToken)) {
            result.add(new KeyValueParam("login_code", accessToken));
        }
        result.add(new KeyValueParam("account_type", "" + LoginType.SIGN_IN_WITH_APPLE.getCode()));
        return result;
    }
}
