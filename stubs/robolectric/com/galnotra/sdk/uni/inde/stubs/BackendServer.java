/*
 * Stand-in for the SDK backend servers (not part of this SDK): one HTTPS server on 127.0.0.1 for
 * every host the code names (stubs/hosts points them here, stubs/trust.p12 trusts its
 * certificate), on the debug ports 7443, 9443 and 443. It answers the paths the SDK posts to from
 * its own small state, in the form BaseUniIndeProxy.JsonResponse reads: a JSON object, or
 * {"error":{"code":N,"message":"..."}}.
 */
package com.galnotra.sdk.uni.inde.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements HttpHandler {
    private static final int[] PORTS = {7443, 9443, 443};
    private static BackendServer sInstance;

    /** A gift code of the table: its reward, and what makes it refused. */
    public static final class GiftCode {
        final String reward;
        final String channel;
        final boolean expired;
        final boolean batchExpired;
        boolean used;

        /**
         * @param channel the only channel it serves, null for any
         */
        public GiftCode(String reward, String channel, boolean expired, boolean batchExpired) {
            this.reward = reward;
            this.channel = channel;
            this.expired = expired;
            this.batchExpired = batchExpired;
        }
    }

    private final Random mRandom = new Random();
    private int mSerial = 1000;
    private String mCdkeyToken;
    private final Map<String, Map<String, String>> mOpenOrders = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<String>> mBought = new HashMap<String, List<String>>();
    private final Map<String, String> mSentCodes = new HashMap<String, String>();
    private final Map<String, Long> mCodeSentAt = new HashMap<String, Long>();
    private final Map<String, String> mPhoneOwners = new HashMap<String, String>();
    private final Map<String, String> mRecords = new HashMap<String, String>();
    private final Map<String, GiftCode> mGiftCodes = new HashMap<String, GiftCode>();
    private final List<Map<String, String>> mEvents = new ArrayList<Map<String, String>>();
    private final Map<String, Integer> mFailures = new HashMap<String, Integer>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final List<String> mRequests = new ArrayList<String>();

    /**
     * The running server, started on first use; its state is emptied.
     */
    public static synchronized BackendServer start() {
        if (sInstance == null) {
            BackendServer backend = new BackendServer();
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/server.p12")) {
                    keyStore.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                for (int port : PORTS) {
                    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    server.createContext("/", backend);
                    server.start();
                }
            } catch (Exception e) {
                // one Robolectric sandbox only can hold the ports: run the tests that use it in one
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            sInstance = backend;
        }
        sInstance.clear();
        return sInstance;
    }

    private synchronized void clear() {
        mOpenOrders.clear();
        mBought.clear();
        mSentCodes.clear();
        mCodeSentAt.clear();
        mPhoneOwners.clear();
        mRecords.clear();
        mGiftCodes.clear();
        mEvents.clear();
        mFailures.clear();
        mFiles.clear();
        mRequests.clear();
        mCdkeyToken = null;
    }

    /** The token gift code requests are signed with. */
    public synchronized void setCdkeyToken(String token) {
        mCdkeyToken = token;
    }

    public synchronized void addGiftCode(String code, GiftCode giftCode) {
        mGiftCodes.put(code, giftCode);
    }

    /** The code the last /bind/send_code sent to the phone, as the SMS would show it. */
    public synchronized String smsCode(String phone) {
        return mSentCodes.get(phone);
    }

    /** The next requests to the path answer HTTP 500. */
    public synchronized void failNext(String path, int times) {
        mFailures.put(path, times);
    }

    /** A file served to GET at the path. */
    public synchronized void putFile(String path, byte[] content) {
        mFiles.put(path, content);
    }

    /** The events and install reports posted, oldest first, with the path under "path". */
    public synchronized List<Map<String, String>> events() {
        return new ArrayList<Map<String, String>>(mEvents);
    }

    /** The request lines seen, "METHOD path", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] answer;
        synchronized (this) {
            mRequests.add(exchange.getRequestMethod() + " " + path);
            Integer failures = mFailures.get(path);
            if (failures != null && failures > 0) {
                mFailures.put(path, failures - 1);
                status = 500;
                answer = new byte[0];
            } else if ("GET".equals(exchange.getRequestMethod())) {
                answer = mFiles.get(path);
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                try {
                    answer = answer(path, parseForm(body)).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        String uid = p.containsKey("plat_uid") ? p.get("plat_uid") : p.get("device_id");
        switch (path) {
            case "/pay/apply_order_id":
            case "/pay/apply": {
                if (p.containsKey("order_money") && !(Integer.parseInt(p.get("order_money")) > 0)) {
                    return error(1201, "invalid order money");
                }
                String serial = String.valueOf(++mSerial);
                Map<String, String> order = new HashMap<String, String>(p);
                order.put("serial", serial);
                order.put("uid", uid);
                mOpenOrders.put(serial, order);
                return success().put("serial", serial);
            }
            case "/pay/new_report_single_pay": {
                bought(uid).add(p.get("item_id"));
                mOpenOrders.remove(p.get("order_id"));
                return success();
            }
            case "/pay/new_query_single_pay": {
                JSONArray items = new JSONArray();
                for (String item : bought(uid)) {
                    items.put(new JSONObject().put("item_id", item));
                }
                return success().put("data", items);
            }
            case "/pay/query_pay_detail":
            case "/api/sdk/pay/query_single_charge_detail": {
                JSONArray orders = new JSONArray();
                for (Map<String, String> order : mOpenOrders.values()) {
                    if (order.get("uid") != null && order.get("uid").equals(uid)) {
                        orders.put(new JSONObject().put("serial", order.get("serial"))
                                .put("order_money", order.get("order_money")).put("ext", order.get("ext")));
                    }
                }
                return success().put("data", orders);
            }
            case "/auth": {
                if (p.get("plat_token") == null || p.get("plat_token").isEmpty()) {
                    return error(1011, "token invalid");
                }
                return success().put("plat_uin", p.get("plat_uin")).put("plat_token", p.get("plat_token"));
            }
            case "/bind/send_code": {
                String phone = p.get("phone");
                Long sentAt = mCodeSentAt.get(phone);
                if (sentAt != null && System.currentTimeMillis() - sentAt < 60000) {
                    return error(1002, "too many requests");
                }
                mSentCodes.put(phone, String.format("%06d", mRandom.nextInt(1000000)));
                mCodeSentAt.put(phone, System.currentTimeMillis());
                return success();
            }
            case "/bind/verify_code": {
                String phone = p.get("phone");
                String owner = mPhoneOwners.get(phone);
                if (owner != null && !owner.equals(p.get("android_id"))) {
                    return error(1102, "phone bound to another account");
                }
                if (phone == null || !String.valueOf(p.get("code")).equals(mSentCodes.get(phone))) {
                    return error(1101, "wrong code");
                }
                mPhoneOwners.put(phone, p.get("android_id"));
                mSentCodes.remove(phone);
                return success();
            }
            case "/bind/query_phone": {
                if (mPhoneOwners.containsValue(p.get("android_id"))) {
                    return success();
                }
                return error(1103, "no phone bound");
            }
            case "/record/upload": {
                mRecords.put(p.get("android_id"), p.get("record"));
                return success();
            }
            case "/record/download": {
                String record = mRecords.get(p.get("android_id"));
                return success().put("record", record == null ? "" : record);
            }
            case "/cdkey/cp/consume":
                return consumeGiftCode(p);
            case "/log/report":
            case "/log/install": {
                Map<String, String> event = new HashMap<String, String>(p);
                event.put("path", path);
                mEvents.add(event);
                return success();
            }
            default:
                return error(404, "unknown path " + path);
        }
    }

    private JSONObject consumeGiftCode(Map<String, String> p) throws JSONException {
        TreeMap<String, String> signed = new TreeMap<String, String>(p);
        signed.remove("sig");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (!md5(text + String.valueOf(mCdkeyToken)).equals(p.get("sig"))) {
            return error(100, "bad signature");
        }
        GiftCode code = mGiftCodes.get(p.get("cdkey"));
        if (code == null) {
            return error(101, "code not found");
        }
        if (code.used) {
            return error(152, "code used");
        }
        if (code.expired) {
            return error(153, "code expired");
        }
        if (code.channel != null && !code.channel.equals(p.get("channel_id"))) {
            return error(154, "wrong channel");
        }
        if (code.batchExpired) {
            return error(155, "batch expired");
        }
        code.used = true;
        return success().put("reward", code.reward);
    }

    private List<String> bought(String uid) {
        List<String> items = mBought.get(uid);
        if (items == null) {
            items = new ArrayList<String>();
            mBought.put(uid, items);
        }
        return items;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A form body, gzipped or not (a gzipped body is told by its magic bytes). */
    static Map<String, String> parseForm(byte[] body) throws IOException {
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
