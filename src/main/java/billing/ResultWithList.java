package billing;

import com.android.billingclient.api.d_2;

import java.util.List;

/**
 * Holds the billingResult and purchases exactly as passed in; neither is checked for null.
 */
public final class ResultWithList {
    private final List purchases;
    private final d_2 billingResult;

    public ResultWithList(d_2 billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final d_2 getBillingResult() {
        return this.billingResult;
    }

    public final List getPurchases() {
        return this.purchases;
    }
}
