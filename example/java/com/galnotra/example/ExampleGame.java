/*
 * Drives one play session of the example game through the SDK's native entry points, the way the
 * game's native side would. It starts the backend once and stocks the billing store with one
 * product. It then builds GameActivity through its full start-up and asks for type, channel and
 * version. After that it starts the game, checks permissions when asked to, queries two SKUs and
 * buys one. Each step waits for the matching native callback that ShadowUniIndeJni records. The
 * session ends by tearing the activity down and printing every recorded callback.
 */
package com.galnotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.galnotra.sdk.uni.inde.stubs.BackendServer;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.SkuDetails;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game run under Robolectric with the stand-ins: the billing service, the SDK backend and the
 * native layer. Run it with: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class ExampleGame {

    @BeforeClass
    public static void startBackend() {
        // Runs once before any test in the class, so the backend is already listening when the
        // activity is built.
        BackendServer.start();
    }

    @Test
    public void play() {
        // The store is cleared first so gem_60 is the only product on offer, which makes gem_9999
        // in the query below an id the store does not know.
        IabHelper.resetStore();
        IabHelper.addProduct(new SkuDetails("gem_60", "inapp", "60 Gems", "A pouch of gems", "$0.99"));
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = game.get();
        // The device id is set after setup, so only the steps from here on see it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        System.out.println("type: " + ShadowUniIndeJni.nativeCall("getType"));
        System.out.println("channel: " + ShadowUniIndeJni.nativeCall("getChannelID"));
        System.out.println("third party version: " + ShadowUniIndeJni.nativeCall("getThirdPartyVersion"));

        ShadowUniIndeJni.nativeCall("onGameStart");
        if ((Boolean) ShadowUniIndeJni.nativeCall("shouldCheckPermissions")) {
            ShadowUniIndeJni.nativeCall("checkPermissions");
            ShadowUniIndeJni.awaitCalls("onPermissionCallback", 1, 5000);
        }

        // The cast makes the array a single varargs element instead of spreading its two ids as
        // two separate arguments.
        ShadowUniIndeJni.nativeCall("querySkus", (Object) new String[]{"gem_60", "gem_9999"});
        ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000);

        ShadowUniIndeJni.nativeCall("pay", "{\"item_id\":\"gem_60\",\"internal_item_id\":\"gem_60\","
                + "\"price\":99,\"item_name\":\"60 Gems\",\"is_consumable\":true}");
        ShadowActivity.IntentForResult purchaseScreen = null;
        // Each round waits up to 10 for a pay callback and then looks for a screen started for
        // result. The loop stops at the first screen or after 500 rounds, which is 500 × 10 =
        // 5000, the same bound as the other waits.
        for (int i = 0; i < 500 && purchaseScreen == null; i++) {
            ShadowUniIndeJni.awaitCalls("onPayCallback", 1, 10);
            purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (purchaseScreen != null) {
            System.out.println("purchase screen: " + purchaseScreen.intent.getStringExtra("sku"));
            // Answering RESULT_OK sends the purchase result through GameActivity.onActivityResult
            // on to the SDK.
            shadowOf(activity).receiveResult(purchaseScreen.intent, Activity.RESULT_OK, null);
        }
        ShadowUniIndeJni.awaitCalls("onPayCallback", 1, 5000);

        game.pause().stop().destroy();
        System.out.println("What reached the native callbacks:");
        for (ShadowUniIndeJni.Call call : ShadowUniIndeJni.calls()) {
            System.out.println("  " + call);
        }
    }
}
