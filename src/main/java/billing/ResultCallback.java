package billing;

import com.android.billingclient.api.d_2;

/**
 * Single-method callback that receives only the billingResult value.
 */
public interface ResultCallback {
    public void onResult(d_2 billingResult);
}
