/*
 * Callbacks for billing setup completion, carrying its BillingResult, and for service
 * disconnection.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingClientListener {
    public void onBillingSetupFinished(BillingResult billingResult);

    public void onBillingServiceDisconnected();
}
