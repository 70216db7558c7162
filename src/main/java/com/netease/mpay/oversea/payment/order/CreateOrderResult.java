/*
 * Carries the redirect URL that an order-creation response returns, set once by its constructor.
 */
package com.netease.mpay.oversea.payment.order;

import com.netease.mpay.oversea.data.ApiResult;

public class CreateOrderResult extends ApiResult {
    public String redirectUrl;

    public CreateOrderResult(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
