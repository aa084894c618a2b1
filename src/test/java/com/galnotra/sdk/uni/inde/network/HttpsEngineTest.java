/*
 * Tests HttpsEngine against the BackendServer stub on the staging host, port 7443. It covers async
 * and sync POST and GET, retrying failed statuses, gzipped bodies, failing with no network, the
 * ProxyCheckRequestListener filter, and image download through WrapHttpsHelper. Async results land
 * in the results list through one shared listener, and result(n) polls until the n-th entry
 * appears.
 */
package com.galnotra.sdk.uni.inde.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.stubs.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpsEngineTest {
    private static final String HOST = "staging.sdk-backend.example";
    private BackendServer backend;
    private HttpsEngine engine;
    /**
     * A copy-on-write list, because the listener may add results on another thread while the test
     * thread reads them.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();
    /**
     * On success, records the HTTP code and the body. On failure, records the code and the
     * exception.
     */
    private final HttpsEngine.HttpRequestListener listener = new HttpsEngine.HttpRequestListener() {
        @Override
        public void onSuccess(int code, String response, Bundle extra) {
            results.add(new Object[]{code, response});
        }

        @Override
        public void onFail(int code, Exception e, Bundle extra) {
            results.add(new Object[]{code, e});
        }
    };

    @Before
    public void setUp() {
        backend = BackendServer.start();
        engine = new HttpsEngine();
        engine.onCreate(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls every 10 ms, for up to 5 s, until at least count results exist, then returns the
     * count-th one (1-based). If the wait runs out, get throws IndexOutOfBoundsException.
     */
    private Object[] result(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return results.get(count - 1);
    }

    private static Map<String, String> auth(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("plat_uin", "u1");
        params.put("plat_token", token);
        return params;
    }

    @Test
    public void postAndGetAsyncAndSync() throws Exception {
        // Returns true here, once the request is under way. The offline and empty-path cases below
        // return false.
        assertTrue(engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t1"), null, listener));
        assertEquals(200, result(1)[0]);
        // The auth response carries the posted token back, which shows the parameters reached the
        // backend.
        assertTrue(((String) result(1)[1]).contains("\"plat_token\":\"t1\""));

        HttpsEngine.Response sync = engine.postHttpRequestSync(new URL("https", HOST, 7443, "/auth"),
                HttpsEngine.buildRequestParams(auth("t2")), null, 0, false);
        assertTrue(sync.isSuccess());
        assertTrue(sync.getResponseMsg().contains("\"plat_token\":\"t2\""));

        // putFile makes the stub serve those bytes for a GET of that path.
        backend.putFile("/cdn/note.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", engine.getHttpRequestSync(new URL("https", HOST, 7443, "/cdn/note.txt"), null, 0).getResponseMsg());
        engine.getHttpRequestAsync("https", HOST, 7443, "/cdn/note.txt", null, null, listener);
        assertEquals("hello", result(2)[1]);
        engine.getHttpRequestAsync("https", HOST, 7443, "/cdn/none.txt", null, null, listener);
        // A missing file reaches onFail with code 404.
        assertEquals(404, result(3)[0]);
    }

    @Test
    public void aFailingStatusIsRetriedUpToTheCount() throws Exception {
        // The next two /auth calls fail. With a retry count of 2 there are three attempts, and the
        // third succeeds.
        backend.failNext("/auth", 2);
        engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t"), null, 2, listener);
        assertEquals(200, result(1)[0]);

        backend.failNext("/auth", 2);
        // A retry count of 1 gives two attempts, both failing, so 500 is reported once. The pause
        // and the size check show that no further callback follows.
        engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t"), null, 1, listener);
        assertEquals(500, result(2)[0]);
        Thread.sleep(200);
        assertEquals(2, results.size());

        backend.failNext("/auth", 1);
        // The sync call, given 0 here, makes one attempt, and it fails.
        assertEquals(500, engine.postHttpRequestSync(new URL("https", HOST, 7443, "/auth"), "", null, 0, false).getResponseCode());
        // 3 + 2 + 1 attempts make six POSTs in all.
        assertEquals(Collections.nCopies(6, "POST /auth"), backend.requests());
    }

    @Test
    public void aGzippedBodyArrivesWhole() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", "zipped");
        // The final true gzips the body. The backend still logs the event it contains, so the body
        // arrived intact.
        engine.postHttpRequestAsync("https", HOST, 7443, "/log/report", params, null, listener, true);
        assertEquals(200, result(1)[0]);
        assertEquals("zipped", backend.events().get(0).get("event"));
    }

    @Test
    public void noNetworkFailsWithMinus2() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the engine sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t"), null, listener));
        // The -2 failure is already recorded when the call returns, so it is read without waiting.
        assertEquals(-2, results.get(0)[0]);
        assertNull(engine.getHttpRequestSync(new URL("https", HOST, 7443, "/cdn/a"), null, 0));
        assertFalse(engine.postHttpRequestAsync("https", HOST, 7443, "", auth("t"), null, listener));
        // None of the offline attempts reached the backend.
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void proxyCheckListenerPassesOnlySuccessOn() throws Exception {
        // Wraps the shared listener. A success is passed on, and in this test a failure is not.
        ProxyCheckRequestListener proxy = new ProxyCheckRequestListener(listener, 7443, "/auth", auth("t"));
        engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t"), null, proxy);
        assertEquals(200, result(1)[0]);
        backend.failNext("/auth", 1);
        engine.postHttpRequestAsync("https", HOST, 7443, "/auth", auth("t"), null, proxy);
        Thread.sleep(500);
        // After the failing request, no second result arrives within 500 ms.
        assertEquals(1, results.size());
    }

    @Test
    public void loadImageFromCdnSavesAJpeg() throws Exception {
        // A solid blue 40x30 PNG is served from the CDN path.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.putFile("/cdn/pic.png", png.toByteArray());
        WrapHttpsHelper.getInstance().init(RuntimeEnvironment.getApplication(), SDKType.TYPE_GOOGLE_PREPAY);
        final File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        WrapHttpsHelper.getInstance().loadImageFromCDN("https://localhost:9443/cdn/pic.png", saved.getPath(),
                (ok, path) -> results.add(new Object[]{ok, path}));
        assertArrayEquals(new Object[]{true, saved.getPath()}, result(1));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // JPEG files begin with the bytes 0xFF 0xD8, so the PNG source was saved as a JPEG at the
        // asked path.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, head);
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        WrapHttpsHelper.getInstance().loadImageFromCDN("https://localhost:9443/cdn/none.png", saved.getPath(),
                (ok, path) -> results.add(new Object[]{ok, path}));
        // A missing image reports false, still with the asked path.
        assertArrayEquals(new Object[]{false, saved.getPath()}, result(2));
    }
}
