package billing;

import com.android.billingclient.api.d_2;

/**
 * Receives the billingResult paired with a token string.
 */
public interface ConsumeResponseListener {
    public void onConsumeResponse(d_2 billingResult, String token);
}
