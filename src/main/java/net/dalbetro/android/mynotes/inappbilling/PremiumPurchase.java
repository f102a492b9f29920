/*
 * Keeps a snapshot of a Play Billing purchase's token, state and acknowledgement. Only
 * acknowledged can change later, through acknowledge, which BillingManager calls after a
 * successful acknowledge response so the cached copy matches without re-querying.
 */
package net.dalbetro.android.mynotes.inappbilling;

import com.android.billingclient.api.Purchase;

public class PremiumPurchase {
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;

    PremiumPurchase(Purchase purchase) {
        purchaseToken = purchase.getPurchaseToken();
        purchaseState = purchase.getPurchaseState();
        acknowledged = purchase.isAcknowledged();
    }

    /**
     * States 1 and 2 are named, and any other value prints as unspecified in toString.
     */
    private String getStateName() {
        switch (purchaseState) {
            case 1:
                return "PURCHASED";
            case 2:
                return "PENDING";
            default:
                return "UNSPECIFIED_STATE";
        }
    }

    int getPurchaseState() {
        return purchaseState;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        return "[purchaseState: " + getStateName() + ", acknowledged: " + acknowledged
                + ", purchaseToken: " + purchaseToken + "]";
    }
}
