/*
 * Immutable holder for a product type that can only be made through its Builder. build() throws
 * IllegalArgumentException when setProductType was never called or was given null. The private
 * constructor reads the type through the static productTypeOf accessor.
 */
package billing;

public final class ProductParams {
    private final String productType;

    private ProductParams(Builder builder) {
        this.productType = Builder.productTypeOf(builder);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {
        private String productType;

        private Builder() {
        }

        static String productTypeOf(Builder builder) {
            return builder.productType;
        }

        public ProductParams build() {
            // A null type is rejected here, but an empty string is accepted.
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
