/*
 * Receives the BillingResult of a consume request together with a token string.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    public void onConsumeResponse(BillingResult billingResult, String token);
}
