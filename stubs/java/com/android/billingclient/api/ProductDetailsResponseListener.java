// Stand-in for Google Play Billing (com.android.billingclient:billing): com.android.billingclient.api.ProductDetailsResponseListener
// with only what the app's BillingManager calls (see BillingClient.java, the stand-in's main class).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
