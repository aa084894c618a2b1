/*
 * Stand-in for the store's billing service (not part of this SDK): a product the store granted,
 * owned until it is consumed.
 */
package com.galnotra.uni.inde.google.util;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
