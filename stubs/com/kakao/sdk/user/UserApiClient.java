// Stands in for Kakao SDK v2's UserApiClient (not served). KakaoTalk is not installed and there is no Kakao account
// screen: a login ends with no token and a cancellation error. A test logs a Kakao user in with signIn(accessToken);
// from then on a login hands back that token, which TokenManager also keeps, until logout.
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.TokenManager;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.auth.model.Prompt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();

    public static UserApiClient getInstance() {
        return instance;
    }

    /** the test's own call: a Kakao user logged in on this device */
    public static void signIn(String accessToken) {
        TokenManager.getInstance().setToken(new OAuthToken(accessToken));
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, List<Prompt> prompts,
                                      Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        TokenManager.getInstance().clear();
        callback.invoke(null);
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        OAuthToken token = TokenManager.getInstance().getToken();
        if (token != null) {
            callback.invoke(token, null);
        } else {
            callback.invoke(null, new IllegalStateException("Cancelled"));
        }
    }
}
