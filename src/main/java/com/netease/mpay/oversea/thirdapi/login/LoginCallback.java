/*
 * Receives a browser login's outcome: a failure message, or the login code.
 */
package com.netease.mpay.oversea.thirdapi.login;

public interface LoginCallback {
    void onFailed(String message);
    void onSuccess(String codeString);
}
