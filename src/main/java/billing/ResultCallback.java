/*
 * Single-method callback that receives a BillingResult reporting an operation's outcome.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ResultCallback {
    public void onResult(BillingResult billingResult);
}
