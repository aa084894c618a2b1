/*
 * Robolectric tests that drive the SDK singleton against the recording backend stub. They cover
 * the bought-item lookup after pay reports, event reporting with the one-time install report, the
 * open-order queries, the auth and order helpers offered to channel subclasses, the notify URL,
 * and the capability flags. Each test calls startGame first. Answers arrive asynchronously, so
 * each step waits with idleUntil on a callback list or on the backend's request and event logs
 * before it asserts.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerJobsTest extends GameTestBase {

    @Test
    public void checkItemIdFromServerGivesTheBoughtItems() {
        startGame();
        final List<Object[]> answers = new ArrayList<Object[]>();
        UniIndeSDK.getInstance().checkItemIdFromServer(activity, "in_gem_60", "",
                (ok, ids, id) -> answers.add(new Object[]{ok, ids, id}));
        // Nothing has been reported yet, so the first lookup answers false.
        idleUntil(() -> answers.size() == 1);
        assertEquals(false, answers.get(0)[0]);

        proxy().reportPaySuccToServer(activity, "in_gem_60", "o1", null);
        proxy().reportPaySuccToServer(activity, "in_vip", "o2", null);
        // Waits until the backend has logged both report POSTs, so that the two later lookups see
        // both items and do not race the reports.
        idleUntil(() -> java.util.Collections.frequency(backend.requests(), "POST /pay/new_report_single_pay") == 2);
        UniIndeSDK.getInstance().checkItemIdFromServer(activity, "in_gem_60", "",
                (ok, ids, id) -> answers.add(new Object[]{ok, ids, id}));
        UniIndeSDK.getInstance().checkItemIdFromServer(activity, "in_other", "",
                (ok, ids, id) -> answers.add(new Object[]{ok, ids, id}));
        idleUntil(() -> answers.size() == 3);
        List<Object> found = new ArrayList<Object>();
        // Entries 1 and 2 are the two later lookups, whose answers may come back in either order.
        // The third values are therefore gathered in found and checked with contains, not by
        // index.
        for (Object[] answer : answers.subList(1, 3)) {
            assertEquals(true, answer[0]);
            String[] ids = ((String[]) answer[1]).clone();
            java.util.Arrays.sort(ids); // the two reports run at once, so the backend may hold them in either order
            assertArrayEquals(new String[]{"in_gem_60", "in_vip"}, ids);
            found.add(answer[2]);
        }
        // Between them, the two lookups hand back the asked id once and an empty string once.
        assertTrue(found.contains("in_gem_60"));
        assertTrue(found.contains(""));
    }

    @Test
    public void reportEventReachesTheBackendWithTheGameIdsAndTheInstallReportGoesOnce() throws Exception {
        startGame();
        UniIndeSDK.getInstance().reportEvent("level_up", "7", "mage");
        // Two events are expected: the install report and level_up. Their order is not fixed, so
        // the install one is picked by its path.
        idleUntil(() -> backend.events().size() == 2);
        Map<String, String> install = backend.events().get(0).get("path").equals("/log/install")
                ? backend.events().get(0) : backend.events().get(1);
        Map<String, String> event = backend.events().get(0) == install ? backend.events().get(1) : backend.events().get(0);
        assertEquals("1001", install.get("app_id"));
        assertEquals("level_up", event.get("event"));
        // The extra arguments of reportEvent reach the backend as one JSON array string.
        assertEquals("[\"7\",\"mage\"]", event.get("args"));
        assertEquals("1001", event.get("app_id"));
        assertEquals("1", event.get("game_id"));
        assertEquals("1.0.0", event.get("sdk_vercode"));
        assertEquals("google", event.get("channel_id"));

        // Clearing the singleton makes getInstance build a new SDK, which is then started again
        // the way a new process would start it.
        ReflectionHelpers.setStaticField(UniIndeSDK.class, "sInstance", null);
        UniIndeSDK.getInstance().onApplicationCreate(app);
        UniIndeSDK.getInstance().reportEvent("quit");
        idleUntil(() -> backend.events().size() == 3);
        // After the quit event arrives, the pause gives a second install report time to show up,
        // and the count of 3 shows that none did.
        Thread.sleep(200);
        assertEquals("quit", backend.events().get(2).get("event"));
        assertEquals(3, backend.events().size());
    }

    @Test
    public void droppedOrdersAreTheOpenOrdersOfThisDevice() throws Exception {
        // Putting gem_60 into the billing stub's catalogue lets the purchase flow pass the item
        // check and open the purchase screen.
        IabHelper.addProduct(new SkuDetails("gem_60", "inapp", "60 Gems", "gems", "$0.99"));
        startGame();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(activity, new PayRequest.Builder()
                .setItemId("gem_60").setInternalItemId("in_gem_60").setPrice(99).build(), null);
        // The purchase screen was started but is never settled, so the order applied for stays
        // open.
        idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);

        final List<String> orders = new ArrayList<String>();
        proxy().checkDropOrder(activity, orders::add);
        proxy().checkDropOrderWechatAndAlipay(activity, orders::add);
        // Each of the two queries answers once. Both list the open order, with the price of 99 as
        // order_money.
        idleUntil(() -> orders.size() == 2);
        for (String found : orders) {
            assertEquals("99", new JSONArray(found).getJSONObject(0).getString("order_money"));
        }
    }

    @Test
    public void channelHelpersForSubclasses() throws Exception {
        startGame();
        final List<Object[]> results = new ArrayList<Object[]>();
        // Records 0 and the data on success, or the error code and the message on failure.
        BaseUniIndeProxy.LilithRequestListener listener = new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraInfo) {
                results.add(new Object[]{0, data});
            }

            @Override
            protected void onFail(int errorCode, String errMsg, Bundle extraInfo) {
                results.add(new Object[]{errorCode, errMsg});
            }
        };
        proxy().postLilithAuthRequest("uin-1", "tok-1", null, null, listener);
        idleUntil(() -> results.size() == 1);
        assertEquals("uin-1", UniIndeSDK.getInstance().getCurrentUser().getId());
        assertEquals("tok-1", UniIndeSDK.getInstance().getCurrentUser().getToken());
        // After the first login there is no previous user.
        assertNull(UniIndeSDK.getInstance().getLastUser());
        proxy().postLilithAuthRequest("uin-2", "tok-2", null, null, listener);
        idleUntil(() -> results.size() == 2);
        // A second successful auth moves the earlier user to getLastUser.
        assertEquals("uin-1", UniIndeSDK.getInstance().getLastUser().getId());

        proxy().postLilithAuthRequest("uin-3", "", null, null, listener);
        idleUntil(() -> results.size() == 3);
        // An empty token fails with -100 and leaves the current user as it was.
        assertEquals(-100, results.get(2)[0]);
        assertEquals("uin-2", UniIndeSDK.getInstance().getCurrentUser().getId());

        proxy().postLilithOrderRequest(new JSONObject().put("sku", "gem_60"), null, listener);
        idleUntil(() -> results.size() == 4);
        // A successful order request answers with an all-digit serial.
        assertTrue(((JSONObject) results.get(3)[1]).getString("serial").matches("\\d+"));

        // In debug mode the notify URL uses the staging host, with port 7443 for https and 8070
        // for http, followed by the callback path that ends in app id 1001.
        assertEquals("https://staging.sdk-backend.example:7443/pay/callback/google_prepay/1001",
                proxy().getNotifyUrl("https"));
        assertEquals("http://staging.sdk-backend.example:8070/pay/callback/google_prepay/1001",
                proxy().getNotifyUrl("http"));
        // Turning mIsDebug off through reflection switches to the core host and the ports 443 and
        // 80.
        ReflectionHelpers.setField(proxy(), "mIsDebug", false);
        assertEquals("https://core.sdk-backend.example:443/pay/callback/google_prepay/1001",
                proxy().getNotifyUrl("https"));
        assertEquals("http://core.sdk-backend.example:80/pay/callback/google_prepay/1001",
                proxy().getNotifyUrl("http"));
    }

    @Test
    public void loginSwitchQuitAndExitAreReportedUnavailable() {
        startGame();
        // Each of the login-flow checks answers false. The nativeCall line shows that the JNI
        // shadow gives the same answer.
        assertFalse(UniIndeSDK.getInstance().isLoginValid());
        assertFalse(UniIndeSDK.getInstance().isSwitchAccountValid());
        assertFalse(UniIndeSDK.getInstance().isQuitLoginValid());
        assertFalse(UniIndeSDK.getInstance().isExitValid());
        assertEquals(false, ShadowUniIndeJni.nativeCall("isLoginValid"));
        assertFalse(UniIndeSDK.getInstance().isLinkPhoneValid());
        assertTrue(UniIndeSDK.getInstance().isGiftCodeValid());

        // a login config hands what was set on to a builder
        LoginConfig.Builder copy = new LoginConfig.Builder();
        // Copying a built config into a new builder carries both the value and its has-set flag.
        new LoginConfig.Builder().setNeedActivationCode(true).build().copyToBuilder(copy);
        assertTrue(copy.build().hasSetNeedActivationCode);
        assertTrue(copy.build().needActivationCode);
    }
}
