/*
 * Receives the outcome of a third-party login: a uid, token and scopes, or a failure.
 */
package com.netease.mpay.oversea.thirdapi;

import java.util.Set;

public interface LoginCallback{
    void onSuccess(String uid, String token, Set<String> scopes);
    void onFailed(LoginFailure error);
}
