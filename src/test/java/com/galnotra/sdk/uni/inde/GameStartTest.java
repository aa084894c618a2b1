/*
 * Tests the game-start flow against the test backend. The first onGameStart, sent through the
 * native bridge, hands the game its saved record and the purchases already reported, and it
 * queries the phone link. Later starts send only the phone-link query. Record tests check that
 * saveRecord uploads the text and that a later load returns it unchanged. They also check what
 * happens to saves made while the first download has failed. Each step waits by idling the main
 * looper until the backend's request log, the recorded native calls or a local result list shows
 * the effect.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GameStartTest extends GameTestBase {

    /**
     * Reports a paid order for the item through the proxy, with order id "order-" plus the item
     * id. It waits until the backend has logged the single-pay report, so a following start can
     * return the item as resumed.
     */
    private void buy(final String itemId) {
        proxy().reportPaySuccToServer(activity, itemId, "order-" + itemId, null);
        idleUntil(() -> backend.requests().contains("POST /pay/new_report_single_pay"));
    }

    @Test
    public void firstGameStartGivesBackTheRecordAndThePurchases() throws Exception {
        startGame();
        final List<Boolean> saved = new ArrayList<Boolean>();
        // A record is saved first so that the first start has something to pass to
        // onGameRecordCallback.
        WrapHttpsHelper.getInstance().saveGameInfoToServer("level=7", saved::add);
        idleUntil(() -> !saved.isEmpty());
        buy("in_gem_60");

        ShadowUniIndeJni.nativeCall("onGameStart");
        assertEquals("level=7", ShadowUniIndeJni.awaitCalls("onGameRecordCallback", 1, 5000).get(0)[0]);
        Object[] resumed = ShadowUniIndeJni.awaitCalls("onPurchaseResumedCallback", 1, 5000).get(0);
        // The resumed callback's first argument is a JSON array of item ids, and the item reported
        // by buy must be in it.
        assertEquals("in_gem_60", new JSONArray((String) resumed[0]).getString(0));
        idleUntil(() -> backend.requests().contains("POST /bind/query_phone"));
        assertTrue(UniIndeSDK.getInstance().shouldShowLinkPhoneButton());

        // a later start asks for the phone link only
        ShadowUniIndeJni.reset();
        // Waiting for the install report keeps it from arriving after the request count is taken
        // and being counted as a request from this start.
        idleUntil(() -> !backend.events().isEmpty()); // the install report, sent at the start, is in
        int before = backend.requests().size();
        UniIndeSDK.getInstance().onGameStart(activity);
        idleUntil(() -> backend.requests().size() > before);
        // One more idle lets any further request from this start reach the log, so the exact-size
        // check below would catch it.
        idle();
        assertEquals("POST /bind/query_phone", backend.requests().get(before));
        assertEquals(before + 1, backend.requests().size());
        // The earlier reset cleared all recorded native calls, so an empty list means this start
        // sent neither a record nor a purchase callback.
        assertTrue(ShadowUniIndeJni.calls().isEmpty());
    }

    @Test
    public void aLinkedPhoneHidesTheLinkButton() {
        startGame();
        final List<String> answers = new ArrayList<String>();
        // Requests a code for the number and then verifies it with the code the backend issued.
        // Both replies land in answers, and the second must be "success".
        WrapHttpsHelper.getInstance().postPhoneNumRequest("13800000000", answers::add);
        idleUntil(() -> backend.smsCode("13800000000") != null);
        WrapHttpsHelper.getInstance().postVerficationCodeRequest("13800000000", backend.smsCode("13800000000"), answers::add);
        idleUntil(() -> answers.size() == 2);
        assertEquals("success", answers.get(1));

        UniIndeSDK.getInstance().onGameStart(activity);
        // The hidden button is polled for because the phone query started by onGameStart answers
        // asynchronously.
        idleUntil(() -> !UniIndeSDK.getInstance().shouldShowLinkPhoneButton());
    }

    @Test(timeout = 30000)
    public void saveRecordUploadsTheGzippedRecordForALaterDownload() {
        startGame();
        // The record holds non-ASCII characters, so the round trip also checks that the text
        // survives encoding.
        UniIndeSDK.getInstance().saveRecord("{\"level\":7,\"name\":\"玩家\"}");
        idleUntil(20000, () -> backend.requests().contains("POST /record/upload"));
        assertArrayEquals(new Object[]{true, "{\"level\":7,\"name\":\"玩家\"}"}, loadedRecord());
    }

    /** The record the server gives back now, as the load's {success, data}. */
    private static Object[] loadedRecord() {
        final List<Object[]> loaded = new ArrayList<Object[]>();
        // Calls the start-time load directly, without the native bridge, and keeps the first
        // callback as {ok, data}.
        WrapHttpsHelper.getInstance().onGameStartLoadSave((ok, data) -> loaded.add(new Object[]{ok, data}));
        idleUntil(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    private int uploads() {
        // Counts every logged upload, duplicates included.
        return java.util.Collections.frequency(backend.requests(), "POST /record/upload");
    }

    @Test(timeout = 30000)
    public void aFailedFirstLoadIsTriedAgainAndOnlyTheNewestWaitingSaveGoesUp() throws Exception {
        startGame();
        final List<Boolean> saved = new ArrayList<Boolean>();
        WrapHttpsHelper.getInstance().saveGameInfoToServer("level=7", saved::add);
        idleUntil(() -> !saved.isEmpty());
        // Makes the next download fail once, so the first start's record load fails.
        backend.failNext("/record/download", 1);
        ShadowUniIndeJni.nativeCall("onGameStart");
        idleUntil(() -> backend.requests().contains("POST /record/download"));
        UniIndeSDK.getInstance().saveRecord("level=8");
        UniIndeSDK.getInstance().saveRecord("level=9");

        // the record is still asked for at the next start; the saves wait for it, then the newest goes up
        ShadowUniIndeJni.nativeCall("onGameStart");
        assertEquals("level=7", ShadowUniIndeJni.awaitCalls("onGameRecordCallback", 1, 5000).get(0)[0]);
        // Two uploads in all, a 300 ms pause with no third, and a loaded record of level=9
        // together show that only the newest waiting save was sent.
        idleUntil(() -> uploads() == 2);
        Thread.sleep(300);
        assertEquals(2, uploads());
        assertEquals("level=9", loadedRecord()[1]);

        // once loaded, a save goes up at once
        UniIndeSDK.getInstance().saveRecord("level=10");
        // After a successful load, a fresh save must reach the backend within three seconds.
        idleUntil(3000, () -> uploads() == 3);
    }
}
