/*
 * Holds the billing progress that BillingManager publishes through LiveData: setup state, premium
 * price, ownership and purchase flags, and guards for work in flight. Methods that return a
 * boolean report whether the stored value actually changed, so the caller notifies observers only
 * then. The mark* flags are one-way, since nothing here sets them back to false.
 */
package net.dalbetro.android.mynotes.inappbilling;

import status.SetupState;

import app.util.ObjectUtils;

import android.text.TextUtils;

public class BillingState {
    private SetupState billingSetupState;
    private String premiumPrice;
    private boolean firstQueryFinished;
    private boolean premiumAlreadyOwned;
    private boolean premiumInPendingState;
    private boolean premiumJustPurchased;
    private boolean premiumPurchaseFlowLaunched;
    /**
     * Guards for connecting, querying and acknowledging that BillingManager sets and clears around
     * async calls; toString leaves them out.
     */
    private boolean connecting;
    private boolean queryInProgress;
    private boolean acknowledging;

    public BillingState() {
        billingSetupState = SetupState.Unknown;
        premiumPrice = null;
        firstQueryFinished = false;
        premiumAlreadyOwned = false;
        premiumInPendingState = false;
        premiumJustPurchased = false;
        premiumPurchaseFlowLaunched = false;
        connecting = false;
        queryInProgress = false;
        acknowledging = false;
    }

    SetupState getBillingSetupState() {
        return billingSetupState;
    }

    String getPremiumPrice() {
        return premiumPrice;
    }

    /**
     * An empty price counts as missing, the same as null.
     */
    boolean hasPremiumPrice() {
        return !TextUtils.isEmpty(premiumPrice);
    }

    boolean isPremiumAlreadyOwned() {
        return premiumAlreadyOwned;
    }

    boolean isPremiumInPendingState() {
        return premiumInPendingState;
    }

    boolean isConnecting() {
        return connecting;
    }

    boolean isFirstQueryFinished() {
        return firstQueryFinished;
    }

    boolean isPremiumJustPurchased() {
        return premiumJustPurchased;
    }

    boolean isPremiumPurchaseFlowLaunched() {
        return premiumPurchaseFlowLaunched;
    }

    boolean isAcknowledging() {
        return acknowledging;
    }

    boolean isQueryInProgress() {
        return queryInProgress;
    }

    void setAcknowledging(boolean acknowledging) {
        this.acknowledging = acknowledging;
    }

    boolean updateBillingSetupState(SetupState newBillingSetupState) {
        boolean changed = billingSetupState != newBillingSetupState;
        if (changed) {
            billingSetupState = newBillingSetupState;
        }
        return changed;
    }

    void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Returns true only on the first call and false afterwards, which gives one notification for
     * the first details result.
     */
    boolean markFirstQueryFinished() {
        boolean changed = !firstQueryFinished;
        firstQueryFinished = true;
        return changed;
    }

    boolean markPremiumAlreadyOwned() {
        boolean changed = !premiumAlreadyOwned;
        premiumAlreadyOwned = true;
        return changed;
    }

    boolean markPremiumInPendingState() {
        boolean changed = !premiumInPendingState;
        premiumInPendingState = true;
        return changed;
    }

    boolean markPremiumJustPurchased() {
        boolean changed = !premiumJustPurchased;
        premiumJustPurchased = true;
        return changed;
    }

    /**
     * Null-safe comparison; the price is stored and true returned only when it differs from the
     * current one.
     */
    boolean updatePremiumPrice(String newPremiumPrice) {
        boolean changed = !ObjectUtils.equalsNullSafe(premiumPrice, newPremiumPrice);
        if (changed) {
            premiumPrice = newPremiumPrice;
        }
        return changed;
    }

    /**
     * Returns whether the value flipped. BillingManager clears it after each purchase result and
     * notifies only if it had been set.
     */
    boolean setPremiumPurchaseFlowLaunched(boolean premiumPurchaseFlowLaunched) {
        boolean changed = this.premiumPurchaseFlowLaunched != premiumPurchaseFlowLaunched;
        if (changed) {
            this.premiumPurchaseFlowLaunched = premiumPurchaseFlowLaunched;
        }
        return changed;
    }

    void setQueryInProgress(boolean queryInProgress) {
        this.queryInProgress = queryInProgress;
    }

    @Override
    public String toString() {
        return "[billingSetupState: " + billingSetupState
                + ", firstQueryPremiumDetailsFinished: " + firstQueryFinished
                + ", premiumPrice: " + premiumPrice
                + ", premiumAlreadyOwned: " + premiumAlreadyOwned
                + ", premiumInPendingState: " + premiumInPendingState
                + ", premiumPurchaseFlowLaunched: " + premiumPurchaseFlowLaunched
                + ", premiumJustPurchased: " + premiumJustPurchased
                + "]";
    }
}
