/*
 * Connects Google Play Billing to the SDK's base payment interface: init builds a BillingManager
 * and restores the pending purchases and saved orders from two files in the app's files directory.
 * checkOrder saves the order, makes sure SkuDetails for its product are cached (querying them
 * first if needed) and starts the purchase flow. The billing callbacks onPurchasesUpdated and
 * onQueryPurchasesAsyncFinished turn new Google purchases into local Purchase objects, persist
 * them, rebuild an OrderInfo for each and report it through checkOrderDone. consume later drops
 * matching purchases and orders and rewrites both files. initRes, set only by
 * onBillingClientSetupFinished, gates most entry points, and mCheckOrderInfo carries the current
 * order from checkOrder into onPurchasesUpdated.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.util.BillingManager;
import com.netease.ntunisdk.util.Count;
import com.netease.ntunisdk.util.GoogleplayCode;
import com.netease.ntunisdk.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BillingManager created in init receives this object as its BillingUpdatesListener, so the
 * on...Finished and onPurchasesUpdated methods below run as its callbacks rather than being called
 * by the game.
 */
public class SdkGoogleplay extends SdkBase implements BillingManager.BillingUpdatesListener {

    /**
     * INNER_MODE_SECOND_CHANNEL is set to 1 in the constructor, so it is already in place before
     * init or any other call.
     */
    public SdkGoogleplay(Context context) {
        super(context);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    private static final String TAG = "UniSDK Googleplay";
    private static final String CHANNEL = "google_play";
    private static final String SDK_VERSION = "5.0.0";
    private static final String ENABLE_CHECK_CURRENCY = "ENABLE_CHECK_CURRENCY";
    private static final String DISPLAY_CUSTOM_PRICE = "DISPLAY_CUSTOM_PRICE";

    /**
     * Created in init and null before it; checkOrder, querySkuDetails and
     * queryInventory4PromoCodes use it only behind an initRes check, and initRes becomes true only
     * after this manager reports setup back through onBillingClientSetupFinished.
     */
    private BillingManager mBillingManager;

    /**
     * Cache of product details keyed by the product id from SkuDetails.getSku(), filled by both
     * query paths and by checkOrder's own query; checkCurrency and the two getJf...Map methods
     * only read it. It lives only in memory, so after a restart it is empty until a query runs
     * again.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Purchases seen from billing but not yet removed by consume, mirrored to the file
     * SdkGoogleplayPurchaseOrder after every change; init replaces this initial empty list with
     * the file's contents.
     */
    private List<Purchase> purchaseList = new ArrayList<>();
    /**
     * Orders started through checkOrder, mirrored to the file SdkGoogleplayOrderInfo; a purchase
     * is tied back to its order by comparing the order id with the purchase's developer payload,
     * which recovers user data, uid, aid, server id and web-payment fields.
     */
    private List<OrderInfo> orderInfoList = new ArrayList<>();

    // 初始化成功标记，默认失败
    private boolean initRes = false;

    @Override
    public String getChannel() { return CHANNEL; }

    @Override
    public String getSDKVersion() { return SDK_VERSION; }

    /**
     * Reports the same version constant as getSDKVersion.
     */
    @Override
    protected String getUniSDKVersion() { return SDK_VERSION; }

    /**
     * Sets the query-details feature flag, creates the billing manager, restores both lists from
     * disk and then reports finishInit(2) at once, without waiting for billing setup; until
     * onBillingClientSetupFinished arrives with OK, initRes stays false and payment calls only log
     * or show the not-supported tip.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // 打开查询开关
        setPropInt("FEATURE_HAS_QUERYSKUDETAILS", 1);
        // The cast requires myCtx to be an Activity; any other Context fails here with a
        // ClassCastException before the lists are restored.
        mBillingManager = new BillingManager((Activity) myCtx, this);
        // Each read returns an empty list when its file is missing or unreadable, so both fields
        // are never null after init.
        purchaseList = readObject();
        orderInfoList = readObjectOrderInfo();
        listener.finishInit(2);
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.d(TAG, "sdkOnPause");
    }

    /**
     * Login has no real account step: it stores a fixed placeholder uid and session, marks
     * LOGIN_STAT as 1 and reports loginDone(0) synchronously.
     */
    @Override
    public void login() {
        // 表示登录成功
        setPropStr("UIN", "GoogleplayUid");
        setPropStr("SESSION", "GoogleplaySession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout() { /* empty */ }

    @Override
    public void upLoadUserInfo() { /* empty */ }

    @Override
    public void openManager() { /* empty */ }

    /**
     * Before login the session is the literal "not_login"; the uid getter below returns an empty
     * string instead.
     */
    @Override
    public String getLoginSession() {
        if(hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if(hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    /**
     * The Google product id comes from the order's sdkPids entry for "google_play" and falls back
     * to the generic product id when that entry is empty. For example, sdkPids
     * {"google_play":"gem_100"} with product "gem" gives "gem_100", and no entry gives "gem".
     */
    private String getPayCode(OrderInfo orderInfo) {
        Map<String, String> sdkPids = orderInfo.getSdkPids();
        String pid = sdkPids.get(this.getChannel());
        return TextUtils.isEmpty(pid) ? orderInfo.getProductId() : pid;
    }

    /**
     * Goods type 7 for this channel selects SUBS and every other value, or a missing map or entry,
     * selects INAPP. For example, channelGoodsTypes {"google_play":7} gives SUBS, and {"other":7}
     * gives INAPP because the default stays 0.
     */
    private String getItemType(OrderInfo orderInfo) {
        int goodsType = 0;
        if (null != orderInfo.getChannelGoodsTypes()
                && orderInfo.getChannelGoodsTypes().containsKey(getChannel())) {
            goodsType = orderInfo.getChannelGoodsTypes().get(getChannel());
        }
        UniSdkUtils.d(TAG, "getItemType, type:" + goodsType);
        return 7 == goodsType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * The order most recently accepted by checkOrder; onPurchasesUpdated logs against it and, on
     * any non-OK result, sets its status, drops it from orderInfoList and reports it. Only one is
     * held, so a second checkOrder before the first result replaces it.
     */
    private OrderInfo mCheckOrderInfo;
    /**
     * Sent as order_type by getJfPaylMap and getJfQueryOrderlMap; checkOrder and consume set it to
     * 0 and giftcardGas3CreateOrder sets it to 2.
     */
    private int orderType = 0;

    /**
     * Validates currency, saves the order, and either launches the purchase flow from cached
     * SkuDetails or queries details first and launches from the callback; the purchase result
     * itself arrives later in onPurchasesUpdated, not here.
     */
    @Override
    public void checkOrder(final OrderInfo orderInfo) {

        UniSdkUtils.i(TAG, "checkOrder");

        // Read from SdkMgr with default 0 and passed unchanged to initiatePurchaseFlow in both
        // launch paths.
        int displayCustomPrice = SdkMgr.getInst().getPropInt(DISPLAY_CUSTOM_PRICE, 0);
        UniSdkUtils.d(TAG, " displayCustomPrice: " + displayCustomPrice);

        String payCode = getPayCode(orderInfo);
        // When billing setup has not succeeded, the else branch only writes a res_code 400 log and
        // shows the not-supported toast.
        if (initRes) {

            // Same goods-type lookup as getItemType: 0 unless channelGoodsTypes has an entry for
            // "google_play", and 7 means SUBS.
            final int goodsType = null == orderInfo.getChannelGoodsTypes() ? 0 :
                    orderInfo.getChannelGoodsTypes().containsKey(getChannel()) ? orderInfo.getChannelGoodsTypes().get(getChannel()) : 0;
            UniSdkUtils.d(TAG, "google paly checkorder, paycode:" + payCode + ",type:" + goodsType);

            final JSONObject extraJson = new JSONObject();

            // At this point checkCurrency can only see details already cached; for an uncached
            // payCode the currency is empty and the check passes, so the real check for a first
            // purchase happens again inside the query callback.
            boolean enableCurrency = checkCurrency(orderInfo, payCode, 7 == goodsType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            if (!enableCurrency) {
                try {
                    extraJson.putOpt("step", "Check_start");
                    extraJson.putOpt("func", "checkOrder");
                    extraJson.putOpt("payCode", payCode);
                    extraJson.put("res_code", 400);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                // A rejected currency ends the order here with status 9 and an error reason; the
                // order is not added to orderInfoList and no purchase flow starts.
                orderInfo.setOrderStatus(9);
                orderInfo.setOrderErrReason("不支持的币种类型");
                saveClientLog(orderInfo, extraJson.toString());
                checkOrderDone(orderInfo);
                return;
            }
            else {
                try {
                    extraJson.putOpt("step", "Check_start");
                    extraJson.putOpt("func", "checkOrder");
                    extraJson.putOpt("payCode", payCode);
                    extraJson.put("res_code", 200);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(orderInfo, extraJson.toString());
            }

            // 保存OrderInfo
            orderInfoList.add(orderInfo);
            // The order is persisted before the purchase flow opens, so a purchase that completes
            // after a restart can still be matched to this order through its id.
            writeObjectOrderInfo();

            // Resets the order type left by an earlier gift card order, so the maps built for this
            // order carry order_type 0.
            orderType = 0;

            mCheckOrderInfo = orderInfo;

            // The role name from the order overrides USERINFO_UID when it is non-empty, and the
            // result is passed to initiatePurchaseFlow; the callback below repeats the same rule.
            String uid = SdkMgr.getInst().getPropStr("USERINFO_UID");
            if (!TextUtils.isEmpty(orderInfo.getUserName())) {
                //传递角色id到uid字段
                uid = orderInfo.getUserName();
            }

            // GooglePlay checkOrder触发时必须先走queryDetails拿到SkuDetails
            if (skuDetailsMap.containsKey(payCode)) {
                // Cached path: details for this payCode already exist from an earlier query, so
                // the flow opens immediately with no extra round trip.
                UniSdkUtils.d(TAG, "skuDetailsMap has contain " + payCode);
                SkuDetails skuDetails = skuDetailsMap.get(payCode);
                mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), skuDetails);
            } else {
                // Uncached path: only this one payCode is queried, with type SUBS or INAPP from
                // the goods type, and the flow opens from the callback.
                UniSdkUtils.d(TAG, "skuDetailsMap not contain " + payCode);
                List<String> list = new ArrayList<>();
                list.add(payCode);
                try {
                    extraJson.putOpt("step", "GetProductInfo");
                    extraJson.putOpt("func", "checkOrder");
                    extraJson.putOpt("payCode", payCode);
                    extraJson.put("res_code", 100);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }

                saveClientLog(orderInfo, extraJson.toString());

                String type = 7 == goodsType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                UniSdkUtils.d(TAG, "itemType:" + type);
                // Counts how many times the callback runs; each log entry from the callback
                // carries the count as callback_times.
                final Count count = new Count();
                final String finalPayCode = payCode;

                mBillingManager.querySkuDetailsAsync(type, list, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // The status is reset to 0 on every callback before any outcome sets 3 or
                        // 9.
                        orderInfo.setOrderStatus(0);
                        count.plusTimes();
                        int responseCode = billingResult.getResponseCode();
                        UniSdkUtils.d(TAG, "responseCode:" + responseCode);
                        String uid = SdkMgr.getInst().getPropStr("USERINFO_UID");
                        if (!TextUtils.isEmpty(orderInfo.getUserName())) {
                            //传递角色id到uid字段
                            uid = orderInfo.getUserName();
                        }

                        // A null or empty details list fails the order with status 3 and reports
                        // it through checkOrderDone, whatever the billing response code is.
                        if (null == skuDetailsList || skuDetailsList.isEmpty()) {
                            UniSdkUtils.d(TAG, "querySkuDetailsAsync empty");
                            try {
                                extraJson.putOpt("step", "GetProductInfo");
                                extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                extraJson.putOpt("payCode", payCode);
                                extraJson.putOpt("callback_times", count.getTimes());
                                extraJson.put("res_code", 400);
                            } catch (JSONException e) {
                                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                            }
                            orderInfo.setOrderStatus(3);
                            saveClientLog(orderInfo, extraJson.toString());
                            checkOrderDone(orderInfo);
                            return;
                        }

                        UniSdkUtils.d(TAG, "SkuDetails list size:" + skuDetailsList.size());

                        try {
                            extraJson.putOpt("step", "GetProductInfo");
                            extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                            extraJson.putOpt("raw_code", billingResult.getResponseCode());
                            extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                            extraJson.putOpt("payCode", payCode);
                            extraJson.putOpt("callback_times", count.getTimes());
                            extraJson.put("res_code", 200);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(orderInfo, extraJson.toString());

                        // Each returned SkuDetails is only logged here; the selection happens in
                        // the next loop.
                        SkuDetails targetSku = null;
                        for (SkuDetails sku : skuDetailsList) {
                            UniSdkUtils.d(TAG, sku.toString());
                        }

                        List<SkuDetails> findDetailsList = new ArrayList<>();
                        // The first entry whose sku equals payCode ignoring case is chosen and
                        // cached under its own sku; for example payCode "Gem_100" matches sku
                        // "gem_100", which is then cached as "gem_100", so a later lookup by
                        // "Gem_100" misses the cache.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (finalPayCode.equalsIgnoreCase(skuDetails.getSku())) {
                                targetSku = skuDetails;
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                break;
                            }
                        }

                        int goodsType = null == orderInfo.getChannelGoodsTypes() ? 0 :
                                orderInfo.getChannelGoodsTypes().containsKey(getChannel()) ? orderInfo.getChannelGoodsTypes().get(getChannel()) : 0;
                        UniSdkUtils.d(TAG, "google play checkorder querySkuDetailsAsync, paycode:" + finalPayCode + ",type:" + goodsType);

                        // This second check sees the newly cached details when the match's key
                        // equals payCode exactly, so the currency rule can now reject the order
                        // with status 9 and log res_code 401.
                        if (!checkCurrency(orderInfo, finalPayCode, 7 == goodsType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)) {
                            try {
                                extraJson.putOpt("step", "GetProductInfo");
                                extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                extraJson.putOpt("payCode", finalPayCode);
                                extraJson.putOpt("callback_times", count.getTimes());
                                extraJson.put("res_code", 401);
                            } catch (JSONException e) {
                                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                            }
                            orderInfo.setOrderStatus(9);
                            orderInfo.setOrderErrReason("不支持的币种类型");
                            saveClientLog(orderInfo, extraJson.toString());
                            checkOrderDone(orderInfo);
                        } else {
                            // Without a matching sku the callback only logs res_code 402; no
                            // purchase flow starts and no checkOrderDone is sent for this order.
                            if (null != targetSku) {
                                mBillingManager.initiatePurchaseFlow(displayCustomPrice, uid, orderInfo.getOrderId(), targetSku);
                            } else {
                                try {
                                    extraJson.putOpt("step", "GetProductInfo");
                                    extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                    extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                    extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                    extraJson.putOpt("payCode", finalPayCode);
                                    extraJson.putOpt("callback_times", count.getTimes());
                                    extraJson.put("res_code", 402);
                                } catch (JSONException e) {
                                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                                }
                                saveClientLog(orderInfo, extraJson.toString());
                            }
                        }
                    }
                });
            }
        } else {
            final JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "Check_start");
                extraJson.putOpt("func", "checkOrder");
                extraJson.putOpt("payCode", payCode);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(orderInfo, extraJson.toString());
            Toast.makeText(myCtx, getNotSupportTipStr(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true unless ENABLE_CHECK_CURRENCY is 1, details for payCode are cached with a
     * non-empty currency code, and the locale list rejects that code. The type argument is not
     * read.
     */
    private boolean checkCurrency(OrderInfo orderInfo, String payCode, String type) {
        boolean enableValidCurrency = SdkMgr.getInst().getPropInt(ENABLE_CHECK_CURRENCY, 0) == 1;
        if (!enableValidCurrency) {
            return true;
        }
        String cuurencyCode = "";
        if (skuDetailsMap.containsKey(payCode)) {
            UniSdkUtils.d(TAG, "checkCurrency skuDetailsMap has contain " + payCode);
            SkuDetails skuDetails = skuDetailsMap.get(payCode);
            cuurencyCode = skuDetails.getPriceCurrencyCode();
            UniSdkUtils.d(TAG, "cuurencyCode = " + cuurencyCode);
        }

        if (TextUtils.isEmpty(cuurencyCode)) {
            return true;
        }

        // The per-order locale list is preferred; the global PRICE_LOCALE_ID property is used only
        // when the order gives an empty string.
        String arrPriceLocaleId = getArrPriceLocaleId(orderInfo);
        if (TextUtils.isEmpty(arrPriceLocaleId)) {
            arrPriceLocaleId = SdkMgr.getInst().getPropStr("PRICE_LOCALE_ID");
        }

        if (!TextUtils.isEmpty(arrPriceLocaleId)) {
            // Entries are separated by ";" and compared by substring, so an entry such as "USD_US"
            // matches currency "USD".
            String[] localeIds = arrPriceLocaleId.split(";");
            if (null != localeIds && localeIds.length > 0) {
                // A first entry starting with "NOT" turns the list into a deny list, and the first
                // entry is tested too. For example, "NOT;JPY" rejects "JPY" and accepts "USD", and
                // a single entry "NOTJPY" also rejects "JPY".
                if (localeIds[0].startsWith("NOT")) {
                    for(String localeId : localeIds) {
                        if(localeId.contains(cuurencyCode)) {
                            return false;
                        }
                    }
                }
                else {
                    // Otherwise the list is an allow list: "USD;EUR" accepts "EUR" and rejects
                    // "JPY".
                    boolean hasValidCurrency = false;
                    for (String localeId : localeIds) {
                        if (localeId.contains(cuurencyCode)) {
                            hasValidCurrency = true;
                            break;
                        }
                    }
                    if (!hasValidCurrency) {
                        return false;
                    }
                }
            }
        }
        // Reached by every case not rejected above: an empty list, a deny list without a hit, or
        // an allow list with a hit.
        return true;
    }

    /**
     * Calls OrderInfo.getArrPriceLocaleId through reflection, so a missing method or a failed call
     * only prints a stack trace and yields the empty string, which makes checkCurrency fall back
     * to PRICE_LOCALE_ID.
     */
    private String getArrPriceLocaleId(OrderInfo orderInfo) {
        String arrPriceLocaleId="";
        try {
            Class<?> oClass = Class.forName("com.netease.ntunisdk.base.OrderInfo");
            Method getArrPriceLocaleIdFunc = oClass.getDeclaredMethod("getArrPriceLocaleId");
            arrPriceLocaleId = String.valueOf(getArrPriceLocaleIdFunc.invoke(orderInfo));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return arrPriceLocaleId;
    }

    /**
     * Extra fields for the payment request: client_cny is added only when details for the order's
     * product are cached, and the other four keys are always present once initialized. Before
     * setup succeeds it returns an empty map. Unlike getPayCode it tolerates null sdkPids.
     */
    @Override
    public Map<String, String> getJfPaylMap(OrderInfo orderInfo) {
        Map<String, String> map = new HashMap<>();

        if (initRes) {
            Map<String, String> sdkPids = orderInfo.getSdkPids();
            String pid = sdkPids != null ? sdkPids.get(getChannel()) : "";
            String payCode = TextUtils.isEmpty(pid) ? orderInfo.getProductId() : pid;
            SkuDetails skuDetails = skuDetailsMap.get(payCode);
            if (null != skuDetails) {
                map.put("client_cny", skuDetails.getPriceCurrencyCode());
                UniSdkUtils.d(TAG, "getJfPaylMap skuDetail:" + skuDetails);
            }
            map.put("order_type", String.valueOf(orderType));
            map.put("is_jail_break", SdkMgr.getInst().getPropStr("IS_DEVICE_ROOTED"));
            map.put("devname", UniSdkUtils.getMobileModel());
            map.put("os_ver", UniSdkUtils.getMobileVersion());
            UniSdkUtils.d(TAG, "getJfPaylMap: " + map);
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }

        return map;
    }

    /**
     * Builds exactly the same keys as getJfPaylMap, with the same cache and initRes conditions,
     * for the order query request.
     */
    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        Map<String, String> map = new HashMap<>();

        if (initRes) {
            Map<String, String> sdkPids = orderInfo.getSdkPids();
            String pid = sdkPids != null ? sdkPids.get(getChannel()) : "";
            String payCode = TextUtils.isEmpty(pid) ? orderInfo.getProductId() : pid;
            SkuDetails skuDetails = skuDetailsMap.get(payCode);
            if (null != skuDetails) {
                map.put("client_cny", skuDetails.getPriceCurrencyCode());
                UniSdkUtils.d(TAG, "getJfQueryOrderlMap skuDetail:" + skuDetails);
            }
            map.put("order_type", String.valueOf(orderType));
            map.put("is_jail_break", SdkMgr.getInst().getPropStr("IS_DEVICE_ROOTED"));
            map.put("devname", UniSdkUtils.getMobileModel());
            map.put("os_ver", UniSdkUtils.getMobileVersion());
            UniSdkUtils.d(TAG, "getJfQueryOrderlMap: " + map);
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }

        return map;
    }

    /**
     * Releases the billing manager and empties both in-memory lists without writing them, so the
     * files still hold their contents and the next init restores them.
     */
    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit...");
        if (null != mBillingManager) {
            mBillingManager.destroy();
        }
        if (null != purchaseList) {
            purchaseList.clear();
        }
        if (null != orderInfoList) {
            orderInfoList.clear();
        }
        // reset相关flag
        resetFields();
    }

    private void addPurchase(Purchase purchase) {
        purchaseList.add(purchase);
    }

    /**
     * Serializes the whole purchaseList, overwriting the previous file, and syncs the descriptor
     * before returning; any IOException, including a non-serializable element, is only printed,
     * which leaves the file possibly missing or partial.
     */
    private void writeObject() {
        UniSdkUtils.d(TAG, "writeObject, purchase count:" + purchaseList.size());
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            String rootPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File dir = new File(rootPath);
            // filesDir normally exists; this only creates it if it is absent.
            if (!dir.exists()) {
                UniSdkUtils.d(TAG, rootPath + " not exists");
                dir.mkdirs();;
            }
            String fileName = rootPath + File.separator + "SdkGoogleplayPurchaseOrder";

            fileOut = new FileOutputStream(fileName);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(purchaseList);
            // 强制同步
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    // Closing the ObjectOutputStream also closes the FileOutputStream it wraps, so
                    // the wrapped stream needs no separate close.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same write pattern as writeObject, for orderInfoList and the file SdkGoogleplayOrderInfo;
     * checkOrder, consume and the non-OK branch of onPurchasesUpdated call it after changing the
     * list.
     */
    private void writeObjectOrderInfo() {
        UniSdkUtils.d(TAG, "writeObject, OrderInfo count:" + orderInfoList.size());
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            String rootPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File dir = new File(rootPath);
            if (!dir.exists()) {
                UniSdkUtils.d(TAG, rootPath + " not exists");
                dir.mkdirs();
            }
            String fileName = rootPath + File.separator + "SdkGoogleplayOrderInfo";

            fileOut = new FileOutputStream(fileName);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(orderInfoList);
            // 强制同步
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deserializes the list written by writeObject; a missing file, a corrupt stream or a class
     * that cannot be resolved all end with the empty list created at the start, so the caller
     * never sees an exception.
     */
    private List<Purchase> readObject() {
        List<Purchase> purchases = new ArrayList<>();
        try {
            String rootPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            String filePath = rootPath + File.separator + "SdkGoogleplayPurchaseOrder";
            File file = new File(filePath);

            if (file.exists()) {
                FileInputStream fileIn = new FileInputStream(file);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                Object obj = in.readObject();
                if (null != obj) {
                    // Unchecked cast: the file is expected to hold an ArrayList of Purchase, as
                    // writeObject stores.
                    purchases = (ArrayList<Purchase>) obj;
                    UniSdkUtils.d(TAG, "Purchase read success");
                }
                in.close();
            }
            else {
                UniSdkUtils.d(TAG, filePath + " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        UniSdkUtils.d(TAG, "history purchase:");
        UniSdkUtils.d(TAG, "Purchase Count: " + purchases.size());
        for (Purchase purchase : purchases) {
            UniSdkUtils.d(TAG, "purchase:" + purchase.toString());
        }
        return purchases;
    }

    /**
     * Counterpart of writeObjectOrderInfo with the same fallbacks: any read failure returns an
     * empty list and only prints the exception.
     */
    private List<OrderInfo> readObjectOrderInfo() {
        List<OrderInfo> orderInfos = new ArrayList<>();
        try {
            String rootPath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            String filePath = rootPath + File.separator + "SdkGoogleplayOrderInfo";
            File file = new File(filePath);

            if (file.exists()) {
                FileInputStream fileIn = new FileInputStream(file);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                Object obj = in.readObject();
                if (null != obj) {
                    orderInfos = (ArrayList<OrderInfo>) obj;
                    UniSdkUtils.d(TAG, "OrderInfo read success");
                }
                in.close();
            }
            else {
                UniSdkUtils.d(TAG, filePath + " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        UniSdkUtils.d(TAG, "history OrderInfo:");
        UniSdkUtils.d(TAG, "OrderInfo Count: " + orderInfos.size());
        for (OrderInfo orderInfo : orderInfos) {
            UniSdkUtils.d(TAG, "OrderInfo:" + orderInfo.toString());
        }
        return orderInfos;
    }

    /**
     * Only logs the result; this class does not route activity results anywhere.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * Game-facing detail query: copies the ids, forces any type other than "subs" (ignoring case)
     * to INAPP, caches each returned SkuDetails and reports them as SkuDetailsInfo through
     * querySkuDetailsDone.
     */
    @Override
    public void querySkuDetails(String itemType, List<String> ids) {
        UniSdkUtils.d(TAG, "call querySkuDetails");

        if (initRes) {
            StringBuilder sb = new StringBuilder();
            List<String> idList = new ArrayList<>();
            for (String s : ids) {
                idList.add(s);
                sb.append(" ").append(s);
            }
            UniSdkUtils.d(TAG, "ids:" + sb.toString());
            if (!BillingClient.SkuType.SUBS.equalsIgnoreCase(itemType)) {
                itemType = BillingClient.SkuType.INAPP;
            }
            UniSdkUtils.d(TAG, "itemType:" + itemType);

            mBillingManager.querySkuDetailsAsync(itemType, idList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    UniSdkUtils.d(TAG, "responseCode:" + responseCode);

                    // A null or empty result returns without calling querySkuDetailsDone, so the
                    // caller gets no callback in that case.
                    if (null == skuDetailsList || skuDetailsList.isEmpty()) {
                        return;
                    }

                    UniSdkUtils.d(TAG, "SkuDetails list size:" + skuDetailsList.size());

                    List<SkuDetailsInfo> infos = new ArrayList<>();
                    for (SkuDetails sku : skuDetailsList) {
                        skuDetailsMap.put(sku.getSku(), sku);
                        // The micros price is passed as a string; for example 1990000 micros
                        // becomes "1990000", not a formatted price.
                        SkuDetailsInfo detailsInfo = new SkuDetailsInfo(sku.getSku(), sku.getType(), sku.getPrice(),
                                Long.toString(sku.getPriceAmountMicros()), sku.getPriceCurrencyCode(), sku.getTitle(), sku.getDescription());
                        UniSdkUtils.d(TAG, detailsInfo.toString());
                        infos.add(detailsInfo);
                    }
                    SdkGoogleplay.this.querySkuDetailsDone(infos);
                }
            });
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    /**
     * The inventory query runs only when the ENABLE_GOOGE_PLAY_PROMO_CODES feature is absent; with
     * the feature present this call does nothing.
     */
    @Override
    public void queryInventory() {
        UniSdkUtils.d(TAG, "queryInventory...");
        boolean enablePromoCodes = SdkMgr.getInst().hasFeature("ENABLE_GOOGE_PLAY_PROMO_CODES");
        UniSdkUtils.d(TAG, "promo codes:" + enablePromoCodes);
        if (!enablePromoCodes) {
            queryInventory4PromoCodes();
        }
    }

    /**
     * Starts an asynchronous purchase query whose result arrives in onQueryPurchasesAsyncFinished;
     * the log entry is written with a null order because no order is involved.
     */
    @Override
    protected void queryInventory4PromoCodes() {
        if (initRes) {
            UniSdkUtils.d(TAG, "queryInventory4PromoCodes...");
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "UpdateTransaction_restored");
                extraJson.putOpt("func", "queryInventory4PromoCodes");
                extraJson.putOpt("channel", getChannel());
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            mBillingManager.queryPurchasesAsync();
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    /**
     * Looks up the string resource named not_support_google_iap in the app package by name at run
     * time; getIdentifier returns 0 when no such resource exists.
     */
    private int getNotSupportTip() {
        return myCtx.getResources().getIdentifier("not_support_google_iap", "string", myCtx.getPackageName());
    }

    /**
     * The tip gets " code=" and the GOOGLE_PLAY_INIT_CODE property appended when that property is
     * non-empty; for example, tip "X" with code 3 becomes "X code=3".
     */
    private String getNotSupportTipStr() {
        String tips = myCtx.getString(getNotSupportTip());
        String msg = SdkMgr.getInst().getPropStr("GOOGLE_PLAY_INIT_CODE");
        if (!TextUtils.isEmpty(msg)) {
            tips += " code=" + msg;
        }
        return tips;
    }

    /**
     * Called once an order is settled: removes every pending purchase and every saved order that
     * match it, rewrites both files and logs Check_end. It does not call the billing library;
     * consuming or acknowledging on Google's side already happened when the purchase was reported.
     */
    @Override
    public void consume(OrderInfo orderInfo) {
        UniSdkUtils.d(TAG, "consume order:" + orderInfo.toString());
        if (initRes) {
            UniSdkUtils.d(TAG, "removeCheckedOrders...");
            // The lock is the list object itself and is held while both lists are filtered and
            // both files are written.
            synchronized(purchaseList) {
                List<Purchase> removeList = new ArrayList<>();
                for (Purchase purchase : purchaseList) {
                    // A purchase matches when the non-empty order id equals its developer payload,
                    // or when its original JSON, raw or Base64 encoded, equals the order id or
                    // orderEtc. Because && binds tighter than ||, the emptiness check guards only
                    // the first comparison. Base64.DEFAULT wraps lines and ends with a newline, so
                    // the encoded form matches only a string with the same line breaks.
                    if (!TextUtils.isEmpty(orderInfo.getOrderId()) && orderInfo.getOrderId().equals(purchase.getDeveloperPayload())
                            || purchase.getOriginalJson().equals(orderInfo.getOrderId())
                            || purchase.getOriginalJson().equals(orderInfo.getOrderEtc())
                            || Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT).equals(orderInfo.getOrderId())
                            || Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT).equals(orderInfo.getOrderEtc())
                    ) {
                        removeList.add(purchase);
                        UniSdkUtils.d(TAG, "orderid:" + orderInfo.getOrderId() + ",orderEtc:" + orderInfo.getOrderEtc() + ",consume purchase:" + purchase);
                    }
                }
                UniSdkUtils.d(TAG, "consume purchaseList size:" + removeList.size());
                // Matches are gathered first and removed afterwards, because removing inside the
                // for-each loop would throw ConcurrentModificationException.
                purchaseList.removeAll(removeList);

                List<OrderInfo> removeOrderInfoList = new ArrayList<>();
                for (OrderInfo oi : orderInfoList) {
                    // Saved orders are matched only by exact order id; all duplicates with that id
                    // are removed.
                    if (oi.getOrderId().equals(orderInfo.getOrderId())) {
                        removeOrderInfoList.add(oi);
                        UniSdkUtils.d(TAG, "consume OrderInfo:" + oi);
                    }
                }
                UniSdkUtils.d(TAG, "consume orderInfoList size:" + removeOrderInfoList.size());
                orderInfoList.removeAll(removeOrderInfoList);
                writeObject();
                writeObjectOrderInfo();

                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.putOpt("step", "Check_end");
                    extraJson.putOpt("func", "consume");
                    extraJson.put("res_code", 200);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(orderInfo, extraJson.toString());
            }
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
        // Runs even when billing is not set up, so the order type always returns to 0 after
        // consume.
        orderType = 0;
    }

    /**
     * Wraps the id in a placeholder OrderInfo with product "undefine" and reuses consume, so
     * purchases whose payload or original JSON equals the id are removed too.
     */
    @Override
    public void removeCheckedOrders(String orderId) {
        OrderInfo orderInfo = new OrderInfo("undefine");
        orderInfo.setOrderId(orderId);
        consume(orderInfo);
    }

    /**
     * Rebuilds an OrderInfo for every pending purchase without removing any: the product id is
     * mapped through resetPid, user data comes from the saved order whose id equals the payload,
     * and the purchase supplies order id, account id, original JSON, signature and status 2.
     */
    @Override
    public List<OrderInfo> getCheckedOrders() {
        UniSdkUtils.d(TAG, "getCheckedOrders...");
        List<OrderInfo> orders = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            UniSdkUtils.d(TAG, "getCheckedOrders:" + purchase.toString());
            OrderInfo orderInfo = new OrderInfo(purchase.getSku());
            resetPid(orderInfo, purchase);
            for (OrderInfo order : orderInfoList) {
                if (order.getOrderId().equals(purchase.getDeveloperPayload())) {
                    orderInfo.setUserData(order.getUserData());
                    break;
                }
            }
            if (TextUtils.isEmpty(orderInfo.getUserData())) {
                UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
            }
            else {
                UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
            }
            orderInfo.setOrderId(purchase.getDeveloperPayload());
            // 角色名 或 角色id
            if (TextUtils.isEmpty(orderInfo.getUserName())) {
                orderInfo.setUserName(purchase.getAccountId());
            }
            orderInfo.setOrderEtc(purchase.getOriginalJson());
            orderInfo.setSignature(purchase.getSignature());
            orderInfo.setOrderStatus(2);
            orderInfo.setOrderChannel(getChannel());
            orders.add(orderInfo);
        }

        return orders;
    }

    /**
     * Maps a Google sku back to a registered product id when the sku is not itself registered. For
     * example, product "gem" with sdkPids {"google_play":"gp_gem"} and purchase sku "gp_gem" sets
     * the product id to "gem" and returns true. It returns true when the sku is registered or the
     * product list is empty, and false when no mapping exists.
     */
    private boolean resetPid(OrderInfo orderInfo, Purchase purchase) {
        boolean isRegProduct = true;  //检查是不是未注册产品ID
        Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();

        // Only unregistered skus are searched, and only when the product list is loaded; otherwise
        // the OrderInfo keeps the sku it was built with.
        if (!OrderInfo.hasProduct(purchase.getSku()) && null != pList && !pList.isEmpty()) {
            UniSdkUtils.d(TAG, "check reg product id");
            isRegProduct = false;
            for (String productId : pList.keySet()) {
                Map<String, String> sdkPids = pList.get(productId).sdkPids;
                // The flag is cleared for each product so a result from an earlier product cannot
                // leak into the test after the inner loop.
                isRegProduct = false;
                if (null != sdkPids && !sdkPids.isEmpty()) {
                    UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                    Iterator<String> pIds = sdkPids.keySet().iterator();
                    while (pIds.hasNext()) {
                        String sdkKey = pIds.next();
                        if (sdkKey.equals(this.getChannel())) {
                            if (purchase.getSku().equals(sdkPids.get(sdkKey))) {
                                isRegProduct = true; // 匹配到注册产品，退出遍历
                                break;
                            }
                        }
                    }
                }

                if (isRegProduct) {
                    UniSdkUtils.d(TAG, "check reg product id:" + productId);
                    orderInfo.setProductId(productId);
                    break;
                }
            }
        }

        return isRegProduct;
    }

    /**
     * Dispatcher for JSON calls from the game: requests whose channel is empty or "google_play"
     * are routed by methodId, and requests for any other channel are ignored. A parse failure is
     * answered with JSON_ERROR, but extendFuncCallFormat replies only when channel equals
     * "google_play" exactly, so a request without a channel gets no reply.
     */
    @Override
    public void extendFunc(String param) {
        // 扩展方法，游戏内调用
        try {
            JSONObject paramJson = new JSONObject(param);
            String methodId = paramJson.optString("methodId");
            String channel = paramJson.optString("channel");
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            if (TextUtils.isEmpty(channel) || CHANNEL.equals(channel)) {
                if ("getGiftcardOrder".equals(methodId)) {
                    // getGiftcardOrder is the reply subGiftcard asks for when
                    // ENABLE_GET_GIFTCATD_ORDER is 1; the OrderInfo is read back from the nested
                    // orderInfo object and sent to order creation.
                    OrderInfo orderInfo = OrderInfo.jsonStr2Obj(paramJson.optJSONObject("orderInfo").toString());
                    if (null != orderInfo) {
                        giftcardGas3CreateOrder(orderInfo);
                    } else {
                        UniSdkUtils.d(TAG, "extendFunc getGiftcardOrder orderInfo null");
                    }
                } else if ("querySkuDetails".equals(methodId)) {
                    if (initRes) {
                        // Skus come as one ";"-separated string, for example "a;b", and the reply
                        // goes out through extendFuncCall rather than querySkuDetailsDone.
                        querySkuDetails(paramJson.optString("itemType"), paramJson.optString("skus"), param);
                    } else {
                        UniSdkUtils.e(TAG, getNotSupportTipStr());
                    }
                } else {
                    extendFuncCallFormat(param, GoogleplayCode.NO_EXIST_METHOD);
                }
            }
        } catch (JSONException e) {
            extendFuncCallFormat(param, GoogleplayCode.JSON_ERROR);
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
        }
    }

    /**
     * Creates a server order for a purchase that has no order id: order type 2 is set before the
     * request, a code 200 reply provides the order id from sn, and any other code or an unparsable
     * reply sets status 3. checkOrderDone is called in every case.
     */
    private void giftcardGas3CreateOrder(final OrderInfo orderInfo) {
        UniSdkUtils.d(TAG, "orderInfo pid:" + orderInfo.getProductId());
        JfGas gas = new JfGas((SdkBase) SdkMgr.getInst());
        orderType = 2;
        gas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
            @Override
            public void callbackResult(String str) {
                try {
                    JSONObject json = new JSONObject(str);
                    int code = json.optInt("code");
                    if (200 == code) {
                        String respSn = json.optString("sn");
                        orderInfo.setOrderId(respSn);
                    } else {
                        orderInfo.setOrderStatus(3);
                    }
                } catch (JSONException e) {
                    UniSdkUtils.e(TAG, "promo codes createorder fail:" + e.getMessage());
                    orderInfo.setOrderStatus(3);
                }
                checkOrderDone(orderInfo);
            }
        });
    }

    /**
     * Private variant for extendFunc: empty itemType or skus, or billing not set up, returns
     * without any reply. Otherwise it queries the split ids and answers with the original
     * parameters plus respCode, respMsg and a result field.
     */
    private void querySkuDetails(String itemType, final String ids, final String param) {
        if (TextUtils.isEmpty(itemType)) {
            UniSdkUtils.d(TAG, "itemType is empty");
            return;
        }

        if (TextUtils.isEmpty(ids)) {
            UniSdkUtils.d(TAG, "skus is empty");
            return;
        }

        if(!initRes) {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
            return;
        }

        String [] skus = ids.split(";");
        UniSdkUtils.d(TAG, "skuArr:" + Arrays.toString(skus));
        List<String> idList = new ArrayList<>();
        for (String s : skus) {
            idList.add(s);
        }
        // Any type other than "subs" (ignoring case) becomes INAPP, so an unknown type such as "x"
        // still queries in-app products.
        if (!BillingClient.SkuType.SUBS.equalsIgnoreCase(itemType)) {
            itemType = BillingClient.SkuType.INAPP;
        }
        UniSdkUtils.d(TAG, "itemType:" + itemType);

        mBillingManager.querySkuDetailsAsync(itemType, idList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                UniSdkUtils.d(TAG, "responseCode:" + responseCode);
                try {
                    JSONObject result = new JSONObject(param);
                    JSONArray resultArray = new JSONArray();
                    // The reply is SUCCESS even when the list is empty or the response code is not
                    // OK; the result is then the string "[]". result holds the array serialized as
                    // a string, not a nested JSON array.
                    if (null != skuDetailsList && !skuDetailsList.isEmpty()) {
                        for (SkuDetails s : skuDetailsList) {

                            JSONObject sObj = new JSONObject();
                            sObj.put("productId", s.getSku());
                            sObj.put("price", s.getPrice());
                            sObj.put("priceAmountMicros", Long.toString(s.getPriceAmountMicros()));
                            sObj.put("priceCurrencyCode", s.getPriceCurrencyCode());
                            sObj.put("title", s.getTitle());
                            sObj.put("description", s.getDescription());

                            resultArray.put(sObj);

                            // Details returned here are also cached, so a later checkOrder for
                            // these skus takes the cached path.
                            skuDetailsMap.put(s.getSku(), s);
                            SkuDetailsInfo detailsInfo = new SkuDetailsInfo(s.getSku(), s.getType(), s.getPrice(),
                                    Long.toString(s.getPriceAmountMicros()), s.getPriceCurrencyCode(), s.getTitle(), s.getDescription());
                            UniSdkUtils.d(TAG, detailsInfo.toString());
                        }
                    }

                    result.put("respCode", GoogleplayCode.SUCCESS.getCode());
                    result.put("respMsg", GoogleplayCode.SUCCESS.getMsg());
                    result.put("result", resultArray.toString());
                    SdkGoogleplay.this.extendFuncCall(result.toString());
                } catch (JSONException e) {
                    SdkGoogleplay.this.extendFuncCallFormat(param, GoogleplayCode.JSON_ERROR);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The only place initRes changes: true only for BillingResponseCode.OK. Both the flag (1 or 0)
     * and the raw code are published as SdkMgr properties, and getNotSupportTipStr appends the
     * code to its tip.
     */
    @Override
    public void onBillingClientSetupFinished() {
        int responseCode = mBillingManager.getBillingClientResponseCode();
        UniSdkUtils.d(TAG, "onBillingClientSetupFinished code:" + responseCode);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            initRes = true;
        } else {
            initRes = false;
        }
        SdkMgr.getInst().setPropInt("GOOGLE_PLAY_INITRES", initRes ? 1 : 0);
        SdkMgr.getInst().setPropInt("GOOGLE_PLAY_INIT_CODE", responseCode);
    }

    /**
     * Only logs the token and result; a failed consume does not change any list or order.
     */
    @Override
    public void onConsumeFinished(String token, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        UniSdkUtils.d(TAG, "onConsumeFinished. token: " + token + ", rspCode: " + responseCode + ", rspMsg:" + debugMessage);
    }

    /**
     * Only logs; a failed acknowledgement is not retried here.
     */
    @Override
    public void onAcknowledgePurchaseFinished(String token, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        UniSdkUtils.d(TAG, "onAcknowledgePurchaseFinished. token: " + token + ", rspCode: " + responseCode + ", rspMsg:" + debugMessage);
    }

    /**
     * Result of a purchase flow. On OK, new purchases are stored and each is reported as an order
     * with status 2. On cancel or error, mCheckOrderInfo gets status 11 or 3 with a reason, is
     * removed from the saved orders and is reported.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        final JSONObject extraJson = new JSONObject();
        try {
            extraJson.putOpt("step", "UpdateTransaction");
            extraJson.putOpt("func", "onPurchasesUpdated");
            extraJson.putOpt("raw_code", responseCode);
            extraJson.putOpt("raw_msg", debugMessage);
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(mCheckOrderInfo, extraJson.toString());
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // toUniPurchase skips purchases already in purchaseList with the same token and JSON,
            // so only new ones are appended, persisted and reported below.
            List<Purchase> uniPurchases = toUniPurchase(purchases);
            purchaseList.addAll(uniPurchases);
            writeObject();
            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", responseCode);
                extraJson.putOpt("raw_msg", debugMessage);
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(mCheckOrderInfo, extraJson.toString());
            UniSdkUtils.d(TAG, "PurchasesUpdate count:" + uniPurchases.size());
            for (final Purchase purchase : uniPurchases) {
                // A purchase with an empty developer payload cannot be matched to a saved order,
                // so it is handed to the inventory path instead of the normal report.
                if (TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                    UniSdkUtils.d(TAG, "onPurchasesUpdated DeveloperPayload is null");
                    try {
                        extraJson.putOpt("step", "UpdateTransaction");
                        extraJson.putOpt("func", "onPurchasesUpdated");
                        extraJson.putOpt("raw_code", responseCode);
                        extraJson.putOpt("raw_msg", debugMessage);
                        extraJson.put("res_code", 201);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(mCheckOrderInfo, extraJson.toString());
                    List<com.android.billingclient.api.Purchase> googlePurchases = new ArrayList<>();
                    // That purchase is already in purchaseList, so onQueryPurchasesAsyncFinished
                    // converts nothing new but then walks the whole pending list, reporting this
                    // purchase and every other pending one through subGiftcard. If no matching
                    // billing purchase is found, the code logs 401 and falls through to the normal
                    // report below.
                    com.android.billingclient.api.Purchase googlePurchase = getGooglePurchase4UniPurchase(purchase, purchases);
                    if (null != googlePurchase) {
                        googlePurchases.add(googlePurchase);
                        // 无developerPayload的购买按查询库存结果处理
                        onQueryPurchasesAsyncFinished(billingResult, googlePurchases);
                        continue;
                    } else {
                        UniSdkUtils.d(TAG, "onPurchasesUpdated googlePurchase is null");
                        try {
                            extraJson.putOpt("step", "UpdateTransaction");
                            extraJson.putOpt("func", "onPurchasesUpdated");
                            extraJson.putOpt("raw_code", responseCode);
                            extraJson.putOpt("raw_msg", debugMessage);
                            extraJson.put("res_code", 401);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(mCheckOrderInfo, extraJson.toString());
                    }
                }
                // The OrderInfo starts from the Google sku, and resetPid may replace the product
                // id with the registered product the sku maps to.
                final OrderInfo orderInfo = new OrderInfo(purchase.getSku());

                // 检查当前产品ID是否在产品列表中
                resetPid(orderInfo, purchase);

                // Fields are copied only from the first saved order whose id equals the payload;
                // qrCodeParams also marks the order as a web payment.
                if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                    for (OrderInfo order : orderInfoList) {
                        if (order.getOrderId().equals(purchase.getDeveloperPayload())) {

                            orderInfo.setUserData(order.getUserData());

                            if (!TextUtils.isEmpty(order.getUid())) {
                                orderInfo.setUid(order.getUid());
                            }

                            if (!TextUtils.isEmpty(order.getAid())) {
                                orderInfo.setAid(order.getAid());
                            }

                            if (!TextUtils.isEmpty(order.getServerId())) {
                                orderInfo.setServerId(order.getServerId());
                            }

                            if (!TextUtils.isEmpty(order.getUserName())) {
                                orderInfo.setUserName(order.getUserName());
                            }
                            if (!TextUtils.isEmpty(order.getQrCodeParams())) {
                                orderInfo.setQrCodeParams(order.getQrCodeParams());
                                orderInfo.setIsWebPayment(true);
                            }
                            break;
                        }
                    }
                }

                if (TextUtils.isEmpty(orderInfo.getUserData())) {
                    UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
                }
                else {
                    UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
                }
                UniSdkUtils.d(TAG, "onPurchasesUpdated, p=" + purchase.toString());
                UniSdkUtils.d(TAG, "onPurchasesUpdated, mCheckOrderInfo=" + mCheckOrderInfo);

                // The payload is the order id, so without one the OrderInfo keeps whatever id its
                // constructor gives.
                if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                    UniSdkUtils.d(TAG, "onPurchasesUpdated DeveloperPayload is not null");
                    orderInfo.setOrderId(purchase.getDeveloperPayload());
                }

                // 角色名 或 角色id
                if (TextUtils.isEmpty(orderInfo.getUserName())) {
                    orderInfo.setUserName(purchase.getAccountId());
                }

                orderInfo.setOrderEtc(purchase.getOriginalJson());
                orderInfo.setSignature(purchase.getSignature());
                orderInfo.setOrderChannel(this.getChannel());
                orderInfo.setOrderStatus(2);

                UniSdkUtils.d(TAG, "onPurchasesUpdated, orderInfo=" + orderInfo.toString());

                // 已购买：消耗型商品消耗，订阅商品确认
                if (purchase.getPurchaseState() == 1) {
                    // Only purchases whose state equals 1 reach Google-side completion: INAPP
                    // items are consumed, and SUBS items are acknowledged unless already
                    // acknowledged; the type comes from the goods types on the new OrderInfo.
                    String itemType = getItemType(orderInfo);
                    if (BillingClient.SkuType.INAPP.equals(itemType)) {
                        consumeAsync(purchase);
                    } else {
                        if (BillingClient.SkuType.SUBS.equals(itemType) && !purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase);
                        }
                    }
                }

                // Each purchase is reported on its own with status 2 and then logged with res_code
                // 300; the purchase stays in purchaseList until consume removes it.
                checkOrderDone(orderInfo);
                try {
                    extraJson.putOpt("step", "UpdateTransaction");
                    extraJson.putOpt("func", "onPurchasesUpdated");
                    extraJson.putOpt("raw_code", responseCode);
                    extraJson.putOpt("raw_msg", debugMessage);
                    extraJson.put("res_code", 300);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(orderInfo, extraJson.toString());
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel sets status 11 on mCheckOrderInfo and then takes the shared non-OK path
            // below, which removes the order and reports it.
            mCheckOrderInfo.setOrderStatus(11);
            mCheckOrderInfo.setOrderErrReason("user cancelled the purchase flow");
            UniSdkUtils.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            // An already-owned item starts an inventory query so the existing purchase can be
            // picked up by onQueryPurchasesAsyncFinished; that query runs only when the
            // promo-codes feature is absent.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                queryInventory();
            }
            mCheckOrderInfo.setOrderStatus(3);
            mCheckOrderInfo.setOrderErrReason("got unknown resultCode: " + responseCode);
            UniSdkUtils.d(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }

        // Every non-OK result removes the current order from the saved list and rewrites the file,
        // so a failed or cancelled order is not restored at the next init.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", responseCode);
                extraJson.putOpt("raw_msg", debugMessage);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(mCheckOrderInfo, extraJson.toString());
            UniSdkUtils.d(TAG, "orderInfoList.remove(orderInfo)");
            if(null != mCheckOrderInfo) {
                orderInfoList.remove(mCheckOrderInfo);
                writeObjectOrderInfo();
            }
            this.checkOrderDone(mCheckOrderInfo);
        }
    }

    /**
     * Reports a purchase found by the inventory query: fields come from the saved order whose id
     * equals the payload, the status is 10, and Google-side consume or acknowledgement happens
     * first. If the payload is empty, an order id is then obtained or made up before
     * checkOrderDone.
     */
    private void subGiftcard(final OrderInfo orderInfo, final Purchase p, final JSONObject extraJson) {
        UniSdkUtils.d(TAG, "subGiftcard...");
        for (OrderInfo order : orderInfoList) {
            if (order.getOrderId().equals(p.getDeveloperPayload())) {

                orderInfo.setUserData(order.getUserData());

                if (!TextUtils.isEmpty(order.getUid())) {
                    orderInfo.setUid(order.getUid());
                }

                if (!TextUtils.isEmpty(order.getAid())) {
                    orderInfo.setAid(order.getAid());
                }

                if (!TextUtils.isEmpty(order.getServerId())) {
                    orderInfo.setServerId(order.getServerId());
                }

                if (!TextUtils.isEmpty(order.getUserName())) {
                    orderInfo.setUserName(order.getUserName());
                }
                if (!TextUtils.isEmpty(order.getQrCodeParams())) {
                    orderInfo.setQrCodeParams(order.getQrCodeParams());
                    orderInfo.setIsWebPayment(true);
                }
                break;
            }
        }

        if (TextUtils.isEmpty(orderInfo.getUserData())) {
            UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
        }
        else {
            UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
        }
        // The payload becomes the order id, so an empty payload leaves an empty id and triggers
        // the branches below.
        orderInfo.setOrderId(p.getDeveloperPayload());
        orderInfo.setOrderEtc(p.getOriginalJson());
        orderInfo.setSignature(p.getSignature());

        orderInfo.setOrderStatus(10);
        orderInfo.setOrderChannel(this.getChannel());
        saveClientLog(orderInfo, extraJson.toString());

        // 已购买：消耗型商品消耗，订阅商品确认
        if (p.getPurchaseState() == 1) {
            // Same rule as in onPurchasesUpdated: only state 1 is consumed (INAPP) or acknowledged
            // (unacknowledged SUBS), and this happens before any order id has been assigned.
            String itemType = getItemType(orderInfo);
            if (BillingClient.SkuType.INAPP.equals(itemType)) {
                consumeAsync(p);
            } else {
                if (BillingClient.SkuType.SUBS.equals(itemType) && !p.isAcknowledged()) {
                    acknowledgePurchase(p);
                }
            }
        }

        // With the UNISDK_JF_GAS3 feature, an empty order id is filled by creating an order on the
        // server; without it, an id is built locally.
        if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
            UniSdkUtils.d(TAG, "using gas3");
            if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                // When ENABLE_GET_GIFTCATD_ORDER is 1, the game is asked through extendFuncCall to
                // answer with getGiftcardOrder, which extendFunc routes to
                // giftcardGas3CreateOrder; checkOrderDone then comes from that reply.
                boolean enableGetGiftcardOrder = SdkMgr.getInst().getPropInt("ENABLE_GET_GIFTCATD_ORDER", 0) == 1;
                if (enableGetGiftcardOrder) {
                    // 通过extendFuncCall向游戏获取giftcard订单号
                    try {
                        JSONObject extendFuncCountJson = new JSONObject();
                        extendFuncCountJson.putOpt("methodId", "getGiftcardOrder");
                        extendFuncCountJson.putOpt("orderInfo", OrderInfo.obj2Json(orderInfo));
                        extendFuncCall(extendFuncCountJson.toString());
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extendFuncCall getGiftcardOrder exception");
                        e.printStackTrace();
                        giftcardGas3CreateOrder(orderInfo);
                    }
                } else {
                    // Without the game round trip the server order is created directly, and
                    // checkOrderDone is called from its callback.
                    giftcardGas3CreateOrder(orderInfo);
                }
            } else {
                checkOrderDone(orderInfo);
            }
        } else {
            UniSdkUtils.d(TAG, "using gas2");
            // The local id is "giftcard_" plus the Google order id when there is one, for example
            // "giftcard_X1", and otherwise "giftcard_" plus a random UUID.
            if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                UniSdkUtils.d(TAG, "gen unisdkOrderId");
                String unisdkOrderId = "giftcard_" + UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(p.getOrderId())) {
                    UniSdkUtils.d(TAG, "unisdkOrderId = google play order id");
                    unisdkOrderId = "giftcard_" + p.getOrderId();
                }
                orderInfo.setOrderId(unisdkOrderId);
            }
            checkOrderDone(orderInfo);
        }

    }

    /**
     * Result of an inventory query: on OK, new purchases are appended and persisted, then every
     * entry in the pending list, not just the new ones, is mapped to a product and reported
     * through subGiftcard.
     */
    @Override
    public void onQueryPurchasesAsyncFinished(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        UniSdkUtils.d(TAG, "Query inventory finished.");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        final JSONObject extraJson = new JSONObject();
        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
            extraJson.putOpt("raw_code", responseCode);
            extraJson.putOpt("raw_msg", debugMessage);
            extraJson.putOpt("channel", getChannel());
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());
        // A failed query is only logged; pending purchases are neither changed nor reported.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            try {
                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
                extraJson.putOpt("raw_code", responseCode);
                extraJson.putOpt("raw_msg", debugMessage);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            UniSdkUtils.d(TAG, "Failed to query inventory, resultCode:" + responseCode);
            return;
        }

        // The local list shadows the field: it holds only purchases not yet pending, and the field
        // gets them appended on the next line.
        List<Purchase> purchaseList = toUniPurchase(purchases);
        UniSdkUtils.d(TAG, "Query inventory count:" + purchaseList.size());
        this.purchaseList.addAll(purchaseList);
        writeObject();

        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "onQueryPurchasesAsyncFinished");
            extraJson.putOpt("raw_code", responseCode);
            extraJson.putOpt("raw_msg", debugMessage);
            extraJson.put("raw_size", purchaseList.size());
            extraJson.put("res_code", 200);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());

        // raw_size is dropped so the shared extraJson that subGiftcard and later log entries reuse
        // does not carry it.
        if (extraJson.has("raw_size")) {
            extraJson.remove("raw_size");
        }

        // Iterates the field, so purchases still pending from earlier sessions or earlier queries
        // are reported again on every successful query.
        for (Purchase p : this.purchaseList) {
            UniSdkUtils.d(TAG, "checkOrderDone inventory:" + p.toString());
            final OrderInfo orderInfo = new OrderInfo(p.getSku());

            boolean isRegProduct = true;  //检查是不是未注册产品ID

            Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();

            // With a loaded product list, mapping and reporting happen synchronously, and
            // subGiftcard runs whether or not a mapping was found.
            if (null != pList && !pList.isEmpty()) {
                if (!OrderInfo.hasProduct(p.getSku())) {
                    UniSdkUtils.d(TAG, "check reg product id");
                    isRegProduct = false;
                    // The shared product table is locked while its keys are walked and each
                    // product's sdkPids are read.
                    synchronized(pList) {
                        for (String productId : pList.keySet()) {
                            Map<String, String> sdkPids = pList.get(productId).sdkPids;
                            isRegProduct = false;
                            if (null != sdkPids && !sdkPids.isEmpty()) {
                                UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                Iterator<String> pIds = sdkPids.keySet().iterator();
                                while (pIds.hasNext()) {
                                    String sdkKey = pIds.next();
                                    if (sdkKey.equals(this.getChannel())) {
                                        if (p.getSku().equals(sdkPids.get(sdkKey))) {
                                            isRegProduct = true;

                                            break;
                                        }
                                    }
                                }
                            }

                            if (isRegProduct) {
                                UniSdkUtils.d(TAG, "check reg product id:" + productId);
                                orderInfo.setProductId(productId);
                                break;
                            }
                        }
                    }
                }
                subGiftcard(orderInfo, p, extraJson);
            }
            else {
                // With no product list loaded, the list is fetched first and the same mapping and
                // subGiftcard report run in the callback, once per pending purchase, logged with
                // res_code 500.
                UniSdkUtils.d(TAG, "pList is empty, call gas3.queryProduct...");
                final Purchase mP = p;
                new JfGas((SdkBase) SdkMgr.getInst()).queryProduct(new JfGas.QueryProductCallback() {
                    @Override
                    public void callbackResult() {
                        UniSdkUtils.d(TAG, "check reg product id on callbackResult");
                        Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
                        UniSdkUtils.d(TAG, "mP.getSku()=" + mP.getSku() + ", pList.size()=" + (pList == null ? 0 : pList.size()));

                        boolean isRegProduct = true;  //检查是不是未注册产品ID
                        if (!OrderInfo.hasProduct(mP.getSku()) && null != pList && !pList.isEmpty()) {
                            isRegProduct = false;
                            for (String productId : pList.keySet()) {
                                Map<String, String> sdkPids = pList.get(productId).sdkPids;

                                UniSdkUtils.d(TAG, "regPid=" + productId + "sdkPids=" + sdkPids);

                                isRegProduct = false;
                                if (null != sdkPids && !sdkPids.isEmpty()) {
                                    UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                    Iterator<String> pIds = sdkPids.keySet().iterator();
                                    while (pIds.hasNext()) {
                                        String sdkKey = pIds.next();
                                        if (sdkKey.equals(SdkGoogleplay.this.getChannel())) {
                                            if (mP.getSku().equals(sdkPids.get(sdkKey))) {
                                                isRegProduct = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isRegProduct) {
                                    UniSdkUtils.d(TAG, "check reg product id:" + productId);
                                    orderInfo.setProductId(productId);
                                    break;
                                }
                            }
                        }
                        // The callback's OrderInfo and Purchase are the ones captured for this
                        // loop pass, so each asynchronous reply reports its own purchase.
                        subGiftcard(orderInfo, mP, extraJson);
                        try {
                            extraJson.putOpt("step", "QueryInventoryFinishedListener");
                            extraJson.putOpt("func", "QueryProductCallback.callbackResult");
                            extraJson.put("res_code", 500);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(null, extraJson.toString());
                    }
                });
            }
        }

        // Logged when the loop ends, which can be before the asynchronous product callbacks above
        // have run.
        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "QueryInventoryFinishedListener.onQueryInventoryFinished");
            extraJson.putOpt("raw_code", responseCode);
            extraJson.putOpt("raw_msg", debugMessage);
            extraJson.put("res_code", 300);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());

        UniSdkUtils.d(TAG, "Initial inventory query finished; checkOrderDone");
    }

    /**
     * Hands the purchase token and developer payload to the billing manager for acknowledgement.
     */
    private void acknowledgePurchase(Purchase purchase) {
        mBillingManager.acknowledgePurchase(purchase.getToken(), purchase.getDeveloperPayload());
    }

    /**
     * Hands the purchase token and developer payload to the billing manager for consumption.
     */
    private void consumeAsync(Purchase purchase) {
        mBillingManager.consumeAsync(purchase.getToken(), purchase.getDeveloperPayload());
    }

    /**
     * Converts billing purchases to local Purchase objects, skipping any already in purchaseList
     * with the same token and original JSON (ignoring case); a null or empty input gives an empty
     * list. Duplicates inside the input itself are not filtered.
     */
    private List<Purchase> toUniPurchase(List<com.android.billingclient.api.Purchase> purchases) {
        List<Purchase> purchaseList = new ArrayList<Purchase>();
        if (null != purchases && !purchases.isEmpty()) {
            UniSdkUtils.d(TAG, "toUniPurchase, purchases > 0");
            for (com.android.billingclient.api.Purchase p : purchases) {
                boolean result = false;
                for (Purchase up : this.purchaseList) {
                    if (up.getToken().equalsIgnoreCase(p.getPurchaseToken())
                            && up.getOriginalJson().equalsIgnoreCase(p.getOriginalJson())
                            ) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    // The profile identifier of the purchase's account identifiers becomes the
                    // developer payload, the order id that consume and the order matching compare
                    // against, and the account identifier becomes the account id used as the role
                    // name.
                    Purchase up = new Purchase();
                    // 订单号保存在obfuscatedProfileId中
                    up.setDeveloperPayload(p.getAccountIdentifiers().getObfuscatedProfileId());
                    // 设置角色id
                    up.setAccountId(p.getAccountIdentifiers().getObfuscatedAccountId());
                    up.setOrderId(p.getOrderId());
                    up.setOriginalJson(p.getOriginalJson());
                    up.setPackageName(p.getPackageName());
                    up.setPurchaseState(p.getPurchaseState());
                    up.setPurchaseTime(p.getPurchaseTime());
                    up.setSignature(p.getSignature());
                    List<String> products = p.getProducts();
                    // Only a single-product purchase gets a sku; for example ["gem_100"] sets
                    // "gem_100", while a list of two leaves the sku unset and only logs it.
                    if (products.size() == 1) {
                        up.setSku(products.get(0));
                    } else {
                        UniSdkUtils.d(TAG, "Google Play Billing get Products is Error: size: " + products.size() + " list: " + products);
                    }
                    up.setToken(p.getPurchaseToken());
                    up.setAcknowledged(p.isAcknowledged());
                    up.setAutoRenewing(p.isAutoRenewing());

                    purchaseList.add(up);
                }
            }
        }

        return purchaseList;
    }

    /**
     * Echoes the original request with respCode and respMsg added, but only when its channel is
     * exactly "google_play"; unparsable parameters are only logged.
     */
    private void extendFuncCallFormat(String param, GoogleplayCode code) {
        try {
            JSONObject result = new JSONObject(param);
            String channel = result.optString("channel");
            if(CHANNEL.equals(channel)) {
                result.put("respCode", code.getCode());
                result.put("respMsg", code.getMsg());
                extendFuncCall(result.toString());
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFuncCallFormat JSONException:" + e.getMessage());
        }
    }

    /**
     * Finds the billing purchase a local Purchase came from by the same token and original JSON,
     * ignoring case; returns null when no entry matches.
     */
    private com.android.billingclient.api.Purchase getGooglePurchase4UniPurchase(Purchase purchase, List<com.android.billingclient.api.Purchase> purchases) {
        for (com.android.billingclient.api.Purchase p : purchases) {
            if (p.getPurchaseToken().equalsIgnoreCase(purchase.getToken())
                    && p.getOriginalJson().equalsIgnoreCase(purchase.getOriginalJson())
                    ) {
                return p;
            }
        }
        return null;
    }
}
