/*
 * Holds a purchase token that can only be set through its Builder. build() throws
 * IllegalArgumentException for a missing or null token, then creates the instance and stores the
 * token through the static setToken, because the class offers no instance setter.
 */
package billing;

public final class PurchaseTokenParams {
    private String token;

    private PurchaseTokenParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static void setToken(PurchaseTokenParams purchaseTokenParams, String token) {
        purchaseTokenParams.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public static final class Builder {
        private String token;

        private Builder() {
        }

        public PurchaseTokenParams build() {
            String token = this.token;
            // Only null is rejected; an empty token still builds.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            PurchaseTokenParams purchaseTokenParams = new PurchaseTokenParams();
            PurchaseTokenParams.setToken(purchaseTokenParams, token);
            return purchaseTokenParams;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }
}
