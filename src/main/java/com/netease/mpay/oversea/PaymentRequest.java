/*
 * Payment order description that can only be created through its Builder, because the constructor
 * is private. build copies the builder's values without checking them; the package-private isValid
 * does the checking.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import org.json.JSONObject;

public final class PaymentRequest {
    JSONObject orderInfo;
    String orderId;
    String goodsName;
    String goodsId;
    float price;
    int goodsCount;
    String currency;
    int payMethod;

    /**
     * Needs non-empty orderId, goodsId, goodsName and currency, a price of at least 0 and a
     * goodsCount of at least 1. For example, price 0 with count 1 passes, and count 0 fails.
     * orderInfo and payMethod are not checked.
     */
    boolean isValid() {
        if (TextUtils.isEmpty(orderId)
                || TextUtils.isEmpty(goodsId)
                || TextUtils.isEmpty(goodsName)
                || TextUtils.isEmpty(currency)
                || price < 0
                || goodsCount <= 0) {
            return false;
        }
        return true;
    }


    private PaymentRequest() {

    }

    public static class Builder {

        private JSONObject orderInfo;
        private String orderId;
        private int goodsCount;
        private String goodsId;
        private String goodsName;
        private float price;
        private String currency;
        /**
         * payMethod defaults to 5 unless set. goodsCount and price default to 0, so goodsCount
         * must be set for isValid to pass.
         */
        private int payMethod = 5;

        /**
         * Copies the current values into a new request, so setters called afterwards don't change
         * an earlier request. The orderInfo JSONObject reference, however, is shared with it.
         */
        public PaymentRequest build() {
            PaymentRequest request = new PaymentRequest();
            request.payMethod = payMethod;
            request.price = price;
            request.currency = currency;
            request.orderInfo = orderInfo;
            request.goodsCount = goodsCount;
            request.goodsId = goodsId;
            request.goodsName = goodsName;
            request.orderId = orderId;
            return request;
        }

        public Builder setPayMethod(int payMethod) {
            this.payMethod = payMethod;
            return this;

        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setOrderInfo(JSONObject orderInfo) {
            this.orderInfo = orderInfo;
            return this;
        }

        public Builder setGoodsCount(int goodsCount) {
            this.goodsCount = goodsCount;
            return this;

        }

        public Builder setGoodsID(String goodsId) {
            this.goodsId = goodsId;
            return this;

        }

        public Builder setGoodsName(String goodsName) {
            this.goodsName = goodsName;
            return this;
        }

        public Builder setOrderID(String orderId) {
            this.orderId = orderId;
            return this;
        }
    }
}
