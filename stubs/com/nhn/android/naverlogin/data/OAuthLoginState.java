// Stands in for Naver login 4.x's OAuthLoginState (not served).
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
