// Stands in for Google Play Billing's com.android.billingclient.api.BillingClient (the Billing 5 SkuDetails API): it
// talks to the PlayStore stand-in instead of the Play Store app and, as Play does, answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only six codes here; the real class also defines others, such as BILLING_UNAVAILABLE (3) and
     * DEVELOPER_ERROR (5).
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, and build() below does not require it, unlike the library,
         * whose build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready at once, and setup always reports OK, unlike the real client, which first binds to
        // the Play Store service and can report failures such as BILLING_UNAVAILABLE.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""),
                        PlayStore.query(params.getSkuType(), params.getSkusList()));
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            final BillingResult result = disconnected();
            post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result, null);
                }
            });
            return result;
        }
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object[] outcome = PlayStore.purchaseScreen(context.getPackageName(), params);
                    Purchase purchase = (Purchase) outcome[1];
                    purchasesUpdatedListener.onPurchasesUpdated(result((Integer) outcome[0], ""),
                            purchase == null ? null : Collections.singletonList(purchase));
                } catch (Exception e) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.toString()), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                BillingResult result = !ready ? disconnected() : PlayStore.consume(params.getPurchaseToken())
                        ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    result = !ready ? disconnected() : PlayStore.acknowledge(params.getPurchaseToken())
                            ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
                } catch (Exception e) {
                    result = result(BillingResponseCode.ERROR, e.toString());
                }
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onQueryPurchasesResponse(disconnected(), Collections.<Purchase>emptyList());
                    return;
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), PlayStore.owned(skuType));
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private static BillingResult result(int code, String msg) {
        return new BillingResult(code, msg);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }
}
