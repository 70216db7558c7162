package com.netease.mpay.oversea;

/**
 * FacebookProvider.checkAuth sends only 300 with true, or 303 with false.
 */
public interface CheckApiAuthCallback {

    /*
    status: 300 valid, 301 not logged in, 302 not bound, 303 auth invalid, 304 not supported
     */
    void isAuthValid(int status, boolean isValid);
}
