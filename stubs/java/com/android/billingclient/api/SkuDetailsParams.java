// Stand-in for Google Play Billing (com.android.billingclient:billing): com.android.billingclient.api.SkuDetailsParams
// with only what the app's BillingManager calls (see BillingClient.java, the stand-in's main class).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a SKU type and a copied SKU list for a details query.
 */
public class SkuDetailsParams {
    private final String type;
    private final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    String getType() {
        return type;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> skusList = new ArrayList<>();

        private Builder() {
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
