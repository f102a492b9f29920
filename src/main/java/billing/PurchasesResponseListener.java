/*
 * Receives a BillingResult and an untyped list answering a purchases query.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesResponseListener {
    public void onQueryPurchasesResponse(BillingResult billingResult, List list);
}
