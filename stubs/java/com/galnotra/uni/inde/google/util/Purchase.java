/*
 * Stand-in for the store's billing service (not part of this SDK): a product the store granted,
 * owned until it is consumed.
 */
package com.galnotra.uni.inde.google.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String sku, String orderId, String token) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }
}
