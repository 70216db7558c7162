package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.core.AccountQuery;
import com.netease.mpay.oversea.net.RequestParams;
import com.netease.mpay.oversea.thirdapi.login.LoginActivity;
import com.netease.mpay.oversea.thirdapi.login.LoginCallback;

import java.util.ArrayList;
import java.util.HashSet;

public class AppleProvider extends AbstractThirdApi {

    private String clientId = SdkContext.getInstance().getGameId();

    @Override
    public void startLogin(Activity activity, boolean existentOnly) {
        if (activity == null || activity.isFinishing()) {
            callback.onFailed(-4, "");
            return;
        }

        new LoginActivity.Launcher().login(activity, clientId, AccountQuery.LoginType.SIGN_IN_WITH_APPLE, new LoginCallback() {
            @Override
            public void onFailed(String errorMessage) {
                callback.onFailed(-2, errorMessage);
            }

            @Override
            public void onSuccess(String authorizationCode) {
                if (!TextUtils.isEmpty(authorizationCode)) {
                    callback.onSuccess(null, authorizationCode, new HashSet<>());
                } else {
                    callback.onFailed(-3, "Token is null");
                }
            }
        });
    }

    @Override
    public AccountQuery.LoginType getChannel() {
        return AccountQuery.LoginType.SIGN_IN_WITH_APPLE;
    }

    @Override
    public void startSilentLogin(Activity activity) {
        callback.onSuccess(null, null, null);
    }

    @Override
    public ArrayList<RequestParams.RequestParam> createParams2(String uid, String accessToken) {
        ArrayList<RequestParams.RequestParam> result = new ArrayList<>();
        if (!TextUtils.isEmpty(accessToken)) {
            result.add(new RequestParams.KeyValueParam("login_code", accessToken));
        }
        result.add(new RequestParams.KeyValueParam("account_type", "" + AccountQuery.LoginType.SIGN_IN_WITH_APPLE.getCode()));
        return result;
    }
}
