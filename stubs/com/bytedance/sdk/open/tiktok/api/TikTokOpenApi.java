// Stands in for TikTok OpenSDK's TikTokOpenApi (not served). There is no TikTok app to authorize in: authorize hands
// the caller's entry activity a cancelled response (errorCode -2), or, once a test signed a user in with
// TikTokOpenApiFactory.signIn(authCode), a successful one with that auth code.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;

public class TikTokOpenApi {
    private static final String EXTRA_ERROR_CODE = "_bytedance_params_error_code";
    private static final String EXTRA_ERROR_MSG = "_bytedance_params_error_msg";
    private static final String EXTRA_AUTH_CODE = "_bytedance_params_authcode";
    private static final String EXTRA_STATE = "_bytedance_params_state";
    private final Activity activity;
    private final String authCode;

    public TikTokOpenApi(Activity activity, String authCode) {
        this.activity = activity;
        this.authCode = authCode;
    }

    public boolean authorize(Authorization.Request request) {
        if (activity == null || request == null || TextUtils.isEmpty(request.callerLocalEntry)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(activity.getPackageName(), request.callerLocalEntry));
        if (authCode != null) {
            intent.putExtra(EXTRA_ERROR_CODE, 0);
            intent.putExtra(EXTRA_AUTH_CODE, authCode);
        } else {
            intent.putExtra(EXTRA_ERROR_CODE, -2);
            intent.putExtra(EXTRA_ERROR_MSG, "cancelled");
        }
        intent.putExtra(EXTRA_STATE, request.state);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (handler == null) {
            return false;
        }
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        Authorization.Response response = new Authorization.Response();
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        response.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        response.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(response);
        return true;
    }
}
