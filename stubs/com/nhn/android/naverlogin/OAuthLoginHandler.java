// Stands in for Naver login 4.x's OAuthLoginHandler (not served): told whether a login succeeded.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
