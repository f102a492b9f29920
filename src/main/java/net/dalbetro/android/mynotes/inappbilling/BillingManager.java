/*
 * Drives the Google Play Billing client for a single one-time "premium" product. It connects the
 * client, queries owned purchases, verifies each purchase's signature, acknowledges it, mirrors
 * the result into stored settings and premium broadcasts, and fetches price details so a purchase
 * flow can be launched. Every Play Billing callback arrives on a client thread and is posted to
 * the main thread before a handle* method touches fields. A request made before the client is
 * ready sets checkPending or productDetailsPending and starts a connection, and handleSetupResult
 * replays it after a successful setup. UI-facing progress lives in one BillingState object, pushed
 * through the LiveData only when a BillingState update reports a change.
 */
package net.dalbetro.android.mynotes.inappbilling;

import status.SetupState;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.ThreadUtils2;
import app.util.ToastUtils;

import notes.db.NotesRepository;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mynotes.R;

public class BillingManager implements BillingClientStateListener, SkuDetailsResponseListener,
        ProductDetailsResponseListener, PurchasesUpdatedListener, ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {
    private final Context context;
    private final NotesRepository settings;
    private BillingClient billingClient;
    private ProductDetails productDetails;
    private SkuDetails premiumSkuDetails;
    private MutableLiveData premiumLiveData;
    /**
     * Static, so the latest verified premium purchase is shared by every BillingManager instance.
     * handlePremiumCheckResult and handlePurchasesUpdated replace it, and the acknowledge, consume
     * and preference steps read it.
     */
    private static PremiumPurchase premiumPurchase;
    /**
     * Set when a purchase check (checkPending) or a details fetch (productDetailsPending) is asked
     * for while the client is not ready. handleSetupResult clears each flag and runs the deferred
     * work after a successful setup.
     */
    private boolean checkPending;
    private boolean productDetailsPending;
    /**
     * Chooses between the ProductDetails API and the SkuDetails API for queries and for the
     * billing flow. It stays false until prepareToPurchasePremium asks the client, so queries made
     * before that use SkuDetails.
     */
    private boolean productDetailsSupported = false;
    private final BillingState state = new BillingState();
    
    /**
     * Counts live managers: the constructor increments it and release decrements it. isObserved
     * uses it so that a lone manager still handles purchase updates when nobody holds its
     * LiveData.
     */
    private static int instanceCount;

    BillingManager(Application application) {
        context = application;
        settings = AppManager.getInstance().getSettings();
        ++instanceCount;
    }

    /**
     * Runs on the main thread after startConnection finishes; response code 0 is OK. Clearing
     * connecting first lets connectBillingClient try again later. A deferred purchase check runs
     * before a deferred details fetch, and each resets its flag so a later setup does not repeat
     * it.
     */
    private void handleSetupResult(BillingResult billingResult) {
        state.setConnecting(false);

        if (billingResult.getResponseCode() == 0) {
            if (state.updateBillingSetupState(SetupState.Success)) {
                notifyStateObserver();
            }

            if (checkPending) {
                checkPending = false;
                checkPremium(null);
            }

            if (productDetailsPending) {
                productDetailsPending = false;
                prepareToPurchasePremium();
            }
        } else {
            if (state.updateBillingSetupState(SetupState.Failure)) {
                notifyStateObserver();
            }
        }
    }

    private interface PremiumCallback {
        void onComplete();
    }

    /**
     * Queries owned in-app purchases; when billingClient is null nothing happens and the callback
     * never fires. The response is moved to the main thread, where handlePremiumCheckResult
     * updates premiumPurchase and the BillingState flags before the callback runs, so a callback
     * can rely on them.
     */
    private void checkPremium(final PremiumCallback callback) {
        if (billingClient != null) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build();

            billingClient.queryPurchasesAsync(params,
                    new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(final BillingResult billingResult,
                              final List purchaseList) {
                    ThreadUtils2.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handlePremiumCheckResult(billingResult, purchaseList);
                            
                            if (callback !=  null) {
                                callback.onComplete();
                            }
                            
                            Logger2.logWithSender(BillingManager.this, "doCheckPremium > premiumPurchase: " + premiumPurchase);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the raw response code as a toast. On OK, purchases are queried again so the stored
     * premium state follows the consumed purchase.
     */
    private void handleConsumeResponse(BillingResult billingResult, String purchaseToken) {
        ToastUtils.showShortToast(context, "onConsumeResponse: " + billingResult.getResponseCode());

        if (billingResult.getResponseCode() == 0) {
            checkPremium(null);
        }
    }

    /**
     * Picks the details API from the client's isFeatureSupported answer, then checks ownership
     * first. Details are queried only when that check leaves neither an owned nor a pending flag
     * set. With a null client the check is a no-op and no query follows.
     */
    private void prepareToPurchasePremium() {
        if (billingClient != null) {
            productDetailsSupported = billingClient
                    .isFeatureSupported("fff").getResponseCode() == 0;

            Logger2.logWithSender(this, "doPrepareToPurchasePremium > isProductDetailsSupported: "
                    + productDetailsSupported);
        }

        checkPremium(new PremiumCallback() {
            @Override
            public void onComplete() {
                if (!state.isPremiumAlreadyOwned() && !state.isPremiumInPendingState()) {
                    queryPremiumDetails();
                }
            }
        });
    }

    /**
     * Clears queryInProgress first, even on failure, so later queries are not blocked. Only the
     * "premium" product that has a one-time offer is kept. markFirstQueryFinished is true only
     * once, so the first result is announced even when it failed or carried no price; after that
     * only a changed formatted price notifies.
     */
    private void handleProductDetailsResult(BillingResult billingResult, List productDetailsList) {
        state.setQueryInProgress(false);

        boolean priceChanged = false;
        if (billingResult.getResponseCode() == 0 && productDetailsList != null) {
            for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                if (productDetails.getProductId().equals(getPremiumSku())) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        this.productDetails = productDetails;
                        if (state.updatePremiumPrice(offerDetails.getFormattedPrice())) {
                            priceChanged = true;
                        }
                    }
                }
            }
        }

        if (state.markFirstQueryFinished() || priceChanged) {
            notifyStateObserver();
        }
    }

    /**
     * Handles the outcome of a launched purchase flow. The flow-launched flag is cleared whatever
     * the result, and that change alone is enough to notify. State 1 (purchased) acknowledges and
     * grants premium, while state 2 (pending) only marks it pending. Response 7 (item already
     * owned) falls back to a full purchase check instead of using the list.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List purchaseList) {
        boolean notificationRequired = state.setPremiumPurchaseFlowLaunched(false);

        if (billingResult.getResponseCode() == 0) {
            PremiumPurchase purchase = findAndVerifyPremium(purchaseList);

            if (purchase != null) {
                premiumPurchase = purchase;
                switch (purchase.getPurchaseState()) {
                    case 1:
                        acknowledgePremiumPurchase();
                        grantPremium();
                        if (state.markPremiumJustPurchased()) {
                            notificationRequired = true;
                        }
                        break;
                    case 2:
                        if (state.markPremiumInPendingState()) {
                            notificationRequired = true;
                        }
                        break;
                }

                updatePremiumPreferences();
            }
        } else if (billingResult.getResponseCode() == 7) {
            checkPremium(null);
        }

        if (notificationRequired) {
            notifyStateObserver();
        }
    }

    /**
     * queryInProgress blocks a second request while one is outstanding, and the matching handler
     * clears it. The answer comes back to this object's onProductDetailsResponse or
     * onSkuDetailsResponse, chosen by productDetailsSupported.
     */
    private void queryPremiumDetails() {
        if (!state.isQueryInProgress() && billingClient != null) {
            state.setQueryInProgress(true);
            
            if (productDetailsSupported) {
                QueryProductDetailsParams.Product sku = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(getPremiumSku())
                        .setProductType("inapp")
                        .build();

                List skuList = new ArrayList<>();
                skuList.add(sku);

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();

                billingClient.queryProductDetailsAsync(params, this);
            } else {
                List skuList = new ArrayList<>();
                skuList.add(getPremiumSku());

                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setType("inapp")
                        .setSkusList(skuList)
                        .build();

                billingClient.querySkuDetailsAsync(params, this);
            }
        }
    }

    /**
     * On OK, replaces the shared premiumPurchase with the verified premium purchase from the list,
     * or with null. Premium is granted only for state 1; a pending or missing purchase clears it.
     * A failed query changes nothing. The owned and pending flags in BillingState are only set
     * here and never cleared, so losing a purchase leaves them as they were.
     */
    private void handlePremiumCheckResult(BillingResult billingResult, List purchaseList) {
        if (billingResult.getResponseCode() == 0) {
            premiumPurchase = findAndVerifyPremium(purchaseList);

            if (premiumPurchase != null) {
                if (premiumPurchase.getPurchaseState() == 1) {
                    acknowledgePremiumPurchase();
                    grantPremium();
                } else {
                    clearPremium();
                }
            } else {
                clearPremium();
            }

            updatePremiumPreferences();

            if (premiumPurchase != null) {
                switch (premiumPurchase.getPurchaseState()) {
                    case 1:
                        if (state.markPremiumAlreadyOwned()) {
                            notifyStateObserver();
                        }
                        break;
                    case 2:
                        if (state.markPremiumInPendingState()) {
                            notifyStateObserver();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Same steps as handleProductDetailsResult for the SkuDetails API: clear the in-progress flag,
     * keep the matching details, and notify on the first result or on a price change.
     */
    private void handleSkuDetailsResult(BillingResult billingResult, List skuDetailsList) {
        state.setQueryInProgress(false);

        boolean priceChanged = false;
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {
                if (skuDetails.getSku().equals(getPremiumSku())) {
                    premiumSkuDetails = skuDetails;
                    if (state.updatePremiumPrice(premiumSkuDetails.getPrice())) {
                        priceChanged = true;
                    }
                }
            }
        }

        if (state.markFirstQueryFinished() || priceChanged) {
            notifyStateObserver();
        }
    }

    /**
     * Keeps only purchases that include the "premium" product and pass signature verification. The
     * first such purchase is taken whatever its state, and any later one in state 1 or 2 replaces
     * it. For example, [unspecified, purchased] yields the purchased one, while [pending,
     * unspecified] keeps the pending one. A null list gives null.
     */
    private PremiumPurchase findAndVerifyPremium(List purchaseList) {
        Logger2.logWithSender(this, "findAndVerifyPremium > purchaseList: " + purchaseList);
        PremiumPurchase premiumPurchase = null;

        if (purchaseList != null) {
            for (Purchase purchase : (List<Purchase>) purchaseList) {
                if (purchase.getProducts().contains(getPremiumSku())) {
                    if (isPurchaseVerified(purchase)) {
                        if (premiumPurchase == null || purchase.getPurchaseState() == 1
                                || purchase.getPurchaseState() == 2) {
                            premiumPurchase = new PremiumPurchase(purchase);
                        }
                    }
                }
            }
        }

        return premiumPurchase;
    }

    /**
     * Supplies the Base64 public key text that PurchaseVerifier decodes, produced by
     * StringUtils.reverse2 from the constant.
     */
    private String getLicenseKey() {
        return StringUtils.reverse2("BAQADIwiSvFVQIxa6dWAxbj1BB/ICj9LaoIln5stIFro/GcQBr4TiuWkVDLzDCMRVo7+Fb77pubHQ1nPWamDyGMDpiF7C/MlrMqWSJP/YgfZLT7rbj/mn+sSQuUH6zxRQKq931AFgKAMsfkC0E2QfSIdtT9tB2JNWvXBWVxq3ZWacBc2lwYtM6Umpo+MVfw7FOtRK9MENRWqMgMGF3piAT1aehCsWG3ScPW4HotTfo+ZCJmUxJFUPPnT0p+NVq5ZhNpfd7abd05d5lH+SiUOvOnsQ7nU1g8JnFgO9CzKBwRowiS3cwI6NivCd7AgsB2yNqDIwD7h2mkobp0E1wJctaLrlpaqAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM");
    }

    private String getPremiumSku() {
        return "premium";
    }

    /**
     * Returns null when the details for the active API have not been loaded yet, and
     * launchBillingFlow then does nothing. The ProductDetails path wraps the details in a
     * one-element params list.
     */
    private BillingFlowParams createBillingFlowParams() {
        BillingFlowParams.ProductDetailsParams productDetailsParams;

        if (productDetailsSupported) {
            if (productDetails != null) {
                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
            } else {
                return null;
            }

            ArrayList productDetailsParamsList = new ArrayList();
            productDetailsParamsList.add(productDetailsParams);

            return BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        } else {
            if (premiumSkuDetails != null) {
                return BillingFlowParams.newBuilder()
                        .setSkuDetails(premiumSkuDetails)
                        .build();
            }
        }

        return null;
    }

    private boolean isClientReady() {
        return billingClient != null && billingClient.isReady();
    }
    
    /**
     * Only an instance whose LiveData was requested, or the only live instance, counts as
     * observed. With two or more managers alive, one that never handed out its LiveData ignores
     * onPurchasesUpdated.
     */
    private boolean isObserved() {
        return premiumLiveData != null || instanceCount == 1;
    }

    /**
     * Writes only when the stored value differs. The "purchased, not acknowledged" flag is
     * isFirstRun/setAutoSync, the pending flag isSyncPending/setHideEmpty (premium itself is
     * isSyncing/setShowArchive).
     */
    private void updatePremiumSetting(boolean premiumSettingValue) {
        if (settings.isFirstRun() != premiumSettingValue) {
            settings.setAutoSync(premiumSettingValue);
        }
    }

    private void updatePremiumPendingSetting(boolean premiumPendingSettingValue) {
        if (settings.isSyncPending() != premiumPendingSettingValue) {
            settings.setHideEmpty(premiumPendingSettingValue);
        }
    }

    /**
     * Derives the two stored flags from premiumPurchase. "Not acknowledged" means state 1 without
     * acknowledgement, and "pending" means state 2; a null purchase clears both.
     */
    private void updatePremiumPreferences() {
        boolean notAcknowledged = premiumPurchase != null
                && premiumPurchase.getPurchaseState() == 1 && !premiumPurchase.isAcknowledged();
        boolean premiumPending = premiumPurchase != null
                && premiumPurchase.getPurchaseState() == 2;

        updatePremiumSetting(notAcknowledged);
        updatePremiumPendingSetting(premiumPending);
    }

    /**
     * Skipped while a connection is under way. Any previous client is ended before a new one is
     * built with this object as its purchase listener. The connecting flag is cleared again in
     * handleSetupResult or handleDisconnected.
     */
    private void connectBillingClient() {
        if (!state.isConnecting()) {
            if (billingClient != null) {
                billingClient.endConnection();
            }

            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            state.setConnecting(true);
            billingClient.startConnection(this);
        }
    }

    /**
     * Writes and broadcasts only when the stored premium flag is actually on, so repeated checks
     * send no duplicate "off" broadcast.
     */
    private void clearPremium() {
        if (settings.isSyncing()) {
            settings.setShowArchive(false);
            BroadcastSender.sendPremiumTurnedOff(context);
        }
    }

    /**
     * Mirror of clearPremium: the flag is written and the broadcast sent only when premium was
     * off.
     */
    private void grantPremium() {
        if (!settings.isSyncing()) {
            settings.setShowArchive(true);
            BroadcastSender.sendPremiumTurnedOn(context);
        }
    }

    /**
     * A key that fails to decode raises IOException, which counts as unverified here. An empty
     * input or a bad signature also gives false.
     */
    private boolean isPurchaseVerified(Purchase purchase) {
        boolean isVerified = false;

        try {
            isVerified = PurchaseVerifier.verifyPurchase(getLicenseKey(), purchase.getOriginalJson(), purchase.getSignature());
        } catch (IOException e) {
        }

        return isVerified;
    }

    /**
     * Acknowledges only a purchased, not yet acknowledged premium purchase on a ready client. The
     * acknowledging flag, cleared in handleAcknowledgeResult, stops a second request while one is
     * in flight.
     */
    private void acknowledgePremiumPurchase() {
        if (premiumPurchase != null && premiumPurchase.getPurchaseState() == 1 && !premiumPurchase.isAcknowledged()
                && !state.isAcknowledging() && isClientReady()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(premiumPurchase.getPurchaseToken())
                            .build();

            state.setAcknowledging(true);
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    /**
     * Sets the same BillingState object every time; before getPremiumLiveData is called there is
     * no LiveData and the update is dropped. setValue must run on the main thread, which is why
     * every callback is posted there first.
     */
    private void notifyStateObserver() {
        if (premiumLiveData != null) {
            premiumLiveData.setValue(state);
        }
    }

    /**
     * On OK, marks the cached purchase as acknowledged and clears the stored "not acknowledged"
     * flag through updatePremiumSetting.
     */
    private void handleAcknowledgeResult(BillingResult billingResult) {
        state.setAcknowledging(false);

        if (billingResult.getResponseCode() == 0) {
            if (premiumPurchase != null) {
                premiumPurchase.acknowledge();
            }

            updatePremiumSetting(false);
        }
    }

    /**
     * A lost connection only records Disconnected and does not reconnect. A later refreshPurchases
     * or startPremiumPurchase sees isClientReady as false and builds a new client.
     */
    private void handleDisconnected() {
        state.setConnecting(false);
        if (state.updateBillingSetupState(SetupState.Disconnected)) {
            notifyStateObserver();
        }
    }

    BillingState getState() {
        return state;
    }

    /**
     * Created lazily. Until then notifyStateObserver has nowhere to post, and isObserved depends
     * on instanceCount alone.
     */
    LiveData getPremiumLiveData() {
        if (premiumLiveData == null) {
            premiumLiveData = new MutableLiveData();
        }

        return premiumLiveData;
    }

    /**
     * Needs loaded details and a client, otherwise nothing happens. On OK the flow-launched flag
     * is set. Code 7 (already owned) triggers a purchase check unless ownership is already known,
     * and any other code is shown to the user.
     */
    void launchBillingFlow(Activity activity) {
        BillingFlowParams flowParams = createBillingFlowParams();

        if (flowParams != null && billingClient != null) {
            BillingResult billingResult;
            billingResult = billingClient.launchBillingFlow(activity, flowParams);

            if (billingResult.getResponseCode() == 0) {
                if (state.setPremiumPurchaseFlowLaunched(true)) {
                    notifyStateObserver();
                }
            } else if (billingResult.getResponseCode() == 7) {
                if (!state.isPremiumAlreadyOwned()) {
                    checkPremium(null);
                }
            } else {
                ToastUtils.showShortToast(activity,
                        activity.getString(R.string.billing_result_error, billingResult.getResponseCode()));
            }

            Logger2.logWithSender(this, "launchBillingFlow: " + billingResult.getResponseCode());
        }
    }

    /**
     * With a ready client this goes straight to the ownership check and details query. Otherwise
     * the request is parked in productDetailsPending and replayed by handleSetupResult after
     * connecting.
     */
    void startPremiumPurchase() {
        if (isClientReady()) {
            prepareToPurchasePremium();
        } else {
            productDetailsPending = true;
            connectBillingClient();
        }
    }

    /**
     * Queries only when the details for the current API are still missing and the client is ready;
     * it never starts a connection itself.
     */
    void refreshPremiumDetails() {
        if (productDetailsSupported) {
            if (productDetails == null && isClientReady()) {
                queryPremiumDetails();
            }
        } else {
            if (premiumSkuDetails == null && isClientReady()) {
                queryPremiumDetails();
            }
        }
    }

    /**
     * This and the other listener callbacks below only log and post the work to the main thread.
     * There the handle* methods read and write fields that have no synchronization.
     */
    @Override
    public void onProductDetailsResponse(final BillingResult billingResult, final List productDetailsList) {
        Logger2.logWithSender(this, "onProductDetailsResponse: " + billingResult.getResponseCode() + ", productDetailsList: " + productDetailsList);

        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleProductDetailsResult(billingResult, productDetailsList);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List purchaseList) {
        // Evaluated on the callback thread before posting, so an unobserved manager drops the
        // update entirely.
        boolean isObserved = isObserved();

        Logger2.logWithSender(this, "onPurchasesUpdated: " + isObserved + ", " + billingResult.getResponseCode() + ", purchaseList: " + purchaseList);

        if (isObserved) {
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchasesUpdated(billingResult, purchaseList);
                }
            });
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
        Logger2.logWithSender(this,
                "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());

        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleAcknowledgeResult(billingResult);
            }
        });
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        Logger2.logWithSender(this, "onBillingSetupFinished: " + billingResult.getResponseCode());

        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleSetupResult(billingResult);
            }
        });
    }

    @Override
    public void onSkuDetailsResponse(final BillingResult billingResult, final List skuDetailsList) {
        Logger2.logWithSender(this, "onSkuDetailsResponse: " + billingResult.getResponseCode() + ", skuDetailsList: " + skuDetailsList);

        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleSkuDetailsResult(billingResult, skuDetailsList);
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        Logger2.logWithSender(this, "onBillingServiceDisconnected");
        
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleDisconnected();
            }
        });
    }

    @Override
    public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken) {
        Logger2.logWithSender(this, "onConsumeResponse: " + billingResult.getResponseCode());
        
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleConsumeResponse(billingResult, purchaseToken);
            }
        });
    }

    /**
     * Checks purchases now when the client is ready. Otherwise it sets checkPending and connects,
     * so handleSetupResult runs the check.
     */
    void refreshPurchases() {
        if (isClientReady()) {
            checkPremium(null);
        } else {
            checkPending = true;
            connectBillingClient();
        }
    }

    /**
     * Re-queries only when isFirstRun or isSyncPending is set, the getters that
     * updatePremiumSetting and updatePremiumPendingSetting compare for the unacknowledged and
     * pending flags.
     */
    void refreshIfNeeded() {
        if (settings.isFirstRun() || settings.isSyncPending()) {
            refreshPurchases();
        }
    }

    /**
     * Consumes the cached premium purchase's token, and the result arrives in onConsumeResponse.
     * With no cached purchase a toast is shown; with no client nothing happens.
     */
    void consumePurchase() {
        if (premiumPurchase != null) {
            if (billingClient != null) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(premiumPurchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams, this);
            }
        } else {
            ToastUtils.showShortToast(context, "No purchase.");
        }
    }
    
    /**
     * Pairs with the constructor's increment. Ending the connection leaves billingClient set, so a
     * later connect replaces it.
     */
    void release() {
        --instanceCount;
        
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
