/*
 * Tests the JNI bridge in both directions. SDK events must reach the recorded native callbacks
 * while the followed activity is alive, and none may arrive after it is destroyed. Native calls
 * such as getType, querySkus and pay must reach the proxy, and their results must come back
 * through the native callbacks. An activity class named in application meta-data is followed in
 * place of the game activity. Results are read from ShadowUniIndeJni's recorded calls by argument
 * position.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class NativeBridgeTest extends GameTestBase {

    @Test
    public void eventsReachTheNativeCallbackBetweenActivityCreateAndDestroy() throws Exception {
        startGame();
        UniIndeSDK.getInstance().checkPermissions(activity);
        List<Object[]> calls = ShadowUniIndeJni.awaitCalls("onPermissionCallback", 1, 5000);
        // The permission callback's first argument is true for this check.
        assertEquals(true, calls.get(0)[0]);

        UniIndeSDK.getInstance().querySkus(new String[]{"gem_1"});
        List<Object[]> skus = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000);
        // No product is registered in IabHelper here, so the found-items JSON at index 3 is empty
        // and gem_1 appears in the array at index 4.
        assertEquals("[]", skus.get(0)[3]);
        assertEquals("gem_1", new JSONArray((String) skus.get(0)[4]).getString(0));

        // Once the activity is destroyed, a further permission check must add no callback, and the
        // count stays at one.
        game.pause().stop().destroy();
        UniIndeSDK.getInstance().checkPermissions(activity);
        idle();
        assertEquals(1, ShadowUniIndeJni.callsOf("onPermissionCallback").size());
    }

    @Test
    public void nativePayAndQueryReachTheProxyAndComeBack() throws Exception {
        // The product is registered before the start so that querySkus can find it with its price.
        IabHelper.addProduct(new SkuDetails("gem_60", "inapp", "60 Gems", "gems", "$0.99"));
        startGame();
        // With the default manifest, the bridge reports the google_prepay type, init error code 0
        // and a permission check.
        assertEquals("google_prepay", ShadowUniIndeJni.nativeCall("getType"));
        assertEquals(0, ShadowUniIndeJni.nativeCall("getInitErrorCode"));
        assertEquals(true, ShadowUniIndeJni.nativeCall("shouldCheckPermissions"));

        ShadowUniIndeJni.nativeCall("querySkus", (Object) new String[]{"gem_60"});
        Object[] skus = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0);
        JSONObject sku = new JSONArray((String) skus[3]).getJSONObject(0);
        assertEquals("gem_60", sku.getString("product_id"));
        assertEquals("$0.99", sku.getString("format_price"));

        IabHelper.setNextPurchasePaid(true);
        // The pay JSON names the store item, the internal id and the price. The purchase screen
        // opened for result is then answered with RESULT_OK.
        ShadowUniIndeJni.nativeCall("pay", "{\"item_id\":\"gem_60\",\"internal_item_id\":\"g60\",\"price\":99}");
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        final ShadowActivity.IntentForResult[] screen = new ShadowActivity.IntentForResult[1];
        // The started intent is captured inside the condition. A one-element array holds it
        // because a lambda can only capture effectively final locals.
        idleUntil(() -> (screen[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(screen[0].intent, Activity.RESULT_OK, null);
        Object[] pay = ShadowUniIndeJni.awaitCalls("onPayCallback", 1, 5000).get(0);
        assertEquals(true, pay[0]);
        JSONObject request = new JSONObject((String) pay[1]);
        assertEquals("gem_60", request.getString("item_id"));
        assertTrue(request.getString("order_id").length() > 0);
    }

    @Test
    public void theActivityNamedInMetaDataIsFollowedThroughLifecycleCallbacks() {
        // The meta-data is changed before onApplicationCreate, so the SDK follows a plain Activity
        // instead of the game activity.
        installedPackage().applicationInfo.metaData.putString("lilith_uni_inde_game_activity_class", Activity.class.getName());
        UniIndeSDK.getInstance().onApplicationCreate(app);
        org.robolectric.android.controller.ActivityController<Activity> plain =
                org.robolectric.Robolectric.buildActivity(Activity.class).setup();
        UniIndeSDK.getInstance().checkPermissions(plain.get());
        assertEquals(1, ShadowUniIndeJni.awaitCalls("onPermissionCallback", 1, 5000).size());
        // Destroying the followed activity must stop callbacks here, just as it does for the game
        // activity.
        plain.pause().stop().destroy();
        UniIndeSDK.getInstance().checkPermissions(plain.get());
        idle();
        assertEquals(1, ShadowUniIndeJni.callsOf("onPermissionCallback").size());
    }
}
