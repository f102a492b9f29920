/*
 * Gives the UI one BillingManager per ViewModel and releases it in onCleared. queryPurchases and
 * startPurchase each run at most once per ViewModel, so calling them again does not restart the
 * work. The other calls pass straight through to the manager.
 */
package net.dalbetro.android.mynotes.inappbilling;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

public class BillingViewModel extends AndroidViewModel {
    private final BillingManager billingManager;
    private boolean refreshStarted = false;
    private boolean purchaseStarted = false;

    public BillingViewModel(Application application) {
        super(application);

        billingManager = new BillingManager(application);
    }

    @Override
    protected void onCleared() {
        // Releases the manager before the superclass call, so its instance count drops and its
        // connection ends when the ViewModel goes away.
        billingManager.release();
        super.onCleared();
    }

    public void refreshIfNeeded() {
        billingManager.refreshIfNeeded();
    }

    public void queryPurchases() {
        if (!refreshStarted) {
            refreshStarted = true;
            billingManager.refreshPurchases();
        }
    }

    public void consumePurchase() {
        billingManager.consumePurchase();
    }

    public BillingState getState() {
        return billingManager.getState();
    }

    public LiveData getPremiumLiveData() {
        return billingManager.getPremiumLiveData();
    }

    public void launchBillingFlow(Activity activity) {
        billingManager.launchBillingFlow(activity);
    }

    public void startPurchase() {
        if (!purchaseStarted) {
            purchaseStarted = true;

            billingManager.startPremiumPurchase();
        }
    }

    public void queryPremiumDetails() {
        billingManager.refreshPremiumDetails();
    }
}
