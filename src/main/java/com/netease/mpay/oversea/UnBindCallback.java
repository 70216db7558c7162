/*
 * Unbind outcome: the User afterwards, an error code with message, or logout.
 */
package com.netease.mpay.oversea;

public interface UnBindCallback {

    void onSuccess(User user);

    void onFailure(int errorCode, String message);

    void onLogout();
}
