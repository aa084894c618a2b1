/*
 * Tests purchases and product queries through the default prepay proxy and through
 * GooglePayManager, which is chosen by meta-data. Each test sets IabHelper's static store: the
 * products sold, whether billing is available, and whether the next purchase is paid. It then
 * starts a pay, answers the purchase screen and reads onPayCallback. That callback carries
 * success, the request JSON, a code and a message in that order. The error-path tests check the
 * code for each failure, with a reset between cases so the first recorded callback always belongs
 * to the current case.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.galnotra.example.GameActivity;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.IabResult;
import com.galnotra.uni.inde.google.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PayTest extends GameTestBase {

    private static PayRequest request(String itemId, int price, boolean consumable) {
        // The internal id is "in_" plus the item id, so gem_60 becomes in_gem_60. The discount key
        // and the bought-item check below use that id.
        return new PayRequest.Builder().setItemId(itemId).setInternalItemId("in_" + itemId)
                .setPrice(price).setConsumable(consumable).build();
    }

    /** Waits for the purchase screen and closes it; false when none opened. */
    private boolean settlePurchaseScreen() {
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        final ShadowActivity.IntentForResult[] screen = new ShadowActivity.IntentForResult[1];
        // The wait stops either at a screen started for result or at a pay callback, whichever
        // comes first. A callback with no screen means the pay ended before the store was shown.
        idleUntil(() -> (screen[0] = shadow.getNextStartedActivityForResult()) != null
                || !ShadowUniIndeJni.callsOf("onPayCallback").isEmpty());
        if (screen[0] == null) {
            return false;
        }
        shadow.receiveResult(screen[0].intent, Activity.RESULT_OK, null);
        return true;
    }

    private Object[] payResult() {
        idleUntil(() -> !ShadowUniIndeJni.callsOf("onPayCallback").isEmpty());
        // This returns the first recorded pay callback, so callers reset the recorded calls before
        // each new pay.
        return ShadowUniIndeJni.callsOf("onPayCallback").get(0);
    }

    private static void gem() {
        IabHelper.addProduct(new SkuDetails("gem_60", "inapp", "60 Gems", "gems", "$0.99"));
    }

    @Test
    public void prePayChargesTheDiscountedOrderConsumesAndReports() throws Exception {
        gem();
        startGame();
        // A discount of 0.5 stored under the internal id turns the requested price of 100 into the
        // 50 checked below.
        activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE).edit()
                .putString("in_gem_60", "0.5").apply();
        IabHelper.setNextPurchasePaid(true);
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 100, true), null);
        assertTrue(settlePurchaseScreen());
        Object[] result = payResult();
        assertEquals(true, result[0]);
        JSONObject paid = new JSONObject((String) result[1]);
        assertEquals(50, paid.getInt("price"));
        String orderId = paid.getString("order_id");
        idleUntil(() -> backend.requests().contains("POST /pay/new_report_single_pay"));
        // A new helper's inventory is polled until gem_60 is no longer owned, which shows the
        // purchase was consumed.
        idleUntil(() -> new IabHelper(app, null).queryInventory().getPurchase("gem_60") == null);

        // the item is recorded as bought under this order and the discount is used up
        final List<String[]> bought = new java.util.ArrayList<String[]>();
        UniIndeSDK.getInstance().checkItemIdFromServer(activity, "in_gem_60", "", (ok, ids, id) -> bought.add(ids));
        idleUntil(() -> !bought.isEmpty());
        assertEquals("in_gem_60", bought.get(0)[0]);
        // The stored discount must go back to "1". The lookup also defaults to "1", so a removed
        // entry passes too.
        idleUntil(() -> "1".equals(activity.getSharedPreferences("discount_sharePerference",
                Context.MODE_PRIVATE).getString("in_gem_60", "1")));
        assertFalse(orderId.isEmpty());
    }

    @Test
    public void prePayErrorPaths() throws Exception {
        gem();
        startGame();
        // an unpaid purchase
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 99, true), null);
        assertTrue(settlePurchaseScreen());
        // No paid purchase was set up, so even a screen answered with RESULT_OK must end with code
        // -30.
        assertEquals(-30, payResult()[2]);

        // an owned product whose purchase the store can't look up
        ShadowUniIndeJni.reset();
        IabHelper.setBillingAvailable(false);
        IabHelper.OnIabPurchaseFinishedListener purchases = ReflectionHelpers.getField(proxy(), "mPurchaseFinishedListener");
        // Calls the proxy's purchase listener directly with ITEM_ALREADY_OWNED and no purchase,
        // while billing is off so the owned purchase can't be looked up.
        purchases.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "owned"), null);
        assertEquals(-32, payResult()[2]);
        // Billing is turned back on so the following cases reach the store.
        IabHelper.setBillingAvailable(true);

        // no activity or no request
        ShadowUniIndeJni.reset();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(null, request("gem_60", 99, true), null);
        assertEquals(-23, payResult()[2]);
        ShadowUniIndeJni.reset();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, null, null);
        assertEquals(-23, payResult()[2]);

        // a backend refusal reaches the game with its code
        ShadowUniIndeJni.reset();
        // A price of 0 is refused by the backend, and its code 1201 and message reach the game
        // unchanged.
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 0, true), null);
        Object[] refused = payResult();
        assertEquals(1201, refused[2]);
        assertEquals("invalid order money", refused[3]);

        // a product the store does not sell
        ShadowUniIndeJni.reset();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_none", 99, true), null);
        // An item the store doesn't sell opens no purchase screen and fails with -1.
        assertFalse(settlePurchaseScreen());
        assertEquals(-1, payResult()[2]);

        // the game activity made again: its helper was disposed of with the old one
        ShadowUniIndeJni.reset();
        game.pause().stop().destroy();
        // Pays through a game activity built anew after the old one was destroyed, and expects -3.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 99, true), null);
        assertEquals(-3, payResult()[2]);
    }

    @Test
    public void billingUnavailableAtSetupFailsPayWithMinus3() {
        gem();
        IabHelper.setBillingAvailable(false);
        startGame();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 99, true), null);
        assertEquals(-3, payResult()[2]);
    }

    @Test
    public void anOwnedProductIsConsumedAndBoughtAgain() throws Exception {
        gem();
        startGame();
        IabHelper.setNextPurchasePaid(true);
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 99, false), null);
        assertTrue(settlePurchaseScreen());
        assertEquals(true, payResult()[0]);
        // A non-consumable purchase stays owned in the inventory. The consumable pay that follows
        // must still succeed.
        assertNotNull(new IabHelper(app, null).queryInventory().getPurchase("gem_60"));

        ShadowUniIndeJni.reset();
        IabHelper.setNextPurchasePaid(true);
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, request("gem_60", 99, true), null);
        assertTrue(settlePurchaseScreen());
        assertEquals(true, payResult()[0]);
    }

    @Test
    public void prePayQuerySkusGivesItemsWithTheirTypeAndInvalidIds() throws Exception {
        gem();
        IabHelper.addProduct(new SkuDetails("vip", "subs", "VIP", "monthly", "$4.99"));
        UniIndeSDK.getInstance().onApplicationCreate(app);
        game = org.robolectric.Robolectric.buildActivity(com.galnotra.example.GameActivity.class).setup();
        // asked before the billing setup has finished: answered once it has
        UniIndeSDK.getInstance().querySkus(new String[]{"gem_60", "vip", "nope"});
        Object[] skus = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0);
        assertEquals(true, skus[0]);
        JSONArray items = new JSONArray((String) skus[3]);
        // An inapp product gives item_type 0 and a subs product gives 1. The unknown id is
        // returned at index 4.
        assertEquals(0, items.getJSONObject(0).getInt("item_type"));
        assertEquals(1, items.getJSONObject(1).getInt("item_type"));
        assertEquals("[\"nope\"]", skus[4]);
    }

    @Test
    public void prePayQuerySkusFailsWhenBillingIsUnavailable() {
        IabHelper.setBillingAvailable(false);
        startGame();
        UniIndeSDK.getInstance().querySkus(new String[]{"gem_60"});
        Object[] skus = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0);
        assertEquals(false, skus[0]);
        assertEquals(-1, skus[1]);
        // An empty id array produces no callback, so the count stays at one.
        UniIndeSDK.getInstance().querySkus(new String[0]);
        idle();
        assertEquals(1, ShadowUniIndeJni.callsOf("onSkuRequestCallback").size());
    }

    private void startPayManager() {
        // The proxy class named in meta-data is set before the start, and getType must then report
        // TYPE_GOOGLE_INAPP.
        installedPackage().applicationInfo.metaData.putString("lilith_uni_inde_proxy", "com.galnotra.uni.inde.google.GooglePayManager");
        startGame();
        assertEquals(SDKType.TYPE_GOOGLE_INAPP, UniIndeSDK.getInstance().getType());
    }


    @Test
    public void payManagerSetsUpOnActivityCreateAndPays() throws Exception {
        gem();
        startPayManager();
        IabHelper.setNextPurchasePaid(true);
        ShadowUniIndeJni.nativeCall("pay", "{\"item_id\":\"gem_60\",\"internal_item_id\":\"g\",\"price\":99}");
        assertTrue(settlePurchaseScreen());
        Object[] result = payResult();
        assertEquals(true, result[0]);
        assertFalse(new JSONObject((String) result[1]).getString("order_id").isEmpty());

        ShadowUniIndeJni.reset();
        // A second pay with no paid purchase set up ends with -30.
        ShadowUniIndeJni.nativeCall("pay", "{\"item_id\":\"gem_60\",\"internal_item_id\":\"g\",\"price\":99}");
        assertTrue(settlePurchaseScreen());
        assertEquals(-30, payResult()[2]);
    }

    @Test
    public void payManagerQuerySkus() throws Exception {
        gem();
        startPayManager();
        UniIndeSDK.getInstance().querySkus(new String[]{"gem_60", "nope"});
        Object[] skus = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0);
        assertEquals(true, skus[0]);
        assertEquals("gem_60", new JSONArray((String) skus[3]).getJSONObject(0).getString("product_id"));
        assertEquals("[\"nope\"]", skus[4]);

        ShadowUniIndeJni.reset();
        idle();
        // A query for only an unknown id fails with -1 under this proxy.
        UniIndeSDK.getInstance().querySkus(new String[]{"nope"});
        Object[] none = ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0);
        assertEquals(false, none[0]);
        assertEquals(-1, none[1]);
    }

    @Test
    public void payManagerWithBillingUnavailable() {
        gem();
        IabHelper.setBillingAvailable(false);
        startPayManager();
        UniIndeSDK.getInstance().querySkus(new String[]{"gem_60"});
        // With billing unavailable, this proxy answers a product query with -36 and fails a pay
        // with -3.
        assertEquals(-36, ShadowUniIndeJni.awaitCalls("onSkuRequestCallback", 1, 5000).get(0)[1]);
        ShadowUniIndeJni.nativeCall("pay", "{\"item_id\":\"gem_60\",\"price\":99}");
        assertEquals(-3, payResult()[2]);
    }
}
