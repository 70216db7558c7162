/*
 * Reports in-app purchases as analytics events by calling the Play Billing client library through
 * reflection, without referencing its types at compile time. The constructor builds a billing
 * client and a connection-state listener proxy, then starts a connection; the listener sets
 * hasBillingServiceV3 once setup reports response code 0. trackPurchaseData then queries current
 * in-app purchases and drops stale or already-reported ones. It takes product details from a
 * twelve-hour SharedPreferences cache or an async query, enqueues one purchase event per purchase,
 * and flushes the queue. Library methods are called through invokeMethod, which caches resolved
 * classes and methods in static maps shared by every instance.
 */
package com.linecorp.common.android.growthy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GrowthyIABEventManager {
    private static final String TAG = "GrowthyIABEventManager";

    /**
     * Set to true by onBillingSetupFinished with response code 0 and to false on disconnect;
     * trackPurchaseData only logs while it is false.
     */
    private Boolean hasBillingServiceV3 = false;
    private final Context appContext;
    /**
     * Maps product id to raw SKU details JSON. Each getSkuDetailsV3 call replaces it with the
     * cache hits, and the async response then adds the fetched entries.
     */
    private Map<String, String> mSkuDetailsV3;
    /**
     * Stays null until the builder chain in the constructor finishes, and is null if any
     * reflective step there fails.
     */
    private Object mBillingClientV3 = null;
    /**
     * The BillingClientStateListener proxy passed to every startConnection call, so reconnects
     * reuse the same callback handler.
     */
    private Object proxyInstanceV3 = null;

    /**
     * Filtered purchases from the latest trackPurchaseData run. sendPurchaseLogV3Sup reads it
     * later, possibly from the async SKU callback, so it must be assigned before the SKU lookup
     * starts.
     */
    private ArrayList<JSONObject> mPurchasesV3;

    /**
     * Allows one reconnect per disconnect. A disconnect flips it from true to false and
     * reconnects; a second disconnect before a successful setup finds it false and does not retry;
     * a successful setup sets it back to true.
     */
    private Boolean shouldRetryV3Connect = true;

    // SharedPreferences
    private static final String SKU_DETAILS_STORE = "com.linecorp.growthy.internal.SKU_DETAILS";
    /**
     * Maps productId to the purchaseToken last accepted by filterPurchases, so the same purchase
     * is not reported twice.
     */
    private static final String PURCHASE_INAPP_STORE = "com.linecorp.growthy.internal.PURCHASE";
    private static final String LAST_CLEARED_TIME = "LAST_CLEARED_TIME";

    // purchase in app type
    private static final String SUBSCRIPTION = "subs";
    private static final String INAPP = "inapp";

    /**
     * 43200 seconds is 12 * 60 * 60; cached SKU details older than this are ignored by
     * readSkuDetailsFromCache.
     */
    private static final int SKU_DETAIL_EXPIRE_TIME_SEC = 43200; // 12 hour
    /**
     * 86400 seconds; purchases older than one day are not reported.
     */
    private static final int PURCHASE_EXPIRE_TIME_SEC = 60 * 60 * 24;
    /**
     * 604800 seconds (7 * 24 * 60 * 60), the interval after which clearSkuDetailsCache wipes the
     * SKU store.
     */
    private static final int CACHE_CLEAR_TIME_LIMIT_SEC = 60 * 60 * 24 * 7; // Cache clearing time : 7 Days.
    private static final int PURCHASE_STOP_QUERY_TIME_SEC = 1200;

    private static final int MAX_QUERY_PURCHASE_NUM = 30;

    /**
     * Binary class names resolved at runtime by getClass through the context's class loader; a '$'
     * marks a nested class such as Builder.
     */
    private static final String BILLING_CLIENT_V3 = "com.android.billingclient.api.BillingClient";
    private static final String BILLING_CLIENT_BUILDER_V3 = "com.android.billingclient.api.BillingClient$Builder";
    private static final String BILLING_RESULT_V3 = "com.android.billingclient.api.BillingResult";
    private static final String BILLING_CLIENT_STATE_LISTENER_V3 = "com.android.billingclient.api.BillingClientStateListener";
    private static final String PURCHASES_UPDATED_LISTENER_V3 = "com.android.billingclient.api.PurchasesUpdatedListener";
    private static final String SKU_DETAILS_PARAMS_BUILDER_V3 = "com.android.billingclient.api.SkuDetailsParams$Builder";
    private static final String SKU_DETAILS_PARAMS_V3 = "com.android.billingclient.api.SkuDetailsParams";
    private static final String SKU_DETAILS_RESPONSE_LISTENER_V3 = "com.android.billingclient.api.SkuDetailsResponseListener";
    private static final String SKU_DETAILS_V3 = "com.android.billingclient.api.SkuDetails";
    private static final String PURCHASE_V3 = "com.android.billingclient.api.Purchase";
    private static final String PURCHASES_RESULT_V3 = "com.android.billingclient.api.Purchase$PurchasesResult";

    /**
     * Method names resolved by getMethod on the classes above; each must be declared directly by
     * that class, because lookup uses getDeclaredMethod.
     */
    private static final String BUILD_V3 = "build";
    private static final String ENABLE_PENDING_PURCHASES_V3 = "enablePendingPurchases";
    private static final String NEW_BUILDER_V3 = "newBuilder";
    private static final String SET_LISTENER_V3 = "setListener";
    private static final String START_CONNECTION_V3 = "startConnection";
    private static final String IS_READY_V3 = "isReady";
    private static final String QUERY_PURCHASES_V3 = "queryPurchases";
    private static final String SET_TYPE_V3 = "setType";
    private static final String SET_SKUS_LIST_V3 = "setSkusList";
    private static final String QUERY_SKU_DETAILS_ASYNC_V3 = "querySkuDetailsAsync";
    private static final String GET_RESPONSE_CODE_V3 = "getResponseCode";
    private static final String GET_ORIGINAL_JSON_V3 = "getOriginalJson";
    private static final String GET_SKU_V3 = "getSku";
    private static final String GET_PURCHASES_LIST_V3 = "getPurchasesList";

    /**
     * Fixed values written into every purchase event; product type is "1" for "inapp" details and
     * "2" for any other type string.
     */
    private static final String PURCHASE_EVENT_STATUS = "1";
    private static final String PURCHASE_EVENT_PRODUCT_TYPE_INAPP = "1";
    private static final String PURCHASE_EVENT_PRODUCT_TYPE_SUBSCRIPTION = "2";
    private static final String PURCHASE_EVENT_STORE = "gp";

    /**
     * Keyed by class name concatenated with method name. Parameter types are not part of the key,
     * so only one overload per name can be cached, namely the first one resolved.
     */
    private static final HashMap<String, Method> methodMap = new HashMap<>();
    /**
     * Keyed by binary class name. Static, so classes resolved with one Context's loader are reused
     * by all instances.
     */
    private static final HashMap<String, Class<?>> classMap = new HashMap<>();

    public GrowthyIABEventManager(final Context context) {
        appContext = context;
        GLog.d(TAG, "Start BillingClient Initializing.");
        // newBuilder is static and mBillingClientV3 is still null here, so the null receiver is
        // what Method.invoke expects.
        Object pendingBuilder = invokeMethod(context, BILLING_CLIENT_V3,
                NEW_BUILDER_V3, mBillingClientV3, new Object[]{ context }, new Class[]{ Context.class });
        pendingBuilder = invokeMethod(context, BILLING_CLIENT_BUILDER_V3,
                ENABLE_PENDING_PURCHASES_V3, pendingBuilder, null, null);
        Class<?> updateListenerClass;
        Class<?> clientListenerClass;
        // If either listener interface is missing, construction stops with no client and no
        // connection, so hasBillingServiceV3 stays false and trackPurchaseData only logs.
        try {
            updateListenerClass = Class.forName(PURCHASES_UPDATED_LISTENER_V3);
            clientListenerClass = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        // Despite its name, this is a PurchasesUpdatedListener proxy required by setListener.
        // Updates are only logged, because purchases are pulled with queryPurchases in
        // trackPurchaseData instead.
        Object tmpBillingClient = Proxy.newProxyInstance(
                updateListenerClass.getClassLoader(),
                new Class<?>[]{ updateListenerClass },
                new InvocationHandler() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onPurchasesUpdated")) {
                            GLog.i(TAG, "on Purchases Updated");
                        }
                        return null;
                    }
                }
        );
        pendingBuilder = invokeMethod(context, BILLING_CLIENT_BUILDER_V3,
                SET_LISTENER_V3, pendingBuilder, new Object[]{ tmpBillingClient }, new Class[]{ updateListenerClass });
        mBillingClientV3 = invokeMethod(context, BILLING_CLIENT_BUILDER_V3,
                BUILD_V3, pendingBuilder, null, null);
        // Must exist before tryConnectBillingServiceV3 runs, because startConnection receives this
        // object as its listener.
        proxyInstanceV3 = Proxy.newProxyInstance(
                clientListenerClass.getClassLoader(),
                new Class<?>[]{ clientListenerClass },
                new InvocationHandler() {
                    @SuppressLint("LongLogTag")
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onBillingSetupFinished")) {
                            // args[0] is the BillingResult. Response code 0 is the library's OK
                            // code; any other code, or a null from a failed reflective call,
                            // leaves the flags unchanged.
                            Integer responseCode = (Integer) invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, args[0], null, null);
                            if (responseCode != null && responseCode == 0) {
                                GLog.i(TAG, "Billing Client Connected.");
                                hasBillingServiceV3 = true;
                                shouldRetryV3Connect = true;
                            }
                        } else if (method.getName().equals("onBillingServiceDisconnected")) {
                            // Marks the service unavailable immediately, so trackPurchaseData
                            // stops querying until a later setup succeeds.
                            GLog.d(TAG, "Billing Client Disonnected, try to reconnect");
                            hasBillingServiceV3 = false;
                            if (shouldRetryV3Connect) {
                                shouldRetryV3Connect = false;
                                tryConnectBillingServiceV3(context);
                            }
                        }

                        return null;
                    }
                }
        );
        // The connection result arrives later through the proxy callback, so a trackPurchaseData
        // call right after construction may still see hasBillingServiceV3 as false.
        tryConnectBillingServiceV3(context);
    }

    /**
     * Starts or restarts the billing connection with the shared state listener. It is called from
     * the constructor and from the disconnect callback.
     */
    private void tryConnectBillingServiceV3(final Context context) {
        Class<?> clientListenerClass;
        try {
            clientListenerClass = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        invokeMethod(context, BILLING_CLIENT_V3, START_CONNECTION_V3, mBillingClientV3,
                new Object[]{ proxyInstanceV3 }, new Class[]{ clientListenerClass });
    }

    /**
     * Both stores are opened through the application context, so any Context passed in reaches the
     * same files.
     */
    private final SharedPreferences getSkuDetailSharedPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(SKU_DETAILS_STORE, Context.MODE_PRIVATE);
    }

    private final SharedPreferences getPurchaseInappSharedPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PURCHASE_INAPP_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Loads cached details for the requested product ids and queries only the ones missing. When
     * all are cached, logs are sent synchronously; otherwise sending waits for the async response.
     * The only caller passes isSubscription false.
     */
    private void getSkuDetailsV3(final Context context, final ArrayList<String> list, final boolean isSubscription) {
        final ArrayList<String> missingSkus = new ArrayList<String>();
        this.mSkuDetailsV3 = this.readSkuDetailsFromCache(context, list);
        for (final String key : list) {
            if (!this.mSkuDetailsV3.containsKey(key)) {
                missingSkus.add(key);
            }
        }
        if (missingSkus.isEmpty()) {
            this.sendPurchaseLogV3Sup();
        } else {
            this.getSkuDetailsFromGoogleV3(context, missingSkus, isSubscription);
        }
    }

    @SuppressLint("LongLogTag")
    private void getSkuDetailsFromGoogleV3(final Context context, final ArrayList<String> list, final boolean isSubscription) {
        GLog.d(TAG, "getSkuDetailsFromGoogle");
        Object paramsBuilder = invokeMethod(context,
                SKU_DETAILS_PARAMS_V3,
                NEW_BUILDER_V3,
                null,
                null,
                null);
        Object builder = invokeMethod(context,
                SKU_DETAILS_PARAMS_BUILDER_V3,
                SET_TYPE_V3,
                paramsBuilder,
                new Object[]{ isSubscription ? SUBSCRIPTION : INAPP },
                new Class[]{ String.class });
        builder = invokeMethod(context,
                SKU_DETAILS_PARAMS_BUILDER_V3,
                SET_SKUS_LIST_V3,
                builder,
                new Object[]{ list },
                new Class[]{ List.class });
        // The class objects are needed as parameter types for querySkuDetailsAsync; failing to
        // load them aborts the query, so no logs are sent for this run.
        Class<?> paramsClass;
        Class<?> listener;
        try {
            paramsClass = Class.forName(SKU_DETAILS_PARAMS_V3);
            listener = Class.forName(SKU_DETAILS_RESPONSE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        Object skuDetailsParams = invokeMethod(context, SKU_DETAILS_PARAMS_BUILDER_V3, BUILD_V3, builder, null, null);
        Object proxyListener = Proxy.newProxyInstance(
                listener.getClassLoader(),
                new Class[]{ listener },
                new InvocationHandler() {
                    @SuppressLint("LongLogTag")
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onSkuDetailsResponse")) {
                            // args[1] is the SkuDetails list and is null on failure. In that case
                            // only the response code from args[0] is logged, and no purchase is
                            // sent, including purchases whose details were cached.
                            if (args[1] == null) {
                                GLog.e(GrowthyIABEventManager.TAG, "onSkuDetailsResponse failed billingResult.getResponseCode() = "
                                        + invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, args[0], null, null));
                            } else {
                                HashMap<String, String> skuDetails = new HashMap<>();
                                for (Object item : (List) args[1]) {
                                    String sku = (String) invokeMethod(context, SKU_DETAILS_V3, GET_SKU_V3, item, null, null);
                                    String json = (String) invokeMethod(context, SKU_DETAILS_V3, GET_ORIGINAL_JSON_V3, item, null, null);
                                    skuDetails.put(sku, json);
                                }
                                // Fresh details are persisted with the current timestamp, then
                                // merged into mSkuDetailsV3, which already holds the cache hits,
                                // before every stored purchase is sent.
                                writeSkuDetailsToCache(context, skuDetails);
                                mSkuDetailsV3.putAll(skuDetails);
                                sendPurchaseLogV3Sup();
                            }
                        }
                        return null;
                    }
                }
        );
        GLog.i(TAG, QUERY_SKU_DETAILS_ASYNC_V3);
        invokeMethod(context, BILLING_CLIENT_V3, QUERY_SKU_DETAILS_ASYNC_V3,
                mBillingClientV3, new Object[]{ skuDetailsParams, proxyListener }, new Class[]{ paramsClass, listener });
    }

    @SuppressLint("LongLogTag")
    private void sendPurchaseLogV3Sup() {
        GLog.i(TAG, "sendPurchaseLogs purchases.size() = " + mPurchasesV3.size());
        for (JSONObject purchase : mPurchasesV3) {
            String productId;
            try {
                productId = purchase.getString("productId");
                sendPurchaseLog(purchase, mSkuDetailsV3.get(productId));
            } catch (JSONException e) {
                GLog.e(TAG, "failed to fetch product id.");
                continue;
            }
        }
        GrowthyManager.flushPurchaseQueue();
    }

    /**
     * Returns only unexpired entries for the given ids; expired or absent ids are left out of the
     * map, and stale entries stay in the store. Example: stored at 1000 s, read at 44000 s gives
     * 43000 < 43200, kept; read at 44300 s gives 43300, dropped.
     */
    private Map<String, String> readSkuDetailsFromCache(final Context context, final ArrayList<String> list) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences prefs = this.getSkuDetailSharedPrefs(context);

        for (String key:list) {
            // cached entries are stored as "<epoch seconds>;<sku details json>"
            final String cached = prefs.getString(key, (String) null);
            if (cached != null) {
                // A limit of 2 splits only at the first ';', so semicolons inside the JSON stay in
                // split[1].
                final String[] split = cached.split(";", 2);
                if (currentTimeMillis / 1000L - Long.parseLong(split[0]) < (long) GrowthyIABEventManager.SKU_DETAIL_EXPIRE_TIME_SEC) {
                    hashMap.put(key, split[1]);
                }
            }
        }
        return hashMap;
    }

    /**
     * Stamps every entry with the same current time in seconds and commits them in one
     * asynchronous apply.
     */
    private void writeSkuDetailsToCache(final Context context, final Map<String, String> map) {
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences.Editor edit = this.getSkuDetailSharedPrefs(context).edit();

        for (final Map.Entry<String, String> entry : map.entrySet()) {
            edit.putString((String) entry.getKey(), currentTimeMillis / 1000L + ";" + (String) entry.getValue());
        }
        edit.apply();
    }

    private ArrayList<JSONObject> getPurchasesInappV3(final Context context) {
        return this.filterPurchases(context, this.getPurchasesV3(context, INAPP));
    }

    @SuppressLint("LongLogTag")
    private ArrayList<String> getPurchasesV3(final Context context, final String type) {
        final ArrayList<String> list = new ArrayList();
        final Boolean isReady = (Boolean) invokeMethod(context,
                BILLING_CLIENT_V3, IS_READY_V3, this.mBillingClientV3, null, null);
        if ((isReady != null) && (isReady)) {
            final Object purchasesResult = invokeMethod(context, BILLING_CLIENT_V3, QUERY_PURCHASES_V3, this.mBillingClientV3, new Object[]{ INAPP }, new Class[]{ String.class });
            if (purchasesResult == null) {
                GLog.i(TAG, "queryPurchases: null purchase result");
            } else {
                final List<Object> purchaseList = (List<Object>) invokeMethod(context, PURCHASES_RESULT_V3, GET_PURCHASES_LIST_V3, purchasesResult, null, null);
                if (purchaseList == null) {
                    GLog.i(TAG, "queryPurchases: null purchase list");
                } else {
                    for (final Object next: purchaseList) {
                        final String originalJson = (String) invokeMethod(context, PURCHASE_V3, GET_ORIGINAL_JSON_V3, next, null, null);
                        list.add(originalJson);
                        GLog.d(TAG, originalJson);
                    }
                }
            }
        }
        return list;
    }

    @SuppressLint("LongLogTag")
    private ArrayList<JSONObject> filterPurchases(final Context context, final ArrayList<String> list) {
        final SharedPreferences purchaseInappSharedPrefs = this.getPurchaseInappSharedPrefs(context);
        final ArrayList<JSONObject> filtered = new ArrayList<JSONObject>();
        final SharedPreferences.Editor edit = purchaseInappSharedPrefs.edit();
        final long currentTimeMillis = System.currentTimeMillis();
        for (final String s : list) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                final String productId = jsonObject.getString("productId");
                final long purchaseTime = jsonObject.getLong("purchaseTime");
                final String purchaseToken = jsonObject.getString("purchaseToken");
                // skip expired purchases and ones already reported with the same token
                if (currentTimeMillis / 1000L - purchaseTime / 1000L > (long) GrowthyIABEventManager.PURCHASE_EXPIRE_TIME_SEC || purchaseInappSharedPrefs.getString(productId, "").equals(purchaseToken)) {
                    continue;
                }
                edit.putString(productId, purchaseToken);
                filtered.add(jsonObject);
            } catch (JSONException ex) {
                // Unparseable purchases or ones missing a field are logged and skipped; the rest
                // of the list is still processed.
                GLog.e(TAG, "parsing purchase failure: ", ex);
            }
        }
        edit.apply();
        return filtered;
    }

    @SuppressLint("LongLogTag")
    private Method getMethod(final Class<?> clazz, final String name, final Class<?>[] parameterTypes) {
        GLog.always(TAG, "Enter getMethod~~~~~~~~~~~~~~~~");
        GLog.always(TAG, clazz.getName() + " - " + name);
        final String key = clazz.getName() + name;
        Method declaredMethod = (Method) GrowthyIABEventManager.methodMap.get(key);
        if (declaredMethod != null) {
            GLog.always(TAG, "Found in the methodMap and return");
            return declaredMethod;
        }
        try {
            declaredMethod = clazz.getDeclaredMethod(name, (Class<?>[]) parameterTypes);
            GrowthyIABEventManager.methodMap.put(key, declaredMethod);
        } catch (NoSuchMethodException ex) {
            GLog.always(TAG, clazz.getName() + "." + name + " method not found!!!", ex);
        }
        return declaredMethod;
    }

    /**
     * Resolves through the given context's class loader. A missing class returns null and is not
     * cached, so later calls try again.
     */
    private Class<?> getClass(final Context context, final String className) {
        Class<?> clazz = GrowthyIABEventManager.classMap.get(className);
        if (clazz != null) {
            return clazz;
        }
        try {
            clazz = context.getClassLoader().loadClass(className);
            GrowthyIABEventManager.classMap.put(className, clazz);
        } catch (ClassNotFoundException ex) {
            GLog.always(TAG, className + " is not available, please add " + className + " to the project.", ex);
        }
        return clazz;
    }

    /**
     * Returns null when the class or method cannot be found, access is denied, or the target
     * throws. Primitive results come back boxed, for example isReady as Boolean and
     * getResponseCode as Integer. Null args means a no-argument call.
     */
    private Object invokeMethod(final Context context, final String className, final String methodName, final Object receiver, final Object[] args, final Class<?>[] parameterTypes) {
        final Class<?> clazz = this.getClass(context, className);
        if (clazz == null) {
            return null;
        }
        final Method method = this.getMethod(clazz, methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        // A non-null receiver is cast to the resolved class, which throws ClassCastException if it
        // is of another type; null is passed through for static methods.
        Object cast = receiver;
        if (receiver != null) {
            cast = clazz.cast(receiver);
        }
        try {
            return method.invoke(cast, args);
        } catch (IllegalAccessException ex) {
            return null;
        } catch (InvocationTargetException ex2) {
            return null;
        }
    }

    @SuppressLint("LongLogTag")
    private void clearSkuDetailsCache(final Context context) {
        final long now = System.currentTimeMillis() / 1000L;
        final SharedPreferences skuDetailSharedPrefs = this.getSkuDetailSharedPrefs(context);
        final long lastCleared = skuDetailSharedPrefs.getLong("LAST_CLEARED_TIME", 0L);
        if (lastCleared == 0L) {
            skuDetailSharedPrefs.edit().putLong("LAST_CLEARED_TIME", now).apply();
        } else if (now - lastCleared > GrowthyIABEventManager.CACHE_CLEAR_TIME_LIMIT_SEC) {
            skuDetailSharedPrefs.edit().clear().putLong("LAST_CLEARED_TIME", now).apply();
        }
    }

    private void sendPurchaseLog(final JSONObject purchase, final String skuDetails) {
        // Combines one purchase with its SKU details into an event and enqueues it. Any missing or
        // malformed field drops only this purchase.
        try {
            // keys in skuDetails
            //  "title", "price_amount_micros", "price_currency_code", "description", "type"
            JSONObject skuJson = new JSONObject(skuDetails);
            GLog.d(TAG, purchase.toString() + " This is the final sent purchase log");
            GLog.d(TAG, skuDetails.toString() + " This is the final sent product info");

            final String orderId = purchase.getString("orderId");
            final String productId = purchase.getString("productId");
            final long purchaseTime = purchase.getLong("purchaseTime");
            final String purchaseToken = purchase.getString("purchaseToken");

            String type = skuJson.getString("type");
            String currency = skuJson.getString("price_currency_code");
            long priceMicros = skuJson.getLong("price_amount_micros");
            // Micros are millionths of the currency unit, e.g. 990000 becomes 0.99.
            double price = ((double) priceMicros) / 1000000;
            String productName = skuJson.getString("title");
            String productDesc = skuJson.getString("description");

            // new purchase event
            JSONObject purchaseEvent = new JSONObject();
            purchaseEvent.put("store", PURCHASE_EVENT_STORE);
            purchaseEvent.put("status", PURCHASE_EVENT_STATUS);
            purchaseEvent.put("order_no", orderId);
            purchaseEvent.put("product_id", productId);
            purchaseEvent.put("product_type", type.equals(INAPP) ? PURCHASE_EVENT_PRODUCT_TYPE_INAPP : PURCHASE_EVENT_PRODUCT_TYPE_SUBSCRIPTION);
            purchaseEvent.put("price", price);
            purchaseEvent.put("currency", currency);
            purchaseEvent.put("product_name", productName);
            purchaseEvent.put("product_desc", productDesc);
            purchaseEvent.put("txn_time", purchaseTime);
            purchaseEvent.put("receipt", purchaseToken);
            purchaseEvent.put("__sdk_collected__", true);
            GrowthyManager.enquePurchaseEvent(purchaseEvent);
            return;
        } catch (JSONException e) {
            GLog.e(TAG, "purchase info send error.");
            return;
        }
    }

    @SuppressLint("LongLogTag")
    public void trackPurchaseData() {
        GLog.d(TAG, "track purchase data.");
        GLog.d(TAG, "hasBillingServiceV3 = " + this.hasBillingServiceV3.toString());
        if (this.hasBillingServiceV3) {
            GLog.d(TAG, "track purchase data in Billing Client V3.");
            final Boolean isReady = (Boolean) invokeMethod(this.appContext, BILLING_CLIENT_V3, IS_READY_V3, this.mBillingClientV3, null, null);
            if (isReady != null && !isReady) {
                GLog.d(TAG, "In App Billing Client is not ready.");
                return;
            }
            // Must be assigned before getSkuDetailsV3, whose synchronous or async path reads
            // mPurchasesV3 to build the events.
            this.mPurchasesV3 = this.getPurchasesInappV3(this.appContext);
            GLog.i(TAG, ">>> trackPurchaseData mPurchases.size() = " + this.mPurchasesV3.size());
            final ArrayList<String> list = new ArrayList<String>();

            for (final JSONObject jsonObject : mPurchasesV3) {
                String productId;
                try {
                    productId = jsonObject.getString("productId");
                    list.add(productId);
                } catch (JSONException e) {
                    GLog.e(TAG, "product id fetch error.");
                    continue;
                }
            }
            // With no new purchases, neither the SKU lookup nor the queue flush happens.
            if (!list.isEmpty()) {
                GLog.d(TAG, "fetch sku details v3.");
                getSkuDetailsV3(this.appContext, list, false);
            } else {
                GLog.d(TAG, "no purchase data.");
            }
        } else {
            GLog.d(TAG, "No any App Billing Service.");
        }
    }
}
