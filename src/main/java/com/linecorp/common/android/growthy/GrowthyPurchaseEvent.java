/*
 * Event of type PURCHASE carrying a purchase JSON object, which ServerCommunicater.onPurchase
 * nests under the purchase key.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

class GrowthyPurchaseEvent extends GrowthyEvent {
    private final JSONObject mPurchase;

    GrowthyPurchaseEvent(JSONObject purchase) {
        super(Type.PURCHASE);
        mPurchase = purchase;
    }

    JSONObject getPurchase() {
        return mPurchase;
    }
}
