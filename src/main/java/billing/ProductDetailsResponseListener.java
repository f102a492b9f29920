package billing;

import com.android.billingclient.api.d_2;

import java.util.List;

/**
 * The list is a raw List, so its element type is not declared.
 */
public interface ProductDetailsResponseListener {
    public void onProductDetailsResponse(d_2 billingResult, List list);
}
