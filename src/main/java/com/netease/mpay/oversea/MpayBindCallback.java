/*
 * Bind outcome: the bound User, an error code with message, or logout.
 */
package com.netease.mpay.oversea;

public interface MpayBindCallback {

    void onBindSuccess(User user);

    void onFailure(int errorCode, String message);

    void onUserLogout();
}
