/*
 * Stand-in for the store's billing service (not part of this SDK). It keeps a small store of its
 * own: a product catalogue that its caller fills with addProduct, and the purchases it granted,
 * owned until consumed. Setup answers available unless setBillingAvailable(false) was called. A
 * purchase opens the purchase screen with startActivityForResult and is settled in
 * handleActivityResult: unpaid (response 1) unless setNextPurchasePaid(true) was called first.
 * Results of asynchronous calls arrive on the main looper; until then another asynchronous call
 * throws IabAsyncInProgressException. After dispose, an asynchronous call throws
 * IllegalStateException.
 */
package com.galnotra.uni.inde.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /** The action of the purchase screen this helper starts. */
    public static final String ACTION_PURCHASE = "com.galnotra.uni.inde.google.util.PURCHASE";
    private static final String TAG = "IabHelper";

    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static boolean sBillingAvailable = true;
    private static boolean sNextPurchasePaid = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mAsyncOperation = null;
    private boolean mDisposed = false;
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Puts a product into the store's catalogue. */
    public static synchronized void addProduct(SkuDetails details) {
        sCatalogue.put(details.getSku(), details);
    }

    public static synchronized void setBillingAvailable(boolean available) {
        sBillingAvailable = available;
    }

    /** The next settled purchase is paid instead of left unpaid. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        sNextPurchasePaid = paid;
    }

    /** Empties the catalogue and the purchases, and makes billing available again. */
    public static synchronized void resetStore() {
        sCatalogue.clear();
        sOwned.clear();
        sBillingAvailable = true;
        sNextPurchasePaid = false;
    }

    /**
     * This stub ignores both the context and the key. The public helper keeps them and uses the
     * key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Unlike the public helper, which binds the billing service and throws IllegalStateException
     * if setup was already done, this stub only answers from sBillingAvailable, and calling it
     * twice is allowed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final boolean available;
        synchronized (IabHelper.class) {
            available = sBillingAvailable;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(available
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        });
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /**
     * The public helper throws IllegalStateException when setup has not finished and opens the
     * store through an intent sender. This stub does neither and starts its own ACTION_PURCHASE
     * activity.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        int response;
        synchronized (IabHelper.class) {
            if (!sBillingAvailable) {
                response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            } else if (sOwned.containsKey(sku)) {
                response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
            } else if (!sCatalogue.containsKey(sku)) {
                response = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
            } else {
                response = BILLING_RESPONSE_RESULT_OK;
            }
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /**
     * Settles the purchase started with this request code; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sNextPurchasePaid) {
                sNextPurchasePaid = false;
                purchase = new Purchase(mPurchasingSku);
                sOwned.put(mPurchasingSku, purchase);
            }
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public Inventory queryInventory() throws IabException {
        return queryInventory(false, null, null);
    }

    /**
     * The purchases owned, and with querySkuDetails the catalogue's details of the products asked
     * for.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            if (!sBillingAvailable) {
                throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
            }
            inventory.mPurchaseMap.putAll(sOwned);
            if (querySkuDetails) {
                List<String> skus = new ArrayList<String>();
                if (moreItemSkus != null) {
                    skus.addAll(moreItemSkus);
                }
                if (moreSubsSkus != null) {
                    skus.addAll(moreSubsSkus);
                }
                for (String sku : skus) {
                    if (sCatalogue.containsKey(sku)) {
                        inventory.mSkuMap.put(sku, sCatalogue.get(sku));
                    }
                }
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
        } catch (IabException e) {
            result = e.getResult();
        }
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            }
        });
    }

    /**
     * Ends the ownership of the purchase, so that the product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        final IabResult result;
        synchronized (IabHelper.class) {
            if (purchase != null && sOwned.remove(purchase.getSku()) != null) {
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
            mDisposed = true;
        }
        mPurchaseListener = null;
    }
}
