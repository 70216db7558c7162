package com.netease.mpay.oversea;

/**
 * Only an int code reaches the caller; no order data is passed back.
 */
public interface PaymentCallback {

    /*
    code: 2000 success, 2001 failed, 2003 closed or called again, 2004 not logged in
     */
    void onPaymentFinish(int code);
}
