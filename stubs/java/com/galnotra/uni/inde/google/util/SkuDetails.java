/*
 * Stand-in for the store's billing service (not part of this SDK): one product of the store's
 * catalogue, as the store describes it.
 */
package com.galnotra.uni.inde.google.util;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    /**
     * @param type "inapp" or "subs"
     */
    public SkuDetails(String sku, String type, String title, String description, String price) {
        mSku = sku;
        mType = type;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
