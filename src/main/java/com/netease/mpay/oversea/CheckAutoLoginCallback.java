/*
 * Reports with one boolean whether an automatic login should go ahead.
 */
package com.netease.mpay.oversea;

public interface CheckAutoLoginCallback {

    void shouldAutoLogin(boolean result);
}
