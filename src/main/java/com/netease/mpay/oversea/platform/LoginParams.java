/*
 * Bundles the settings for one platform login: platform type, access token, client id and secret,
 * redirect URI, silent flag, a callback type, optional scope and state, and extra request
 * parameters. Objects are made only through create, which leaves scope and state null, or through
 * createWithExtra, which takes them. accessToken, hasCredentials, extraParams, state, scope and
 * nickname stay writable afterwards.
 */
package com.netease.mpay.oversea.platform;

import android.text.TextUtils;

import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;
import java.util.List;

public class LoginParams {

    public final LoginType platform;
    public String accessToken;
    public final String clientId;
    public final String clientSecret;
    public final String redirectUri;
    /**
     * Set once in the constructor, and true only when both clientId and clientSecret are
     * non-empty. For example, a client id with an empty secret gives false.
     */
    public boolean hasCredentials;
    public final boolean silent;
    public final com.netease.mpay.oversea.platform.LoginType callback;
    public ArrayList<RequestParam> extraParams = new ArrayList<>();

    // extra
    public String state;
    public String scope;
    public String nickname;

    private LoginParams(LoginType platform, String accessToken,
                        String clientId, String clientSecret, String redirectUri,
                        boolean silent, com.netease.mpay.oversea.platform.LoginType callback, String scope,
                        String state, List<? extends RequestParam> extraParams) {
        this.platform = platform;
        this.accessToken = accessToken;
        // The caller's list is copied into this object's own list, so adding to the caller's list
        // later does not change these params. A null list leaves it empty.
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
                                     com.netease.mpay.oversea.platform.LoginType callback, List<? extends RequestParam> extraParams) {
        // Neither factory sets nickname, so it starts as null.
        return new LoginParams(platform, accessToken, clientId, clientSecret, redirectUri,
                silent, callback, null, null, extraParams);
    }

    public static LoginParams createWithExtra(LoginType platform, String accessToken,
                                              String clientId, String clientSecret, String redirectUri,
                                              boolean silent, com.netease.mpay.oversea.platform.LoginType callback, String scope,
                                              String state, List<? extends RequestParam> extraParams) {
        return new LoginParams(platform, accessToken, clientId, clientSecret, redirectUri, silent, callback, scope, state, extraParams);
    }
}
