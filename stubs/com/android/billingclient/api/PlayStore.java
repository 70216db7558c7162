// Stands in for the Play Store app on the device, the side Play Billing talks to: its product catalogue, the
// user's owned items and what the user does on the purchase screen. Empty by default: no product, no owned item,
// and a purchase screen the user leaves without paying, unless a test's own call adds a product or a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final List<SkuDetails> products = new ArrayList<SkuDetails>();
    /** purchase token -> the owned (not consumed) purchase; its type is its product's type */
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private static final Map<String, String> ownedTypes = new HashMap<String, String>();
    /** skus the user will pay for on the next purchase screen */
    private static final List<String> payments = new ArrayList<String>();
    private static long orderSeq = 1000;

    private PlayStore() {
    }

    public static synchronized void addProduct(SkuDetails skuDetails) {
        products.add(skuDetails);
    }

    /** the user pays on the next purchase screen opened for this sku */
    public static synchronized void setPurchase(String sku) {
        payments.add(sku);
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        ownedTypes.clear();
        payments.clear();
    }

    static synchronized List<SkuDetails> query(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : products) {
            if (details.getType().equals(type) && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<Purchase>();
        for (Map.Entry<String, Purchase> e : owned.entrySet()) {
            if (type.equals(ownedTypes.get(e.getKey()))) {
                found.add(e.getValue());
            }
        }
        return found;
    }

    /** the purchase screen: the result code, and the purchase when the user paid */
    static synchronized Object[] purchaseScreen(String packageName, BillingFlowParams params) throws JSONException {
        String sku = params.skuDetails.getSku();
        for (Purchase p : owned.values()) {
            if (p.getProducts().contains(sku)) {
                return new Object[]{BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null};
            }
        }
        if (!payments.remove(sku)) {
            return new Object[]{BillingClient.BillingResponseCode.USER_CANCELED, null};
        }
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA.3300-" + (orderSeq++));
        json.put("packageName", packageName);
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
        json.putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
        json.put("acknowledged", false);
        json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(params.skuDetails.getType()));
        Purchase purchase = new Purchase(json.toString(), "");
        owned.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), params.skuDetails.getType());
        return new Object[]{BillingClient.BillingResponseCode.OK, purchase};
    }

    static synchronized boolean consume(String token) {
        ownedTypes.remove(token);
        return owned.remove(token) != null;
    }

    static synchronized boolean acknowledge(String token) throws JSONException {
        Purchase p = owned.get(token);
        if (p == null) {
            return false;
        }
        JSONObject json = new JSONObject(p.getOriginalJson());
        json.put("acknowledged", true);
        owned.put(token, new Purchase(json.toString(), p.getSignature()));
        return true;
    }
}
