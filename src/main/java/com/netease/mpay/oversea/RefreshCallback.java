/*
 * Refresh outcome: the refreshed User, a bare failure, or a logout.
 */
package com.netease.mpay.oversea;

public interface RefreshCallback {

    void onSuccess(User user);

    void onFailure();

    void onLogout();
}
