/*
 * Immutable holder for one store product's details, turned into a JSONObject on demand; toString
 * returns the same JSON as text.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetailsInfo {
    private final String productId;
    private final String type;
    private final String price;
    private final String priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    public SkuDetailsInfo(String productId, String type, String price, String priceAmountMicros,
                          String priceCurrencyCode, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", type);
            json.put("price", price);
            // The two price keys use snake case, unlike productId, and readers of this JSON must
            // use these exact names. With Android's org.json, a null field is left out of the JSON
            // rather than stored.
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", priceCurrencyCode);
            json.put("title", title);
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds a new JSONObject on each call, so the text always matches the final fields.
        return toJson().toString();
    }
}
