/*
 * Connects the SDK's payment proxy to Google Play in-app billing through IabHelper. The helper is
 * set up on the main thread when the main activity is created; after that the code can look up SKU
 * details, launch purchases and consume bought items so they can be bought again. Results reach
 * callers only through mObservable, as Object arrays whose first element is 1 for payment results
 * and 6 for SKU query results. startPay keeps the request and UI config in fields, so the
 * already-owned path can consume the old purchase and call startPay again with the same values. A
 * read/write lock guards the helper and the bInited flag across setup, purchase and dispose.
 */
package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.uni.inde.google.util.IabException;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.IabResult;
import com.galnotra.uni.inde.google.util.Inventory;
import com.galnotra.uni.inde.google.util.Purchase;
import com.galnotra.uni.inde.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GooglePayManager extends BaseUniIndeProxy {
    /**
     * Request code passed to launchPurchaseFlow; onMainActivityResult hands every activity result
     * to the helper so it can match this code.
     */
    static final int RC_REQUEST = 10001;

    private String TAG = "GooglePayManager";

    private IabHelper mIabHelper;
    /**
     * SKU ids that querySkus found details for, appended on every call; the queryInventoryAsync
     * listener walks this list to consume purchases still held for those ids.
     */
    private List<String> vaildItems = new ArrayList<>();
    /**
     * Set to true only by a successful setup callback and back to false on failure or destroy;
     * startPay rejects with code -3 while it is false.
     */
    private boolean bInited = false;
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    /**
     * The latest request passed to startPay; doPay reuses it for a retry and notifyPayFinish sends
     * it back on success.
     */
    private PayRequest mPayRequest;
    private UIConfig localUIConfig;

    /**
     * On success it reports the payment first and then consumes the purchase; on failure it maps
     * the billing response code to one of this class's negative error codes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                    if (iabResult.isSuccess()) {
                        Runnable onSuccess =
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyPayFinish(true, 0, null);
                                    }
                                };

                        Runnable onFaile =
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyPayFinish(false, -1, null);
                                        Log.i(TAG, "user consume failed");
                                    }
                                };
                        // No consume listener is given, so the consume outcome is never reported;
                        // onFaile runs only if consumeAsync throws because another async operation
                        // is in progress.
                        notifyAndConsume(purchase, null, onSuccess, onFaile);
                    } else {
                        switch (iabResult.getResponse()) {
                            // The old purchase of the same item id is looked up and consumed; once
                            // that consume succeeds, doPay starts the purchase again with the
                            // saved request and UI config.
                            case 7:
                                // Item is still owned: consume it, then retry the payment
                                IabHelper.OnConsumeFinishedListener listener =
                                        new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(
                                                    Purchase purchase, IabResult result) {
                                                if (result.isSuccess()) {
                                                    doPay();
                                                } else {
                                                    notifyPayFinish(false, -1, null);
                                                    Log.i(
                                                            TAG,
                                                            "item has't consume and consume result is failure");
                                                }
                                            }
                                        };
                                Runnable runnable =
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyPayFinish(false, -1, null);
                                                Log.i(TAG, "item consume fail");
                                            }
                                        };
                                // consumePuchased returns false when the inventory query throws or
                                // returns null, and the same failure runnable then reports -1.
                                // Passing null as the success runnable means nothing is reported
                                // before the consume.
                                if (!consumePuchased(
                                        mPayRequest.getItemId(), listener, null, runnable)) {
                                    runnable.run();
                                }
                                break;
                            // Response 1 is reported as -30 and response 3 as -31; every other
                            // code falls to -1.
                            case 1:
                                notifyPayFinish(false, -30, null);
                                break;
                            case 3:
                                notifyPayFinish(false, -31, null);
                                Log.i(
                                        TAG,
                                        "consume faile BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                                break;
                            default:
                                notifyPayFinish(false, -1, null);
                                Log.i(TAG, "err unknow default");
                                break;
                        }
                    }
                }
            };

    /**
     * Runs after the async query started in querySkus and consumes any purchase the inventory
     * holds for each id in vaildItems, only logging the outcome. If one consume throws because the
     * helper is busy, the loop moves on to the next id.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryAsync =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (!result.isFailure()) {
                        for (final String items : vaildItems) {
                            try {
                                if (inv.getPurchase(items) != null) {
                                    mIabHelper.consumeAsync(
                                            inv.getPurchase(items),
                                            new IabHelper.OnConsumeFinishedListener() {
                                                @Override
                                                public void onConsumeFinished(
                                                        Purchase purchase, IabResult result) {
                                                    Log.i(TAG, "consume success in " + items);
                                                }
                                            });
                                }
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

    /**
     * Queries the inventory synchronously and hands the purchase for strItem to notifyAndConsume.
     * It returns true once the consume has been started, not once it has succeeded.
     */
    private boolean consumePuchased(
            String strItem,
            IabHelper.OnConsumeFinishedListener listener,
            Runnable onSuccess,
            Runnable onFaile) {
        try {
            Inventory inventory = mIabHelper.queryInventory();
            if (inventory == null) {
                return false;
            } else {
                Purchase purchase = inventory.getPurchase(strItem);
                notifyAndConsume(purchase, listener, onSuccess, onFaile);
            }
        } catch (IabException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Re-enters startPay with the activity from the base class and the request and config saved by
     * the previous startPay call.
     */
    private void doPay() {
        startPay(getActivity(), mPayRequest, localUIConfig);
    }

    /**
     * The success runnable runs before consumeAsync is called, so success is reported even if the
     * consume later fails; the consume is skipped when there is no helper.
     */
    private void notifyAndConsume(
            Purchase purchase,
            IabHelper.OnConsumeFinishedListener listener,
            Runnable successRunnable,
            Runnable faileRunnable) {
        // Handle notify result first!
        if (successRunnable != null) {
            successRunnable.run();
        }

        try {
            if (mIabHelper != null) {
                mIabHelper.consumeAsync(purchase, listener);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            if (faileRunnable != null) {
                faileRunnable.run();
            }
        }
    }

    private void refreshUnHandlePurchase() {
    }

    @Override
    public SDKType getType() {
        return SDKType.TYPE_GOOGLE_INAPP;
    }

    @Override
    public boolean isLinkPhoneValid() {
        return false;
    }

    @Override
    public boolean isQuerySkuValid() {
        return true;
    }

    /**
     * Success sends {1, true, request}; failure sends {1, false, code, ""}.
     */
    protected void notifyPayFinish(boolean success, int code, Map<String, String> extra) {
        if (success) {
            mObservable.notifyObservers(new Object[] {1, true, mPayRequest});
        } else {
            mObservable.notifyObservers(new Object[] {1, false, code, ""});
        }
    }

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
    }

    @Override
    public void onMainActivityCreate(final Activity activity, Bundle savedInstanceState) {
        super.onMainActivityCreate(activity, savedInstanceState);
        // The public key comes from the meta parameter "public_key" and is captured for the posted
        // runnable.
        final String publicKey = getMetaParameter("public_key", String.class);

        // Building and setting up the helper is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The write lock keeps startPay and dispose from using mIabHelper while it
                        // is being replaced.
                        mLock.writeLock().lock();
                        try {
                            mIabHelper = new IabHelper(activity, publicKey);
                            mIabHelper.enableDebugLogging(true);
                            mIabHelper.startSetup(
                                    new IabHelper.OnIabSetupFinishedListener() {
                                        @Override
                                        public void onIabSetupFinished(IabResult result) {
                                            // The callback takes the write lock again, which
                                            // ReentrantReadWriteLock allows on the thread already
                                            // holding it. Each branch releases it before showing
                                            // the toast or refreshing purchases.
                                            mLock.writeLock().lock();
                                            if (!result.isSuccess()) {
                                                bInited = false;
                                                mLock.writeLock().unlock();
                                                // The failure toast is shown through runOnUiThread.
                                                activity.runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                                activity,
                                                                                "google init faile",
                                                                                Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        });
                                            } else {
                                                bInited = true;
                                                mLock.writeLock().unlock();
                                                refreshUnHandlePurchase();
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Releases the outer lock even when building or setting up the helper
                            // throws.
                            GooglePayManager.this.mLock.writeLock().unlock();
                        }
                    }
                });
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        super.onMainActivityDestroy(activity);
        // Taking the write lock means dispose waits for any purchase launch that holds the read
        // lock.
        mLock.writeLock().lock();
        try {
            if (mIabHelper != null) {
                mIabHelper.dispose();
            }
            bInited = false;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();

        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public void onMainActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data) {
        // Results go to the helper first, and only the ones it does not handle reach super; with
        // no helper, nothing is forwarded.
        if (mIabHelper != null) {
            if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onMainActivityResult(activity, requestCode, resultCode, data);
            } else {
                Log.i(TAG, "iabHelper handleActivity result fail");
            }
        }
    }

    /**
     * Runs one synchronous query with details for all ids and splits them into found and not
     * found; empty ids are skipped and appear in neither list. For example, ids {"a", "", "b"}
     * where only "a" has details produce {6, true, [a], ["b"]}.
     */
    @Override
    public void querySkus(String[] skusItemIds) {
        List<SkuItem> vaildSkus = new ArrayList<SkuItem>();
        // Without a helper the query fails at once with -1 and a message.
        if (mIabHelper == null) {
            mObservable.notifyObservers(new Object[] {6, false, -1, "mIabHelper is null"});
            return;
        }

        List<String> unvaildSkus = new ArrayList<>();
        try {
            Inventory inventory = mIabHelper.queryInventory(true, Arrays.asList(skusItemIds), null);
            if (inventory != null) {
                for (String skuItemId : skusItemIds) {
                    if (!TextUtils.isEmpty(skuItemId)) {
                        SkuDetails skuDetails = inventory.getSkuDetails(skuItemId);
                        if (skuDetails != null) {

                            vaildItems.add(skuItemId);

                            SkuItem skuItem =
                                    new SkuItem(
                                            skuDetails.getTitle(),
                                            skuDetails.getDescription(),
                                            skuDetails.getPrice(),
                                            skuDetails.getSku(),
                                            SkuItem.TYPE_INAPP);
                            vaildSkus.add(skuItem);

                        } else {
                            unvaildSkus.add(skuItemId);
                        }
                    }
                }
            }

            if (!vaildSkus.isEmpty()) {
                SkuItem[] skuItems = vaildSkus.toArray(new SkuItem[vaildSkus.size()]);
                String[] unvaildItem = unvaildSkus.toArray(new String[unvaildSkus.size()]);

                // Starts an async inventory query, passing vaildItems for both SKU lists, so its
                // listener can consume leftover purchases of the valid items.
                mIabHelper.queryInventoryAsync(true, vaildItems, vaildItems, queryInventoryAsync);
                mObservable.notifyObservers(new Object[] {6, true, skuItems, unvaildItem});
            } else {
                // When no id had details, the result is a failure with -1.
                mObservable.notifyObservers(new Object[] {6, false, -1, "use length = 0 "});
            }
        } catch (IabException e) {
            e.printStackTrace();

            // A failed synchronous query is reported as -36.
            mObservable.notifyObservers(new Object[] {6, false, -36, ""});

        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldUnlockInApp() {
        return false;
    }

    @Override
    public void startPay(final Activity activity, final PayRequest payRequest, UIConfig uiConfig) {
        this.mPayRequest = payRequest;
        this.localUIConfig = uiConfig;
        if (!bInited) {
            notifyPayFinish(false, -3, null);
        } else {
            // The read lock is held during the launch so dispose and helper replacement wait until
            // it finishes; a helper that is busy with another operation leads to -1.
            mLock.readLock().lock();
            try {

                mIabHelper.launchPurchaseFlow(
                        activity,
                        payRequest.getItemId(),
                        RC_REQUEST,
                        mPurchaseFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                notifyPayFinish(false, -1, null);
            } finally {
                mLock.readLock().unlock();
            }
        }
    }
}
