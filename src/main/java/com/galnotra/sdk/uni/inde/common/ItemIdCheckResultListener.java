/*
 * Callback carrying a success flag, an array of item IDs and a matched item ID.
 */
package com.galnotra.sdk.uni.inde.common;

public interface ItemIdCheckResultListener {
    void itemIdCheckCallBack(boolean success, String[] itemIds, String matchedItemId);
}
