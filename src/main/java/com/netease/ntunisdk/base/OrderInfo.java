/*
 * Holds one order's fields for checkout, plus a static, process-wide product registry keyed by
 * productId. regProduct and regSdkPid fill the registry, and JfGas.queryProduct does so from the
 * server. The constructor copies the registered name, price, count and per-channel maps into the
 * new order, so products must be registered before their orders are built. obj2Json and
 * jsonStr2Obj convert orders to and from JSON; the latter rebuilds through the constructor and
 * then overrides the fields present in the JSON.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** An order the game checks out through a channel; products are registered once with regProduct. */
public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "UniSDK OrderInfo";

    /** products the game registered: productId -> ProductInfo */
    private static final Hashtable<String, ProductInfo> productList = new Hashtable<String, ProductInfo>();

    /**
     * One registry entry; both maps start empty and are keyed by channel, with sdkPids holding the
     * id that channel knows the product by. The registry is a static field, so it is shared by
     * every order and is not written out when an order is serialized.
     */
    public static class ProductInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String productName;
        public float price;
        public int count;
        public Map<String, String> sdkPids = new HashMap<String, String>();
        public Map<String, Integer> channelGoodsTypes = new HashMap<String, Integer>();
    }

    /**
     * May be null or unregistered; then the product fields below keep their defaults.
     */
    private String productId;
    private String orderId = "";
    /**
     * JfGas sets 3 when the server could not create the order.
     */
    private int orderStatus = 0;
    private String orderChannel = "";
    private String orderEtc = "";
    private String orderErrReason = "";
    private String userData = "";
    private String userName = "";
    private String uid = "";
    private String aid = "";
    private String serverId = "";
    private String qrCodeParams = "";
    private String signature = "";
    private boolean isWebPayment = false;
    private String orderCurrency = "";
    /**
     * Defaults to 1 and is replaced by the registered count when the product is known.
     */
    private int count = 1;
    /**
     * productName, productCurrentPrice and arrPriceLocaleId have no setters; they come only from
     * the registry in the constructor or from jsonStr2Obj.
     */
    private String productName = "";
    private float productCurrentPrice = 0f;
    private String arrPriceLocaleId = "";
    /**
     * Null unless the product was registered or the JSON carried the map, so callers need a null
     * check.
     */
    private Map<String, String> sdkPids;
    private Map<String, Integer> channelGoodsTypes;

    public OrderInfo(String productId) {
        this.productId = productId;
        // A null productId skips the lookup, since Hashtable.get throws on a null key.
        ProductInfo p = productId == null ? null : productList.get(productId);
        if (p != null) {
            productName = p.productName;
            productCurrentPrice = p.price;
            count = p.count;
            // The maps are copied, so later changes to the registry do not reach this order, and
            // changes to this order do not reach the registry.
            sdkPids = new HashMap<String, String>(p.sdkPids);
            channelGoodsTypes = new HashMap<String, Integer>(p.channelGoodsTypes);
        }
    }

    /**
     * Replaces any earlier entry with a fresh ProductInfo, so sdkPids registered for the id before
     * are lost; register sdk ids after the product. A null productId throws, since Hashtable
     * refuses null keys.
     */
    public static void regProduct(String productId, String productName, float price, int count) {
        ProductInfo p = new ProductInfo();
        p.productName = productName;
        p.price = price;
        p.count = count;
        productList.put(productId, p);
    }

    /** the id a channel knows the product by, e.g. the Google Play sku */
    public static void regSdkPid(String productId, String channel, String sdkPid) {
        // Only products already registered can take sdk ids; others are logged and dropped. A
        // later regProduct of the same id discards these.
        ProductInfo p = productList.get(productId);
        if (p == null) {
            UniSdkUtils.w(TAG, "regSdkPid: product not registered, " + productId);
            return;
        }
        p.sdkPids.put(channel, sdkPid);
    }

    public static Hashtable<String, ProductInfo> getProductList() {
        // Returns the live table, not a copy, so changes made through it reach every later order.
        return productList;
    }

    public static boolean hasProduct(String productId) {
        // The null check comes first because containsKey on a Hashtable throws for null.
        return productId != null && productList.containsKey(productId);
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public int getOrderStatus() { return orderStatus; }
    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }
    public String getOrderChannel() { return orderChannel; }
    public void setOrderChannel(String orderChannel) { this.orderChannel = orderChannel; }
    public String getOrderEtc() { return orderEtc; }
    public void setOrderEtc(String orderEtc) { this.orderEtc = orderEtc; }
    public String getOrderErrReason() { return orderErrReason; }
    public void setOrderErrReason(String orderErrReason) { this.orderErrReason = orderErrReason; }
    public String getUserData() { return userData; }
    public void setUserData(String userData) { this.userData = userData; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAid() { return aid; }
    public void setAid(String aid) { this.aid = aid; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getQrCodeParams() { return qrCodeParams; }
    public void setQrCodeParams(String qrCodeParams) { this.qrCodeParams = qrCodeParams; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public boolean isWebPayment() { return isWebPayment; }
    public void setIsWebPayment(boolean isWebPayment) { this.isWebPayment = isWebPayment; }
    public String getOrderCurrency() { return orderCurrency; }
    public void setOrderCurrency(String orderCurrency) { this.orderCurrency = orderCurrency; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getProductName() { return productName; }
    public float getProductCurrentPrice() { return productCurrentPrice; }
    public String getArrPriceLocaleId() { return arrPriceLocaleId; }
    public Map<String, String> getSdkPids() { return sdkPids; }
    public Map<String, Integer> getChannelGoodsTypes() { return channelGoodsTypes; }

    public static JSONObject obj2Json(OrderInfo o) {
        JSONObject json = new JSONObject();
        // A null order serializes to an empty object rather than throwing.
        if (o == null) {
            return json;
        }
        try {
            json.put("productId", o.productId);
            json.put("orderId", o.orderId);
            json.put("orderStatus", o.orderStatus);
            json.put("orderChannel", o.orderChannel);
            json.put("orderEtc", o.orderEtc);
            json.put("orderErrReason", o.orderErrReason);
            json.put("userData", o.userData);
            json.put("userName", o.userName);
            json.put("uid", o.uid);
            json.put("aid", o.aid);
            json.put("serverId", o.serverId);
            json.put("qrCodeParams", o.qrCodeParams);
            json.put("signature", o.signature);
            json.put("isWebPayment", o.isWebPayment);
            json.put("orderCurrency", o.orderCurrency);
            json.put("count", o.count);
            json.put("productName", o.productName);
            // Widened to double, so a float such as 0.99f then reads as a double slightly off
            // 0.99.
            json.put("productCurrentPrice", (double) o.productCurrentPrice);
            json.put("arrPriceLocaleId", o.arrPriceLocaleId);
            // Maps are written only when present, so an order for an unregistered product carries
            // no sdkPids key.
            if (o.sdkPids != null) {
                json.put("sdkPids", new JSONObject(o.sdkPids));
            }
            if (o.channelGoodsTypes != null) {
                json.put("channelGoodsTypes", new JSONObject(o.channelGoodsTypes));
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a NaN price, stops the writing; the fields put
            // before it are still returned.
            UniSdkUtils.e(TAG, "obj2Json: " + e.getMessage());
        }
        return json;
    }

    public static OrderInfo jsonStr2Obj(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Building through the constructor fills registry values first, so any field missing
            // from the JSON keeps the registered or default value rather than becoming empty. A
            // missing productId arrives as "".
            OrderInfo o = new OrderInfo(json.optString("productId"));
            o.orderId = json.optString("orderId", o.orderId);
            o.orderStatus = json.optInt("orderStatus", o.orderStatus);
            o.orderChannel = json.optString("orderChannel", o.orderChannel);
            o.orderEtc = json.optString("orderEtc", o.orderEtc);
            o.orderErrReason = json.optString("orderErrReason", o.orderErrReason);
            o.userData = json.optString("userData", o.userData);
            o.userName = json.optString("userName", o.userName);
            o.uid = json.optString("uid", o.uid);
            o.aid = json.optString("aid", o.aid);
            o.serverId = json.optString("serverId", o.serverId);
            o.qrCodeParams = json.optString("qrCodeParams", o.qrCodeParams);
            o.signature = json.optString("signature", o.signature);
            o.isWebPayment = json.optBoolean("isWebPayment", o.isWebPayment);
            o.orderCurrency = json.optString("orderCurrency", o.orderCurrency);
            // With no "count" key, the registered count, or 1, stays.
            o.count = json.optInt("count", o.count);
            o.productName = json.optString("productName", o.productName);
            // Read back as a double and narrowed to float.
            o.productCurrentPrice = (float) json.optDouble("productCurrentPrice", o.productCurrentPrice);
            o.arrPriceLocaleId = json.optString("arrPriceLocaleId", o.arrPriceLocaleId);
            JSONObject pids = json.optJSONObject("sdkPids");
            if (pids != null) {
                // A map in the JSON replaces the registry copy entirely rather than merging with
                // it.
                o.sdkPids = new HashMap<String, String>();
                for (Iterator<String> it = pids.keys(); it.hasNext(); ) {
                    String k = it.next();
                    o.sdkPids.put(k, pids.optString(k));
                }
            }
            JSONObject types = json.optJSONObject("channelGoodsTypes");
            if (types != null) {
                o.channelGoodsTypes = new HashMap<String, Integer>();
                for (Iterator<String> it = types.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // Non-numeric values read as 0.
                    o.channelGoodsTypes.put(k, types.optInt(k));
                }
            }
            return o;
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "jsonStr2Obj: " + e.getMessage());
            // Any parse failure, including a null or non-JSON string, returns null instead of a
            // partial order.
            return null;
        }
    }
}
