package com.netease.mpay.oversea.platform;

import android.text.TextUtils;

import com.netease.mpay.oversea.http.param.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class LoginParams {

    public final LoginType platform;
    public String accessToken;
    public final String clientId;
    public final String clientSecret;
    public final String redirectUri;
    public boolean hasCredentials;
    public final boolean silent;
    public final LoginCallback callback;
    public ArrayList<RequestParam> extraParams = new ArrayList<>();

    // extra
    public String state;
    public String scope;
    public String nickname;

    private LoginParams(LoginType platform, String accessToken,
                        String clientId, String clientSecret, String redirectUri,
                        boolean silent, LoginCallback callback, String scope,
                        String state, ArrayList<RequestParam> extraParams) {
        this.platform = platform;
        this.accessToken = accessToken;
        if(null != extraParams) {
            this.extraParams.addAll(extraParams);
        }

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        hasCredentials = !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret);
        this.silent = silent;
        this.callback = callback;
        this.state = state;
        this.scope = scope;
    }

    public static LoginParams create(LoginType platform, String accessToken, String clientId,
                                     String clientSecret, String redirectUri, boolean silent,
                                     LoginCallback callback, ArrayList<RequestParam> extraParams) {
        return new LoginParams(platform, accessToken, clientId, clientSecret, redirectUri,
                silent, callback, null, null, extraParams);
    }

    public static LoginParams createWithExtra(LoginType platform, String accessToken,
                                              String clientId, String clientSecret, String redirectUri,
                                              boolean silent, LoginCallback callback, String scope,
                                              String state, ArrayList<RequestParam> extraParams) {
        return new LoginParams(platform, accessToken, clientId, clientSecret, redirectUri, silent, callback, scope, state, extraParams);
    }
}
