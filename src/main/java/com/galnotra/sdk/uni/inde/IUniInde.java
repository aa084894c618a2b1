/*
 * Declares the SDK surface the game calls. It covers forwarders for the application and
 * main-activity lifecycle, and observer registration. It also covers feature pairs in which an
 * is…Valid query sits beside the action it goes with, such as login, pay, account switch, SKU
 * query, phone link and gift code. UniIndeSDK and the proxies share this contract, so any method
 * added here has to be implemented by each non-abstract implementer.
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

/**
 * The SDK as the game sees it: implemented by {@link UniIndeSDK} and by every proxy it forwards to.
 */
public interface IUniInde {
    SDKType getType();

    String getThirdPartyVersion(Context context);

    String getChannelID(Context context);

    void onApplicationCreate(Application application);

    void onApplicationTerminate(Application application);

    void onMainActivityCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityStart(Activity activity);

    void onMainActivityResume(Activity activity);

    void onMainActivityPause(Activity activity);

    void onMainActivityStop(Activity activity);

    void onMainActivityDestroy(Activity activity);

    void onMainActivityRestart(Activity activity);

    void onMainActivityNewIntent(Activity activity, Intent intent);

    /**
     * Carries results from screens the SDK started, such as the purchase screen in the example
     * game.
     */
    void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onGameStart(Activity activity);

    void addObserver(UniIndeSDKObserver observer);

    void removeObserver(UniIndeSDKObserver observer);

    void saveRecord(String data);

    void checkPermissions(Activity activity);

    boolean isLoginValid();

    boolean isPayValid();

    boolean isSwitchAccountValid();

    boolean isQuitLoginValid();

    boolean isExitValid();

    void startLogin(Activity activity, LoginConfig config);

    void switchAccount(Activity activity, LoginConfig config);

    void quitLogin(Activity activity, UIConfig config);

    void exit(Activity activity, UIConfig config);

    boolean shouldUnlockInApp();

    void startPay(Activity activity, PayRequest request, UIConfig config);

    void startPayWithApplyingOrderId(Activity activity, PayRequest request, UIConfig config);

    User getCurrentUser();

    User getLastUser();

    void shareImage(Activity activity, String path);

    void shareImage(Activity activity, String path, String watermarkName);

    boolean isQuerySkuValid();

    /**
     * Results come later rather than as a return value; the example game waits for
     * onSkuRequestCallback.
     */
    void querySkus(String[] productIds);

    void checkItemIdFromServer(Activity activity, String itemId, String ext, ItemIdCheckResultListener itemIdCheckResultListener);

    boolean isLinkPhoneValid();

    boolean shouldShowLinkPhoneButton();

    void linkPhone(Activity activity);

    boolean isGiftCodeValid();

    void redeemGiftCode(Activity activity);

    void reportEvent(String eventName, String... args);
}
