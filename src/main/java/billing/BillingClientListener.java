package billing;

import com.android.billingclient.api.d_2;

/**
 * Setup completion carries a result; disconnection carries no argument.
 */
public interface BillingClientListener {
    public void onBillingSetupFinished(d_2 billingResult);

    public void onBillingServiceDisconnected();
}
