// Stand-in for the Play Billing library: the product a billing flow is started for.
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static final class Builder {
        private Builder() {
        }

        /** Only one product is sold, so the product is not kept. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
