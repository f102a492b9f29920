// Stand-in for Google Play Billing (com.android.billingclient:billing): com.android.billingclient.api.BillingClient
// with only the members the app's BillingManager calls, written from those calls. No store is reached. It
// answers as the store does for a user who has not paid: setup succeeds, nothing is owned, the one-time
// product "premium" has a price, and a purchase flow ends with the user backing out (USER_CANCELED, no
// purchase). Results arrive on the main looper, as the real client delivers them.
// Only a test's own call changes that (static hooks at the bottom): queueTestPurchase / addTestOwnedPurchase
// make it report a purchase (the app still checks its signature with PurchaseVerifier), and
// setTestBillingUnavailable makes the store answer BILLING_UNAVAILABLE. resetTestState restores the defaults.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    // Response codes as the app reads them (0 = OK, 7 = already owned ...).
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    // The store's catalogue: one one-time ("inapp") product.
    private static final String CATALOGUE_PRODUCT_ID = "premium";
    private static final String CATALOGUE_PRODUCT_TYPE = "inapp";
    private static final String CATALOGUE_PRICE = "$1.99";

    private static boolean billingUnavailable = false;
    private static final List<Purchase> queuedPurchases = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(requestCode());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final int code = requestCode();
        final List<Purchase> purchases = new ArrayList<>();
        if (code == OK && CATALOGUE_PRODUCT_TYPE.equals(params.getProductType())) {
            purchases.addAll(ownedPurchases);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final int code = requestCode();
        final List<ProductDetails> details = new ArrayList<>();
        if (code == OK) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                if (isInCatalogue(product.getProductId(), product.getProductType())) {
                    details.add(new ProductDetails(product.getProductId(), CATALOGUE_PRICE));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = requestCode();
        final List<SkuDetails> details = new ArrayList<>();
        if (code == OK) {
            for (String sku : params.getSkusList()) {
                if (isInCatalogue(sku, params.getType())) {
                    details.add(new SkuDetails(sku, CATALOGUE_PRICE));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    /**
     * The flow "opens" and ends at once: with a purchase a test queued, the listener gets it (and it
     * is owned from then on); otherwise the user backs out and the listener gets USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = requestCode();
        if (code == OK) {
            final Purchase purchase = queuedPurchases.isEmpty() ? null : queuedPurchases.remove(0);
            if (purchase != null) {
                ownedPurchases.add(purchase);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (purchase != null) {
                        List<Purchase> purchases = new ArrayList<>();
                        purchases.add(purchase);
                        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(OK), purchases);
                    } else {
                        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
                    }
                }
            });
        }
        return new BillingResult(code);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = requestCode();
        if (code == OK) {
            Purchase purchase = findOwned(params.getPurchaseToken());
            if (purchase != null) {
                purchase.markAcknowledged();
            } else {
                code = ITEM_NOT_OWNED;
            }
        }
        final int resultCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(resultCode));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = requestCode();
        if (code == OK) {
            Purchase purchase = findOwned(params.getPurchaseToken());
            if (purchase != null) {
                ownedPurchases.remove(purchase);
            } else {
                code = ITEM_NOT_OWNED;
            }
        }
        final int resultCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(resultCode), params.getPurchaseToken());
            }
        });
    }

    private int requestCode() {
        if (!ready) {
            return SERVICE_DISCONNECTED;
        }
        return billingUnavailable ? BILLING_UNAVAILABLE : OK;
    }

    private static boolean isInCatalogue(String productId, String productType) {
        return CATALOGUE_PRODUCT_ID.equals(productId) && CATALOGUE_PRODUCT_TYPE.equals(productType);
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    // ---- Test hooks: only tests call these. ----

    /**
     * The next purchase flow reports this purchase instead of the user backing out.
     */
    public static void queueTestPurchase(Purchase purchase) {
        queuedPurchases.add(purchase);
    }

    /**
     * The store lists this purchase as owned from now on.
     */
    public static void addTestOwnedPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /**
     * The store still connects but answers BILLING_UNAVAILABLE to feature, purchase, product and flow
     * requests, so no price arrives.
     */
    public static void setTestBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    public static void resetTestState() {
        billingUnavailable = false;
        queuedPurchases.clear();
        ownedPurchases.clear();
    }
}
