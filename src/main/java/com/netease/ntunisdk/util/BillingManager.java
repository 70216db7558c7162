/*
 * Wraps a Play Billing client that is created and connected in the constructor, and routes results
 * to one BillingUpdatesListener. Each public request is wrapped in a Runnable and passed to
 * executeServiceRequest. That method runs it at once when connected, or starts a new connection
 * and runs it after setup succeeds. Connection state is held in mIsServiceConnected and
 * mBillingClientResponseCode, updated by the setup and disconnect callbacks. Purchase updates come
 * through onPurchasesUpdated because this object is the client's listener, and destroy ends the
 * connection.
 */
package com.netease.ntunisdk.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Billing 封装：连接 BillingClient，发起购买，查询商品详情和已购商品，消耗和确认购买。
 * 结果通过 BillingUpdatesListener 回调给渠道
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "UniSDK BillingManager";

    // BillingClient 还未连接时的返回码
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * One instance receives the results of the requests made through this manager, except SKU
     * detail queries; onBillingClientSetupFinished fires after every connection attempt, not only
     * the first.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult billingResult);

        void onAcknowledgePurchaseFinished(String token, BillingResult billingResult);

        /**
         * Forwarded unchanged from the client's purchase-update callback.
         */
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

        /**
         * Receives in-app and subscription purchases merged, or only the in-app result when that
         * query failed.
         */
        void onQueryPurchasesAsyncFinished(BillingResult billingResult, List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Built once in the constructor; destroy ends its connection but keeps the reference.
     */
    private BillingClient mBillingClient;
    /**
     * True only after a setup that returned OK, until a disconnect or destroy;
     * executeServiceRequest decides on it.
     */
    private boolean mIsServiceConnected = false;
    /**
     * Last setup response code, readable through getBillingClientResponseCode; it stays -1 until
     * the first setup finishes.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        UniSdkUtils.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object as the listener routes purchase updates to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        // Connecting right away with no pending request makes the first
        // onBillingClientSetupFinished the caller's init signal.
        startServiceConnection(null);
    }

    /**
     * 连接 Google Play，每次连接结果都通知渠道（初始化结果），连接成功后执行等待中的请求
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Recorded before the listener is notified, so the listener can already read it
                // through getBillingClientResponseCode.
                mBillingClientResponseCode = billingResult.getResponseCode();
                UniSdkUtils.d(TAG, "Setup finished. Response code: " + mBillingClientResponseCode);
                mIsServiceConnected = mBillingClientResponseCode == BillingClient.BillingResponseCode.OK;
                // Called on failure as well as on success.
                mBillingUpdatesListener.onBillingClientSetupFinished();
                // The pending request runs only on success; after a failed setup it is not run.
                if (mIsServiceConnected && executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                UniSdkUtils.d(TAG, "onBillingServiceDisconnected");
                // Only the flag is cleared; the next request through executeServiceRequest
                // reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When not connected, the request waits for a new setup and runs only if that setup
        // returns OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // 连接断开时重连，成功后再执行
            startServiceConnection(runnable);
        }
    }

    /**
     * 发起购买：角色id存入 obfuscatedAccountId，订单号存入 obfuscatedProfileId，
     * displayCustomPrice 为1时购买页面提示价格为个性化价格
     */
    public void initiatePurchaseFlow(final int displayCustomPrice, final String uid, final String orderId, final SkuDetails skuDetails) {
        // Runs at once or after reconnecting; the purchase outcome arrives later through
        // onPurchasesUpdated, not here.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                UniSdkUtils.d(TAG, "Launching in-app purchase flow, sku:" + skuDetails.getSku() + ", orderId:" + orderId);
                // Any displayCustomPrice other than 1 leaves the offer unmarked as personalized.
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(uid)
                        .setObfuscatedProfileId(orderId)
                        .setIsOfferPersonalized(1 == displayCustomPrice)
                        .build();
                // The launch result is only logged and is not passed to the listener.
                BillingResult result = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
                UniSdkUtils.d(TAG, "launchBillingFlow code:" + result.getResponseCode() + ", msg:" + result.getDebugMessage());
            }
        });
    }

    /**
     * Results go straight to the caller's listener, not to the BillingUpdatesListener.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /**
     * 查询已购未消耗的商品（内购和订阅）
     */
    public void queryPurchasesAsync() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // In-app purchases are queried first, and the subscription query starts only after
                // that one returns OK.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult inappResult, final List<Purchase> inappPurchases) {
                        if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            UniSdkUtils.d(TAG, "queryPurchasesAsync inapp code:" + inappResult.getResponseCode());
                            // On in-app failure, the listener gets that result and list as
                            // returned, and subscriptions are not queried.
                            mBillingUpdatesListener.onQueryPurchasesAsyncFinished(inappResult, inappPurchases);
                            return;
                        }
                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchases) {
                                List<Purchase> purchases = new ArrayList<>(inappPurchases);
                                // A failed or null subscription result is only logged; the in-app
                                // purchases are still delivered.
                                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && null != subsPurchases) {
                                    purchases.addAll(subsPurchases);
                                } else {
                                    UniSdkUtils.d(TAG, "queryPurchasesAsync subs code:" + subsResult.getResponseCode());
                                }
                                // The in-app result is reported as the overall result, so an OK
                                // code does not show that subscriptions were included.
                                mBillingUpdatesListener.onQueryPurchasesAsyncFinished(inappResult, purchases);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * payload is only logged; consuming needs just the token.
     */
    public void consumeAsync(final String purchaseToken, final String payload) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                UniSdkUtils.d(TAG, "consumeAsync, payload:" + payload);
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        // The token from the client callback tells the listener which purchase
                        // finished.
                        mBillingUpdatesListener.onConsumeFinished(token, billingResult);
                    }
                });
            }
        });
    }

    public void acknowledgePurchase(final String purchaseToken, final String payload) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                UniSdkUtils.d(TAG, "acknowledgePurchase, payload:" + payload);
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The acknowledge callback carries no token, so the one captured from the
                        // request is passed on.
                        mBillingUpdatesListener.onAcknowledgePurchaseFinished(purchaseToken, billingResult);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        UniSdkUtils.d(TAG, "onPurchasesUpdated code:" + billingResult.getResponseCode());
        // Passed through without filtering, so the listener must handle every response code and
        // the list as given.
        mBillingUpdatesListener.onPurchasesUpdated(billingResult, purchases);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void destroy() {
        UniSdkUtils.d(TAG, "Destroying the manager.");
        // Only a ready client is ended, but the flag is cleared either way, so a later request
        // would try to reconnect.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mIsServiceConnected = false;
    }
}
