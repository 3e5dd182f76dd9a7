// Stand-in for the app store's record of one purchase.
package com.pelrovik.repeatclick.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
