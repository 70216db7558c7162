/*
 * Talks to the billing server at the JF_GAS3_URL property, starting a new background thread for
 * each call. createOrder posts the order with the game's ids, then either hands the raw reply to a
 * callback or carries on into the pay channel's checkOrder. queryProduct fills OrderInfo's static
 * product registry. Every failure inside request(), whether config, network or HTTP status, comes
 * back as a JSON string with code -1 and a msg, so callers parse one kind of text and treat any
 * code but 200 as failure.
 */
package com.netease.ntunisdk.base;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * NetEase's billing server (JF, GAS3 api) at the app's JF_GAS3_URL: creates orders and lists the game's products.
 */
public class JfGas {
    private static final String TAG = "UniSDK JfGas";

    /**
     * Called on the worker thread, not the caller's.
     */
    public interface CreateOrderCallback {
        /** str: the server's JSON, "code" 200 and the order's "sn" when it was made */
        void callbackResult(String str);
    }

    public interface QueryProductCallback {
        /** the products are in OrderInfo.getProductList() */
        void callbackResult();
    }

    /**
     * Supplies properties, ids and the pay channel for each request.
     */
    private final SdkBase sdk;

    public JfGas(SdkBase sdk) {
        this.sdk = sdk;
    }

    /**
     * Makes the order on the server. Without a callback the checkout goes on: the order gets the server's sn
     * and goes to its channel's checkOrder (sdk.payChannel), or fails to the game's order listener.
     */
    public void createOrder(final OrderInfo orderInfo, final CreateOrderCallback callback) {
        // Each call starts its own thread; nothing here limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    JSONObject body = OrderInfo.obj2Json(orderInfo);
                    body.put("gameid", sdk.getPropStr("JF_GAMEID", ""));
                    body.put("login_channel", sdk.getChannel());
                    body.put("app_channel", sdk.getAppChannel());
                    body.put("uid", sdk.getPropStr("UIN", ""));
                    body.put("udid", sdk.getUdid());
                    result = request("create_order", null, body.toString());
                } catch (Exception e) {
                    result = error(e.toString());
                }
                UniSdkUtils.i(TAG, "createOrder: " + result);
                // With a callback, the flow ends here: this class neither checks out the order nor
                // fails it.
                if (callback != null) {
                    callback.callbackResult(result);
                    return;
                }
                // A reply that is not JSON parses to an empty object whose code reads 0, so it
                // takes the failure branch with the default reason. For example, an HTTP 500
                // becomes {"code":-1,"msg":"http 500 …"} and sets status 3 with that msg.
                JSONObject json = parse(result);
                if (200 == json.optInt("code")) {
                    orderInfo.setOrderId(json.optString("sn"));
                    sdk.payChannel(orderInfo).checkOrder(orderInfo);
                } else {
                    orderInfo.setOrderStatus(3);
                    orderInfo.setOrderErrReason(json.optString("msg", "create order failed"));
                    sdk.checkOrderDone(orderInfo);
                }
            }
        }, "JfGas-createOrder").start();
    }

    /** fetches the game's products into OrderInfo's product list */
    public void queryProduct(final QueryProductCallback callback) {
        // No body is sent, so the connection keeps HttpURLConnection's default GET.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = request("query_product", "gameid=" + Uri.encode(sdk.getPropStr("JF_GAMEID", "")), null);
                JSONObject json = parse(result);
                JSONArray products = json.optJSONArray("products");
                if (200 == json.optInt("code") && products != null) {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject p = products.optJSONObject(i);
                        if (p == null || TextUtils.isEmpty(p.optString("productId"))) {
                            continue;
                        }
                        String pid = p.optString("productId");
                        // regProduct replaces any earlier entry for this id, dropping its old
                        // sdkPids, before this product's own are added. Price defaults to 0 and
                        // count to 1.
                        OrderInfo.regProduct(pid, p.optString("name"), (float) p.optDouble("price", 0), p.optInt("count", 1));
                        JSONObject sdkPids = p.optJSONObject("sdkPids");
                        if (sdkPids != null) {
                            for (Iterator<String> it = sdkPids.keys(); it.hasNext(); ) {
                                String ch = it.next();
                                OrderInfo.regSdkPid(pid, ch, sdkPids.optString(ch));
                            }
                        }
                    }
                } else {
                    UniSdkUtils.w(TAG, "queryProduct: " + result);
                }
                // The callback fires after success and failure alike; on failure the registry
                // keeps whatever it held before.
                if (callback != null) {
                    callback.callbackResult();
                }
            }
        }, "JfGas-queryProduct").start();
    }

    private String request(String api, String query, String body) {
        String base = sdk.getPropStr("JF_GAS3_URL");
        if (TextUtils.isEmpty(base)) {
            return error("JF_GAS3_URL not set");
        }
        HttpURLConnection conn = null;
        try {
            // A slash is added only when the base lacks one, so base "…/gas3" and "…/gas3/" both
            // give "…/gas3/create_order". The query, already encoded by the caller, follows a "?".
            String url = base + (base.endsWith("/") ? "" : "/") + api + (query == null ? "" : "?" + query);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and up are read from the error stream, which can be null, hence the
            // check below.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            String text = out.toString("UTF-8");
            // Only exactly 200 passes the body through; a 201 or a redirect code is wrapped as an
            // error together with the body text.
            return code == 200 ? text : error("http " + code + " " + text);
        } catch (Exception e) {
            return error(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Never throws: bad or null input gives an empty object, whose optInt("code") is 0.
     */
    private static JSONObject parse(String str) {
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String error(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", -1);
            json.put("msg", msg);
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
