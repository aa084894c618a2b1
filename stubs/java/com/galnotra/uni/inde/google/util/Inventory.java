/*
 * Stand-in for the store's billing service (not part of this SDK): the answer of an inventory
 * query, the products asked for and the purchases owned.
 */
package com.galnotra.uni.inde.google.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
