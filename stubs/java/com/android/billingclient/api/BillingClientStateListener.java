// Stand-in for Google Play Billing (com.android.billingclient:billing): com.android.billingclient.api.BillingClientStateListener
// with only what the app's BillingManager calls (see BillingClient.java, the stand-in's main class).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
