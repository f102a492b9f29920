/*
 * Immutable pairing of a BillingResult with a purchases list. Both are stored as given without
 * null checks, and the list is returned by reference.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class ResultWithList {
    private final List purchases;
    private final BillingResult billingResult;

    public ResultWithList(BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final BillingResult getBillingResult() {
        return this.billingResult;
    }

    public final List getPurchases() {
        return this.purchases;
    }
}
