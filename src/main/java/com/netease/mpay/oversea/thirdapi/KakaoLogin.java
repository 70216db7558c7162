/*
 * Signs in with Kakao and reports the OAuth access token as the token, with null uid and scopes.
 * setLoginType initialises the Kakao SDK with the configured app key, which has to happen before
 * any login, logout or token call below. Interactive login goes through KakaoTalk when it is
 * available and through a Kakao account otherwise. Silent login only reads the token the SDK has
 * stored, and sign-out calls the SDK logout.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.text.TextUtils;

import com.kakao.sdk.auth.TokenManager;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.auth.model.Prompt;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class KakaoLogin extends AbstractThirdApi {

    @Override
    public AbstractThirdApi setLoginType(Activity activity, com.netease.mpay.oversea.platform.LoginType loginCallback) {
        // Runs before the superclass setup, so the SDK is ready by the time login methods are
        // called.
        KakaoSdk.init(activity, PlatformSupport.getKakaoAppKey(activity));
        return super.setLoginType(activity, loginCallback);
    }

    @Override
    public LoginType getChannel() {
        return LoginType.KAKAO;
    }

    @Override
    public ArrayList<RequestParam> createParams2(String uid, String token) {
        ArrayList<RequestParam> params = new ArrayList<>();
        // The token goes out as access_token; a null token yields an empty list.
        if (token != null) {
            params.add(new KeyValueParam("access_token", token));
        }
        return params;
    }

    @Override
    public void startLogin(Activity activity, boolean fromLogoff) {
        // The two branches handle results identically and differ only in how the user
        // authenticates.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(activity)) {
            // 카카오톡으로 로그인
            UserApiClient.getInstance().loginWithKakaoTalk(activity, new Function2<OAuthToken, Throwable, Unit>() {
                @Override
                public Unit invoke(OAuthToken oAuthToken, Throwable error) {
                    LogUtil2.Logger.log("kakaoLogin：" + (oAuthToken != null));
                    String token = null;
                    if (oAuthToken != null) {
                        token = oAuthToken.getAccessToken();
                    }
                    // The error argument is not examined; any outcome without a non-empty access
                    // token reports -3.
                    if (TextUtils.isEmpty(token)) {
                        callback.onFailed(-3, "token is null");
                    } else {
                        callback.onSuccess(null, token, null);
                    }
                    return null;
                }
            });
        } else {
            // 카카오계정 로그인
            UserApiClient.getInstance().loginWithKakaoAccount(activity, Arrays.asList(Prompt.LOGIN), new Function2<OAuthToken, Throwable, Unit>() {
                @Override
                public Unit invoke(OAuthToken oAuthToken, Throwable error) {
                    LogUtil2.Logger.log("kakaoLogin：" + (oAuthToken != null));
                    String token = null;
                    if (oAuthToken != null) {
                        token = oAuthToken.getAccessToken();
                    }
                    if (TextUtils.isEmpty(token)) {
                        callback.onFailed(-3, "token is null");
                    } else {
                        callback.onSuccess(null, token, null);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void runOnActivity(Activity activity, final Runnable onLogout) {
        // onLogout runs whether or not logout returned an error.
        UserApiClient.getInstance().logout(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                if (onLogout != null) {
                    onLogout.run();
                }
                return null;
            }
        });
    }

    @Override
    public void startSilentLogin(Activity activity) {
        // Uses the stored token as is, with no request or refresh; if no access token is stored,
        // it reports -3.
        OAuthToken token = TokenManager.getInstance().getToken();
        String accessToken = null;
        if (token != null) {
            accessToken = token.getAccessToken();
        }
        if (TextUtils.isEmpty(accessToken)) {
            callback.onFailed(-3, "token is null");
        } else {
            callback.onSuccess(null, accessToken, null);
        }
    }
}
