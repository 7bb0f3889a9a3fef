// Stand-in for the Play Billing library: a product found by a product query.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    /** The product id this entry was made for. */
    public String getSku() {
        return sku;
    }
}
