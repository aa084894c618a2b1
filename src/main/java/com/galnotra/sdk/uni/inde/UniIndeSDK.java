/*
 * Gives the app one singleton facade that loads its real implementation by reflection, using a
 * class name read from the application meta-data in onApplicationCreate. Every other method
 * forwards to that proxy. When the proxy is null, void methods do nothing, capability checks
 * return false and lookups return null. onApplicationCreate must therefore run before any other
 * call has an effect. The main-activity create and destroy calls reach the proxy in two steps
 * each, a pre-step and then the main step.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.lang.reflect.Constructor;

/**
 * Entry point that forwards every call to the proxy implementation named in the application meta-data.
 */
public class UniIndeSDK implements IUniInde {

    /**
     * Volatile together with double-checked locking in getInstance, so all threads see the same
     * fully built instance.
     */
    private static volatile UniIndeSDK sInstance = null;

    /**
     * Null until onApplicationCreate loads it successfully; each forwarding method checks for null
     * and treats it as "no implementation".
     */
    private IUniIndeInner mProxy;

    public static UniIndeSDK getInstance() {
        if (sInstance == null) {
            synchronized (UniIndeSDK.class) {
                if (sInstance == null) {
                    sInstance = new UniIndeSDK();
                }
            }
        }
        return sInstance;
    }

    private UniIndeSDK() {

    }

    @Override
    public SDKType getType() {
        return mProxy == null ? null : mProxy.getType();
    }

    @Override
    public String getThirdPartyVersion(Context context) {
        return mProxy == null ? null : mProxy.getThirdPartyVersion(context);
    }

    @Override
    public String getChannelID(Context context) {
        return mProxy == null ? null : mProxy.getChannelID(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onApplicationCreate(Application application) {
        if (null != application) {
            // Reads the implementation class name from the meta-data key "lilith_uni_inde_proxy".
            String proxyClassName = Utils.getMetaValue(application, String.class,
                    "lilith_uni_inde_proxy");

            try {
                // A missing key gives a null name; Class.forName then throws, the catch below
                // swallows it, and mProxy stays as it was.
                Class<?> proxy = Class.forName(proxyClassName);
                // The class is checked against IUniInde but cast to IUniIndeInner. A class that
                // implements only the first throws ClassCastException, which the catch handles, so
                // no proxy is set.
                if (IUniInde.class.isAssignableFrom(proxy)) {
                    // Needs a no-argument constructor; setAccessible lets a private constructor be
                    // used as well.
                    Constructor<?> constructor = proxy.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    mProxy = (IUniIndeInner) constructor.newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs only when a proxy exists, including one kept from an earlier successful call,
            // since a failed load does not clear mProxy.
            if (mProxy != null) {
                mProxy.onApplicationCreate(application);
            }
        }
    }

    @Override
    public void onApplicationTerminate(Application application) {
        if (mProxy != null) {
            mProxy.onApplicationTerminate(application);
        }
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (mProxy != null) {
            // The pre-create step always runs before the regular create step, so the proxy can do
            // setup before the create step depends on it.
            mProxy.onMainActivityPreCreate(activity, savedInstanceState);
            mProxy.onMainActivityCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onMainActivityStart(Activity activity) {
        if (mProxy != null) {
            mProxy.onMainActivityStart(activity);
        }
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        if (mProxy != null) {
            mProxy.onMainActivityResume(activity);
        }
    }

    @Override
    public void onMainActivityPause(Activity activity) {
        if (mProxy != null) {
            mProxy.onMainActivityPause(activity);
        }
    }

    @Override
    public void onMainActivityStop(Activity activity) {
        if (mProxy != null) {
            mProxy.onMainActivityStop(activity);
        }
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        if (mProxy != null) {
            // The pre-destroy step runs before destroy, in the same order used for create.
            mProxy.onMainActivityPreDestroy(activity);
            mProxy.onMainActivityDestroy(activity);
        }
    }

    @Override
    public void onMainActivityRestart(Activity activity) {
        if (mProxy != null) {
            mProxy.onMainActivityRestart(activity);
        }
    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {
        if (mProxy != null) {
            mProxy.onMainActivityNewIntent(activity, intent);
        }
    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode,
                                     Intent data) {
        if (mProxy != null) {
            mProxy.onMainActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode,
                                                       String[] permissions, int[] grantResults) {
        if (mProxy != null) {
            mProxy.onMainActivityRequestPermissionsResult(activity, requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    public void onGameStart(Activity activity) {
        if (mProxy != null) {
            mProxy.onGameStart(activity);
        }
    }

    /**
     * Without a proxy the observer is dropped silently, so callers get no events and no error.
     */
    @Override
    public void addObserver(UniIndeSDKObserver observer) {
        if (mProxy != null) {
            mProxy.addObserver(observer);
        }
    }

    @Override
    public void removeObserver(UniIndeSDKObserver observer) {
        if (mProxy != null) {
            mProxy.removeObserver(observer);
        }
    }

    @Override
    public void saveRecord(String data) {
        if (mProxy != null) {
            mProxy.saveRecord(data);
        }
    }

    @Override
    public void checkPermissions(Activity activity) {
        if (mProxy != null) {
            mProxy.checkPermissions(activity);
        }
    }

    @Override
    public boolean isLoginValid() {
        // Short-circuits to false when no proxy is loaded, so the proxy is never called through a
        // null reference; every other capability check below works the same way.
        return mProxy != null && mProxy.isLoginValid();
    }

    @Override
    public boolean isPayValid() {
        return mProxy != null && mProxy.isPayValid();
    }

    @Override
    public boolean isSwitchAccountValid() {
        return mProxy != null && mProxy.isSwitchAccountValid();
    }

    @Override
    public boolean isQuitLoginValid() {
        return mProxy != null && mProxy.isQuitLoginValid();
    }

    @Override
    public boolean isExitValid() {
        return mProxy != null && mProxy.isExitValid();
    }

    @Override
    public void startLogin(Activity activity, LoginConfig config) {
        if (mProxy != null) {
            mProxy.startLogin(activity, config);
        }
    }

    @Override
    public void switchAccount(Activity activity, LoginConfig config) {
        if (mProxy != null) {
            mProxy.switchAccount(activity, config);
        }
    }

    @Override
    public void quitLogin(Activity activity, UIConfig config) {
        if (mProxy != null) {
            mProxy.quitLogin(activity, config);
        }
    }

    @Override
    public void exit(Activity activity, UIConfig config) {
        if (mProxy != null) {
            mProxy.exit(activity, config);
        }
    }

    @Override
    public boolean shouldUnlockInApp() {
        return mProxy != null && mProxy.shouldUnlockInApp();
    }

    @Override
    public void startPay(Activity activity, PayRequest request,
                         UIConfig config) {
        if (mProxy != null) {
            mProxy.startPay(activity, request, config);
        }
    }

    @Override
    public void startPayWithApplyingOrderId(Activity activity, PayRequest request,
                                            UIConfig config) {
        if (mProxy != null) {
            mProxy.startPayWithApplyingOrderId(activity, request, config);
        }
    }

    @Override
    public User getCurrentUser() {
        // Returns null both when no proxy exists and when the proxy has no user, so callers cannot
        // tell these two cases apart.
        return mProxy == null ? null : mProxy.getCurrentUser();
    }

    @Override
    public User getLastUser() {
        return mProxy == null ? null : mProxy.getLastUser();
    }

    @Override
    public void shareImage(Activity activity, String path) {
        if (mProxy != null) {
            mProxy.shareImage(activity, path);
        }
    }

    @Override
    public void shareImage(Activity activity, String path, String watermarkName) {
        if (mProxy != null) {
            mProxy.shareImage(activity, path, watermarkName);
        }
    }

    @Override
    public boolean isQuerySkuValid() {
        return mProxy != null && mProxy.isQuerySkuValid();
    }

    @Override
    public void querySkus(String[] productIds) {
        if (mProxy != null) {
            mProxy.querySkus(productIds);
        }
    }

    @Override
    public void checkItemIdFromServer(Activity activity, String itemId, String ext,
                                      ItemIdCheckResultListener itemIdCheckResultListener) {
        if (mProxy != null) {
            mProxy.checkItemIdFromServer(activity, itemId, ext, itemIdCheckResultListener);
        }
    }

    @Override
    public boolean isLinkPhoneValid() {
        return mProxy != null && mProxy.isLinkPhoneValid();
    }

    @Override
    public boolean shouldShowLinkPhoneButton() {
        return mProxy != null && mProxy.shouldShowLinkPhoneButton();
    }

    @Override
    public void linkPhone(Activity activity) {
        if (mProxy != null) {
            mProxy.linkPhone(activity);
        }
    }

    @Override
    public boolean isGiftCodeValid() {
        return mProxy != null && mProxy.isGiftCodeValid();
    }

    @Override
    public void redeemGiftCode(Activity activity) {
        if (mProxy != null) {
            mProxy.redeemGiftCode(activity);
        }
    }

    @Override
    public void reportEvent(String eventName, String... args) {
        if (mProxy != null) {
            mProxy.reportEvent(eventName, args);
        }
    }
}
