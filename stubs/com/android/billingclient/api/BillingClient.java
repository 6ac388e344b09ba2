/*
 * Part of a stand-in for the Google Play Billing client 3.x, written for this project because
 * that version is not served here and billing is a Play service that is not rebuilt here.
 * It answers unpaid: nothing is ever bought through it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Billing client that is always unpaid. startConnection, querySkuDetailsAsync,
 * launchBillingFlow (its listener report) and acknowledgePurchase answer through the main
 * thread's Looper, as the real client does; queryPurchases and launchBillingFlow's return value
 * are synchronous. Answers still queued when endConnection is called are dropped.
 */
public class BillingClient {

    /**
     * Lacks SERVICE_TIMEOUT, FEATURE_NOT_SUPPORTED and ITEM_NOT_OWNED, which the library's
     * BillingResponseCode defines.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    static final String NO_BILLING_MESSAGE = "This build has no billing service; nothing can be bought.";
    static final String PRICE = "$1.99";

    private static final Set<String> ownedSkusForTesting = new LinkedHashSet<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    // Counts connections, so an answer queued before endConnection is not delivered after it.
    private int connection;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only; nothing in the app calls it. After this call queryPurchases("inapp")
     * reports one PURCHASED, acknowledged purchase for each SKU given; a call with no SKUs clears
     * them. This is the only way this stand-in ever reports an owned purchase.
     */
    public static void setOwnedSkusForTesting(String... skus) {
        synchronized (ownedSkusForTesting) {
            ownedSkusForTesting.clear();
            if (skus != null) {
                for (String sku : skus) {
                    ownedSkusForTesting.add(sku);
                }
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, and isReady turns true at
     * once. The library instead binds to the Play service and can fail or drop the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        connection++;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
        connection++;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(disconnected(), null);
                }
            });
            return;
        }
        // Builds one entry per requested SKU, all at the fixed PRICE, whereas the library returns
        // only SKUs that Play knows, at their listed prices.
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, params.getSkuType(), PRICE));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        // Reports only SKUs from setOwnedSkusForTesting, and only for "inapp", so subscriptions
        // come back empty; the library reports what the user owns.
        List<Purchase> purchases = new ArrayList<>();
        if ("inapp".equals(skuType)) {
            synchronized (ownedSkusForTesting) {
                for (String sku : ownedSkusForTesting) {
                    purchases.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED, true,
                            "test-token-" + sku));
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * Never completes a purchase: returns a non-OK result (BILLING_UNAVAILABLE, or
     * SERVICE_DISCONNECTED when not connected) and reports that same result with a null list
     * to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = ready
                ? new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, NO_BILLING_MESSAGE)
                : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        // Ignores params and answers OK whenever connected, whereas the library records the
        // acknowledgement with Play.
        final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private void post(final Runnable answer) {
        final int queuedFor = connection;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (queuedFor == connection) {
                    answer.run();
                }
            }
        });
    }
}
