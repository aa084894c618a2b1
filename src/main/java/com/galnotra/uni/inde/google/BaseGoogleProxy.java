/*
 * Connects the SDK proxy to Google Play billing through IabHelper. onApplicationCreate starts an
 * asynchronous setup that sets bInited and bInitFinished under a read-write lock and signals
 * waiting threads when it ends. startPay launches the purchase flow; the result comes back through
 * onMainActivityResult into mPurchaseFinishedListener, which consumes consumable items and reports
 * to observers as command 1 through notifyPayFinish. querySkus waits for setup to finish, then
 * reports product details as command 6. onMainActivityDestroy disposes the helper and clears
 * bInited.
 */
package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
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
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseGoogleProxy extends BaseUniIndeProxy {

    private  String TAG = "BaseGoogleProxy";

    /**
     * Passed to launchPurchaseFlow; IabHelper.handleActivityResult uses it to recognise the
     * purchase result in onMainActivityResult.
     */
    static final int RC_REQUEST = 10001; //支付请求码

    private IabHelper mIabHelper;

    private UIConfig localUIConfig;

    private List<String> vaildItems = new ArrayList<String>();

    /**
     * Holds the most recent request; the purchase listener and notifyPayFinish read it, so a
     * second startPay replaces the request whose result is reported.
     */
    private PayRequest mPayRequest;

    private boolean bInited = false;

    /**
     * Becomes true once setup ends, whether it succeeded or failed; querySkus waits on this rather
     * than on bInited.
     */
    private boolean bInitFinished = false;

    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * The condition comes from the write lock, so any thread that awaits it must hold the write
     * lock, as the waiting thread in querySkus does.
     */
    private final Condition mInitReadyCondition = mLock.writeLock().newCondition();


    @Override
    public void onApplicationCreate(final Application applicaiton) {
        super.onApplicationCreate(applicaiton);

        // Resets both flags before setup starts, so the state left by an earlier run is not read
        // as the result of this one.
        mLock.writeLock().lock();
        try {
            bInited = false;
            bInitFinished = false;
        } finally {
            mLock.writeLock().unlock();
        }

        // init mIabHelper
        String base64EncodedPublicKey = getMetaParameter("public_key", String.class);
        try {
            mIabHelper = new IabHelper(applicaiton, base64EncodedPublicKey);
            mIabHelper.enableDebugLogging(true);
            // The listener runs when setup ends. It records success or failure and sets
            // bInitFinished in both cases, and signalAll wakes every querySkus thread blocked on
            // mInitReadyCondition.
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    mLock.writeLock().lock();
                    try {
                        if (!result.isSuccess()) {
                            bInited = false;
                            Toast.makeText(applicaiton, "google init failed", Toast.LENGTH_LONG).show();
                        }
                        else {
                            bInited = true;
                            refreshUnHandlePurchase();
                        }

                        bInitFinished = true;
                        mInitReadyCondition.signalAll();
                    } finally {
                        mLock.writeLock().unlock();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshUnHandlePurchase() {
    }

    private void notifyAndConsume(Purchase purchase,
                                  IabHelper.OnConsumeFinishedListener consumeFinishedListener,
                                  Runnable executeAfterSuccess, Runnable executeAfterFaile)
    {

        // Notify game that purchase completed
        if (executeAfterSuccess != null) {
            // The game is told of success before consumption is requested, so the success report
            // does not depend on the consume result.
            executeAfterSuccess.run();
        }
        try {
            if(mIabHelper != null) {
                // The fail runnable runs only when another asynchronous billing operation is still
                // in progress; consume results otherwise go to consumeFinishedListener, which may
                // be null.
                mIabHelper.consumeAsync(purchase, consumeFinishedListener);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            if (executeAfterFaile != null) {
                executeAfterFaile.run();
            }
        }

    }

    // consume puchased item
    private boolean consumePuchased(String itemId, final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener /*consume finish listener*/,
                                    Runnable executeAfterSuccess, final Runnable executeAfterFail /*notify pay fail */) {
        try {

            // queryInventory is synchronous and blocks the calling thread until Google Play
            // answers.
            Inventory inventory = mIabHelper.queryInventory();
            if(inventory == null)        return false;
            Purchase purchase = inventory.getPurchase(itemId);

            notifyAndConsume(purchase, onConsumeFinishedListener, executeAfterSuccess, executeAfterFail);

        } catch (IabException e) {
            e.printStackTrace();
            // A failed inventory query returns false, so the caller's fail runnable runs.
            return false;
        }
        // True means only that consumption was requested; its outcome is delivered to
        // onConsumeFinishedListener.
        return true;
    }

    @Override
    public boolean isLinkPhoneValid() {
        return false;
    }

    private void doPay() {
        // Runs startPay again with the saved request and UI config; it is used to retry a purchase
        // after an already owned item has been consumed.
        startPay(getActivity(), mPayRequest, localUIConfig);
    }

    @Override
    public void startPay(Activity activity, PayRequest request, UIConfig uiconfig) {
        mPayRequest = request;
        localUIConfig = uiconfig;
        // Error -3 reports a pay attempt made before setup succeeded or after the helper was
        // disposed.
        if (!bInited) {
            notifyPayFinish(false, -3, null);
            return;
        }

        // Holding the read lock keeps onMainActivityDestroy, which needs the write lock, from
        // disposing the helper while the flow is launching.
        mLock.readLock().lock();
        try {
            mIabHelper.launchPurchaseFlow(activity, request.getItemId(), RC_REQUEST, mPurchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Another billing operation in progress fails this pay with -1.
            e.printStackTrace();
            notifyPayFinish(false, -1, null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean isQuerySkuValid() {
        return true;
    }

    @Override
    public void querySkus(final String[] productIds) {
        // A null or empty id list returns without notifying observers.
        if ((productIds == null) || (productIds.length <= 0)) {
            return;
        }

        boolean hasInitFinished;
        mLock.readLock().lock();
        try {
            hasInitFinished = bInitFinished;
        }finally {
            mLock.readLock().unlock();
        }

        // Until setup has finished, a background thread waits on the condition and then posts the
        // query to the main thread; otherwise the query runs on the calling thread.
        if (!hasInitFinished) {
            //检测是否初始化成功，并等待结果
            Thread asyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mLock.writeLock().lock();
                    try {
                        while (!bInitFinished) {
                            mInitReadyCondition.await();
                        }
                    }
                    catch (InterruptedException e) {
                        // After an interruption the query is still posted; querySkusImpl then
                        // reports failure if bInited is false.
                        e.printStackTrace();
                    } finally {
                        mLock.writeLock().unlock();
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            querySkusImpl(productIds);
                        }
                    });
                }
            });
            asyncThread.start();
        }
        else {
            querySkusImpl(productIds);
        }

    }

    private void querySkusImpl(final String[] productIds) {

        boolean hasInited;
        mLock.readLock().lock();
        try {
            hasInited = bInited;
        } finally {
            mLock.readLock().unlock();
        }

        // The query is sent only when a helper exists and setup succeeded; otherwise control falls
        // through to the -1 failure report below.
        if ((mIabHelper != null) && hasInited) {
            try {
                // The final argument is a listener, so the result arrives later and this method
                // returns as soon as the query is started.
                mIabHelper.queryInventoryAsync(true, Arrays.asList(productIds), null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            // A failed query forwards the billing response code and message as the
                            // error code and message.
                            mObservable.notifyObservers(new Object[]{
                                    6,
                                    false, result.getResponse(), result.getMessage()});
                        }
                        else if (inv == null) {
                            mObservable.notifyObservers(new Object[]{
                                    6,
                                    false, -1, null});
                        }
                        else {
                            List<SkuItem> skuItems = new ArrayList<SkuItem>();
                            List<String> invalidSkus = new ArrayList<String>();
                            // Splits the requested ids: for ids {"a", "b"} where only "a" has
                            // details, skus holds one item for "a" and invalidSkus is {"b"}.
                            for (String productId: productIds) {
                                SkuDetails skuDetail = inv.getSkuDetails(productId);
                                if (skuDetail == null) {
                                    invalidSkus.add(productId);
                                }
                                else {
                                    SkuItem item = new SkuItem();
                                    item.setTitle(skuDetail.getTitle());
                                    item.setDescription(skuDetail.getDescription());
                                    item.setFormatPrice(skuDetail.getPrice());
                                    item.setProductId(productId);
                                    String itemType = skuDetail.getType();
                                    // The type strings "inapp" and "subs" map to the SkuItem
                                    // types; any other string becomes TYPE_UNKNOWN.
                                    switch (itemType) {
                                        case "inapp": {
                                            item.setItemType(SkuItem.TYPE_INAPP);
                                            break;
                                        }
                                        case "subs": {
                                            item.setItemType(SkuItem.TYPE_SUBSCRIPTION);
                                            break;
                                        }
                                        default: {
                                            item.setItemType(SkuItem.TYPE_UNKNOWN);
                                            break;
                                        }
                                    }

                                    skuItems.add(item);
                                }
                            }

                            mObservable.notifyObservers(new Object[]{
                                    6,
                                    true, skuItems.toArray(new SkuItem[0]), invalidSkus.toArray(new String[0])});
                        }
                    }
                });
                // Returning here stops the failure report below; it is reached only when the query
                // could not be started.
                return;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }

        mObservable.notifyObservers(new Object[]{
                6,
                false, -1, null});
    }

    /**
     * On a successful query, asks to consume every id in vaildItems for which the inventory holds
     * a purchase, and logs each consumption when it completes; a failed query does nothing.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryAsync = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {

            }
            else {
                for (final String items: vaildItems) {
                    try {
                        if (inv.getPurchase(items) != null) {
                            mIabHelper.consumeAsync(inv.getPurchase(items), new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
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

    // Called when the purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
        {
            // On success, consumable items are consumed after the game is notified; for
            // non-consumable items the game is only notified.
            if (result.isSuccess()) {

                Runnable executeAfterSuccess = new Runnable() {
                    @Override
                    public void run() {
                        // Notify game that purchase completed
                        notifyPayFinish(true, 0, null);
                    }
                };

                if (mPayRequest.isConsumable()) {
                    Runnable executeAfterFail = new Runnable() {
                        @Override
                        public void run() {
                            notifyPayFinish(false, -1, null);
                            Log.i(TAG, "user consume failed");
                        }
                    };

                    notifyAndConsume(purchase, null, executeAfterSuccess, executeAfterFail);
                }
                else {
                    executeAfterSuccess.run();
                }

            }
            else {
                switch (result.getResponse()) {
                    // Response 7 means the item is already owned. For a consumable, the owned
                    // purchase is found and consumed; if that succeeds, doPay retries the
                    // purchase, and any failure reports -32. consumePuchased gets a null success
                    // runnable, so nothing is reported until the retry finishes.
                    case 7:        // item already owned
                        if (mPayRequest.isConsumable()) {

                            IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
                                    new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            if (result.isSuccess()) {
                                                doPay();
                                            }
                                            else {
                                                notifyPayFinish(false, -32, null);
                                                Log.i(TAG, "item has't consume and consume result is failure");
                                            }

                                        }
                                    };
                            Runnable executeAfterFail = new Runnable() {
                                @Override
                                public void run() {
                                    notifyPayFinish(false, -32, null);
                                    Log.i(TAG, "item consume fail");
                                }
                            };
                            if (!consumePuchased(mPayRequest.getItemId(), mConsumeFinishedListener, null, executeAfterFail)) {
                                executeAfterFail.run();
                            }


                        } else {
                            notifyPayFinish(false, -32, null);
                        }
                        break;
                       // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE  3
                    case 3:
                        notifyPayFinish(false, -31, null);
                        Log.i(TAG, "consume faile BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                        break;
                        // user canceled  1
                    case 1:
                        notifyPayFinish(false, -30, null);
                        break;
                    default:
                        // Any other response code is reported as -1.
                        notifyPayFinish(false, -1, null);
                        Log.i(TAG, "err unknow default");
                        break;
                }

            }
        }
    };

    @Override
    public void onMainActivityResult(Activity activity, int requestCode,
                                     int resultCode, Intent data) {
        if (mIabHelper != null) {
            // Results that IabHelper does not recognise are passed on to the base proxy. When
            // there is no helper, no result is passed on.
            if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onMainActivityResult(activity, requestCode, resultCode, data);
            }
            else {
                Log.i(TAG, "iabHelper handleActivity result fail");
            }
        }

    }

    protected void notifyPayFinish(boolean success, int errCode,
                                   Map<String, String> info) {
        if (success) {
            // A success is reported to the server with the saved request's internal item id, order
            // id and extension, and then sent to observers with the PayRequest, as {1, true,
            // request}.
            reportPaySuccToServer(getActivity(), mPayRequest.getInternalItemId(),
                    mPayRequest.getOrderId(), mPayRequest.getExtension());

            mObservable.notifyObservers(new Object[]{1, true, mPayRequest});
        } else {
            // Failures reach observers as {1, false, errCode, ""}, which UniIndeSDKObserver turns
            // into onPayFailed(errCode, "").
            mObservable.notifyObservers(new Object[]{1, false, errCode, ""});
        }
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        super.onMainActivityDestroy(activity);
        // Taking the write lock waits for any startPay call that holds the read lock before the
        // helper is disposed.
        mLock.writeLock().lock();
        try
        {
            if (mIabHelper != null) mIabHelper.dispose();
            // A disposed helper takes no more calls: pays fail with -3 and queries report failure.
            bInited = false;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

}
