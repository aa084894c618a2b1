/*
 * Connects the game's native code to UniIndeSDK through a lazily created singleton whose private
 * static methods each call a matching underscore-prefixed instance method. Those instance methods
 * call UniIndeSDK.getInstance(), turning JSON strings into models and models back into JSON
 * strings. Results come back through an observer that is registered on main-activity create and
 * removed on destroy; it turns each SDK event into a call to one of the native methods at the end
 * of the class. onMainActivityCreate must run first, because it stores the activity that later
 * calls pass on and it attaches the observer.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.os.Build;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * Bridge between the native layer and {@link UniIndeSDK}; SDK events are forwarded to native callbacks.
 */
class UniIndeJni {

    /**
     * Each success event calls its native method with errCode 0 and a null message, and each
     * failure event calls it with a null payload. Init events are the exception: they never reach
     * native code and only update mInitErrorCode, which native code can read through
     * getInitErrorCode.
     */
    private final UniIndeSDKObserver mObserver = new UniIndeSDKObserver() {
        @Override
        protected void onLoginSuccess(User user) {
            onLoginCallback(true, user.toJSONObject().toString(),0, null);
        }

        @Override
        protected void onLoginFailed(int errCode, String errMsg) {
            onLoginCallback(false,null, errCode, errMsg);
        }

        @Override
        protected void onPaySuccess(PayRequest request) {
            onPayCallback(true, request.toJSON().toString(),0, null);
        }

        @Override
        protected void onPayFailed(int errCode, String errMsg) {
            onPayCallback(false, null, errCode, errMsg);
        }

        @Override
        protected void onQuit() {
            onQuitCallback(true, 0, null);
        }

        @Override
        protected void onQuitFailed(int errCode, String errMsg) {
            onQuitCallback(false, errCode, errMsg);
        }

        @Override
        protected void onExit() {
            onExitCallback(true, 0, null);
        }

        @Override
        protected void onExitFailed(int errCode, String errMsg) {
            onExitCallback(false, errCode, errMsg);
        }

        @Override
        protected void onInitSuccess() {
            // Resetting to 0 means a later success clears the code left by an earlier failure.
            mInitErrorCode = 0;
        }

        @Override
        protected void onInitFailed(int errCode, String errMsg) {
            mInitErrorCode = errCode;
        }

        @Override
        protected void onPermissionsRequestSuccess() {
            onPermissionCallback(true);
        }

        @Override
        protected void onPermissionsRequestFailed() {
            onPermissionCallback(false);
        }

        @Override
        protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] invalidProductIds) {
            // Null entries are skipped and a null or empty input still gives an empty array, so
            // native code always gets a JSON array string here. For example, skuItems null and
            // invalidProductIds {"a", null} give "[]" and ["a"].
            JSONArray skuItemsArray = new JSONArray();
            if (skuItems != null && skuItems.length > 0) {
                for (SkuItem skuItem : skuItems) {
                    if (skuItem != null) {
                        skuItemsArray.put(skuItem.toJSON());
                    }
                }
            }
            JSONArray invalidProductIdsArray = new JSONArray();
            if (invalidProductIds != null && invalidProductIds.length > 0) {
                for (String invalidProductId : invalidProductIds) {
                    if (invalidProductId != null) {
                        invalidProductIdsArray.put(invalidProductId);
                    }
                }
            }
            onSkuRequestCallback(true, 0, null,
                    skuItemsArray.toString(), invalidProductIdsArray.toString());
        }

        @Override
        protected void onSkusRequestFailed(int errorCode, String errorMsg) {
            onSkuRequestCallback(false, errorCode, errorMsg, null, null);
        }

        @Override
        protected void onPhoneLinked(String phoneNum) {
            onPhoneLinkCallback(phoneNum);
        }

        @Override
        protected void onGiftCodeRedeemed(String data) {
            onRedeemCallback(data);
        }

        @Override
        protected void onPurchaseResumedCallback(String[] internalIds) {
            // Unlike the SKU path, a null or empty array is passed on as a null string, not "[]",
            // so native code must handle both forms.
            String internalIdsJsonStr = null;
            if (internalIds != null && internalIds.length > 0) {
                JSONArray array = new JSONArray();
                for (String internalId : internalIds) {
                    array.put(internalId);
                }
                internalIdsJsonStr = array.toString();
            }
            // The qualifier picks the outer native method, because name lookup would otherwise
            // find the observer's own method of the same name first.
            UniIndeJni.this.onPurchaseResumedCallback(internalIdsJsonStr);
        }

        @Override
        protected void onGameRecordCallback(String data) {
            // Without the qualifier this call would resolve to this same observer method, since
            // the signature matches, and would recurse without end.
            UniIndeJni.this.onGameRecordCallback(data);
        }
    };

    static {
        // The library is loaded when the class is initialised, before any native method below can
        // be called; if it is missing, UnsatisfiedLinkError is thrown from class initialisation.
        System.loadLibrary("llhindesdk");
    }

    /**
     * It is volatile so the unlocked read in getInstance sees a fully constructed object once it
     * is published.
     */
    private static volatile UniIndeJni sInstance = null;

    /**
     * Stays 0 until the observer receives an init event, and only events that arrive after
     * onMainActivityCreate has registered the observer can change it.
     */
    private int mInitErrorCode = 0;

    private UniIndeJni() {

    }

    /**
     * Double-checked locking on UniIndeSDK.class, the same monitor UniIndeSDK.getInstance uses, so
     * creating either singleton blocks the other.
     */
    private static UniIndeJni getInstance() {
        if (sInstance == null) {
            synchronized (UniIndeSDK.class) {
                if (sInstance == null) {
                    sInstance = new UniIndeJni();
                }
            }
        }
        return sInstance;
    }

    /**
     * A weak reference, so holding the activity here does not keep it alive; after it is
     * collected, getActivity returns null and the SDK calls receive null.
     */
    private WeakReference<Activity> mActivityRef;

    private Activity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    /**
     * The observer is added only if UniIndeSDK already has a proxy, so
     * UniIndeSDK.onApplicationCreate must have loaded one before this runs, or no callbacks will
     * arrive.
     */
    private void _onMainActivityCreate(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        UniIndeSDK.getInstance().addObserver(mObserver);
    }

    /**
     * Only the observer is removed; mActivityRef is left as it is, so getActivity keeps returning
     * this activity until it is collected or another create replaces it.
     */
    private void _onMainActivityDestory(Activity activity) {
        UniIndeSDK.getInstance().removeObserver(mObserver);
    }

    private void _onGameStart() {
        UniIndeSDK.getInstance().onGameStart(getActivity());
    }

    private String _getType() {
        // Needs a loaded proxy, because getType returns null without one and getName would then
        // throw NullPointerException.
        return UniIndeSDK.getInstance().getType().getName();
    }

    private String _getThirdPartyVersion() {
        return UniIndeSDK.getInstance().getThirdPartyVersion(getActivity());
    }

    private String _getChannelID() {
        return UniIndeSDK.getInstance().getChannelID(getActivity());
    }

    private boolean _shouldCheckPermissions() {
        // Both conditions must hold. On a device at API 28 with a target SDK of 22, this returns
        // false because the target check fails.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Utils.getTargetSDKVersion(getActivity()) >= Build.VERSION_CODES.M;
    }

    private void _checkPermissions() {
        UniIndeSDK.getInstance().checkPermissions(getActivity());
    }

    private int _getInitErrorCode() {
        return mInitErrorCode;
    }

    private boolean _isLoginValid() {
        return UniIndeSDK.getInstance().isLoginValid();
    }

    private void _login() {
        // Passing null asks the SDK to use its own default LoginConfig; the same holds for the
        // null UIConfig in switchAccount, quit, exit and pay.
        UniIndeSDK.getInstance().startLogin(getActivity(), null);
    }

    private String _getCurrentUser() {
        User currentUser = UniIndeSDK.getInstance().getCurrentUser();
        // Returns a null string when no user exists, so native code can tell "no user" apart from
        // a serialized user object.
        return currentUser != null ? currentUser.toJSONObject().toString() : null;
    }

    private String _getLastUser() {
        User lastUser = UniIndeSDK.getInstance().getLastUser();
        return lastUser != null ? lastUser.toJSONObject().toString() : null;
    }

    private boolean _isSwitchValid() {
        return UniIndeSDK.getInstance().isSwitchAccountValid();
    }

    private void _switchAccount() {
        UniIndeSDK.getInstance().switchAccount(getActivity(), null);
    }

    private boolean _isQuitValid() {
        return UniIndeSDK.getInstance().isQuitLoginValid();
    }

    private void _quit() {
        UniIndeSDK.getInstance().quitLogin(getActivity(), null);
    }

    private boolean _isExitValid() {
        return UniIndeSDK.getInstance().isExitValid();
    }

    private void _exit() {
        UniIndeSDK.getInstance().exit(getActivity(), null);
    }

    private boolean _isPayValid() {
        return UniIndeSDK.getInstance().isPayValid();
    }

    private boolean _shouldUnlockInApp() {
        return UniIndeSDK.getInstance().shouldUnlockInApp();
    }

    private void _pay(String payRequestStr) {
        // The JSON string is parsed into a PayRequest with PayRequest.fromJSON before it reaches
        // the SDK; whether the payment succeeds or fails is reported later through onPayCallback.
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(getActivity(),
                PayRequest.fromJSON(payRequestStr), null);
    }

    private void _shareImage(String imagePath) {
        UniIndeSDK.getInstance().shareImage(getActivity(), imagePath);
    }

    private void _shareImage(String imagePath, String watermarkName) {
        UniIndeSDK.getInstance().shareImage(getActivity(), imagePath, watermarkName);
    }

    private boolean _isQuerySkuValid() {
        return UniIndeSDK.getInstance().isQuerySkuValid();
    }

    private void _querySkus(String[] productIds) {
        // This only starts the query; the results arrive asynchronously through
        // onSkusRequestSuccess or onSkusRequestFailed on the observer.
        UniIndeSDK.getInstance().querySkus(productIds);
    }

    private boolean _isLinkPhoneValid() {
        return UniIndeSDK.getInstance().isLinkPhoneValid();
    }

    private boolean _shouldShowLinkPhoneButton() {
        return UniIndeSDK.getInstance().shouldShowLinkPhoneButton();
    }

    private void _linkPhone() {
        UniIndeSDK.getInstance().linkPhone(getActivity());
    }

    private boolean _isGiftCodeValid() {
        return UniIndeSDK.getInstance().isGiftCodeValid();
    }

    private void _redeemGiftCode() {
        UniIndeSDK.getInstance().redeemGiftCode(getActivity());
    }

    private void _reportEvent(String name, String[] args) {
        UniIndeSDK.getInstance().reportEvent(name, args);
    }

    private void _saveRecord(String record) {
        UniIndeSDK.getInstance().saveRecord(record);
    }

    /**
     * Each of these is a thin static wrapper that gets the singleton, creating it if needed, and
     * calls its instance counterpart.
     */
    static void onMainActivityCreate(Activity activity) {
        getInstance()._onMainActivityCreate(activity);
    }

    static void onMainActivityDestory(Activity activity) {
        getInstance()._onMainActivityDestory(activity);
    }

    private static void onGameStart() {
        getInstance()._onGameStart();
    }

    private static String getType() {
        return getInstance()._getType();
    }

    private static String getThirdPartyVersion() {
        return getInstance()._getThirdPartyVersion();
    }

    private static String getChannelID() {
        return getInstance()._getChannelID();
    }

    private static boolean shouldCheckPermissions() {
        return getInstance()._shouldCheckPermissions();
    }

    private static void checkPermissions() {
        getInstance()._checkPermissions();
    }

    private static int getInitErrorCode() {
        return getInstance()._getInitErrorCode();
    }

    private static boolean isLoginValid() {
        return getInstance()._isLoginValid();
    }

    private static void login() {
        getInstance()._login();
    }

    private static String getCurrentUser() {
        return getInstance()._getCurrentUser();
    }

    private static String getLastUser() {
        return getInstance()._getLastUser();
    }

    private static boolean isSwitchValid() {
        return getInstance()._isSwitchValid();
    }

    private static void switchAccount() {
        getInstance()._switchAccount();
    }

    private static boolean isQuitValid() {
        return getInstance()._isQuitValid();
    }

    private static void quit() {
        getInstance()._quit();
    }

    private static boolean isExitValid() {
        return getInstance()._isExitValid();
    }

    private static void exit() {
        getInstance()._exit();
    }

    private static boolean isPayValid() {
        return getInstance()._isPayValid();
    }

    private static boolean shouldUnlockInApp() {
        return getInstance()._shouldUnlockInApp();
    }

    private static void pay(String payRequestStr) {
        getInstance()._pay(payRequestStr);
    }

    private static void shareImage(String imagePath) {
        getInstance()._shareImage(imagePath);
    }

    private static void shareImage(String imagePath, String watermarkName) {
        getInstance()._shareImage(imagePath, watermarkName);
    }

    private static boolean isQuerySkuValid() {
        return getInstance()._isQuerySkuValid();
    }

    private static void querySkus(String[] productIds) {
        getInstance()._querySkus(productIds);
    }

    private static boolean isLinkPhoneValid() {
        return getInstance()._isLinkPhoneValid();
    }

    private static boolean shouldShowLinkPhoneButton() {
        return getInstance()._shouldShowLinkPhoneButton();
    }

    private static void linkPhone() {
        getInstance()._linkPhone();
    }

    private static boolean isGiftCodeValid() {
        return getInstance()._isGiftCodeValid();
    }

    private static void redeemGiftCode() {
        getInstance()._redeemGiftCode();
    }

    private static void reportEvent(String name, String[] args) {
        getInstance()._reportEvent(name, args);
    }

    private static void saveRecord(String record) {
        getInstance()._saveRecord(record);
    }

    /**
     * These are bound to the library loaded in the static block. Every one of them is called only
     * from the observer above.
     */
    private native void onLoginCallback(boolean success,
                                        String userJson,
                                        int errCode,
                                        String errMsg);

    private native void onPayCallback(boolean success,
                                      String payJson,
                                      int errCode,
                                      String errMsg);

    private native void onQuitCallback(boolean success,
                                       int errCode,
                                       String errMsg);

    private native void onExitCallback(boolean success,
                                       int errCode,
                                       String errMsg);

    private native void onPermissionCallback(boolean granted);

    private native void onSkuRequestCallback(boolean success,
                                             int errCode,
                                             String errMsg,
                                             String skuItemsJson,
                                             String invalidProductIdsJson);

    private native void onPhoneLinkCallback(String phoneNum);

    private native void onRedeemCallback(String data);

    private native void onPurchaseResumedCallback(String internalIdsJson);

    private native void onGameRecordCallback(String data);
}
