/*
 * Sends the SDK's phone-binding, redemption-code and save-game requests over HTTPS through a
 * shared HttpsEngine, and also downloads images to files. getInstance hands out one lazily created
 * instance, and init must run on it first: it creates the engine and reads the debug flag and app
 * id from application metadata. The server request methods each build a map of string form fields
 * and pass it to one of the private post helpers. They then turn the engine's success or failure
 * callback into a call on the caller's listener. Save data is gzip-compressed and Base64-encoded
 * on worker threads before upload, and uncompress reverses that for downloaded records, so several
 * listeners are called off the caller's thread.
 */
package com.galnotra.sdk.uni.inde.network;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.User;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class WrapHttpsHelper {

    /**
     * Lazily created shared instance. init writes mApplication and sdkType through this field, so
     * it must already exist when init runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static WrapHttpsHelper mWrapHttpsHelper;
    private Application mApplication;
    private HttpsEngine mHttpsEngine;
    private SDKType sdkType;
    /**
     * Set by init. The post helpers use it to pick between the two hosts and ports.
     */
    public Boolean mIsDebug;
    /**
     * Set by init, with 0 passed as the fallback. It is sent as app_id and also prefixes
     * player_uuid in redemption requests.
     */
    public Integer mAppId;

    /**
     * Creates the instance on the first call and returns that same object afterwards. Requests
     * still need init to have run on it.
     */
    public static WrapHttpsHelper getInstance() {
        if (mWrapHttpsHelper == null)
            mWrapHttpsHelper = new WrapHttpsHelper();
        return mWrapHttpsHelper;
    }

    /**
     * Must be called on the instance returned by getInstance, because the application and sdkType
     * are stored through the static field rather than through this. The request methods
     * dereference mHttpsEngine, sdkType and mIsDebug, so init has to come before any of them.
     */
    public void init(Application application, SDKType sdkType) {
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);

        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
        mWrapHttpsHelper.mApplication = application;
        mWrapHttpsHelper.sdkType = sdkType;
    }

    /**
     * Returns null until init has created the engine.
     */
    public HttpsEngine getHttpEngine() {
        if (mHttpsEngine != null) {
            return mHttpsEngine;
        } else {
            return null;
        }
    }

    /**
     * Posts to the debug host on port 9443 when mIsDebug is true, and to the other host on 443
     * otherwise. The listener receives the parsed JSON on success, or a code and message on
     * failure.
     */
    private void postLilithRequest(String bizUrl, Map<String, String> bizParams, Bundle innerParams, BaseUniIndeProxy.LilithRequestListener lilithRequestListener) {
        mHttpsEngine.postHttpRequestAsync(
                "https",
                mIsDebug ? "apptest.sdk-host.example" : "single.sdk-host.example",
                mIsDebug ? 9443 : 443,
                bizUrl,
                bizParams,
                innerParams,
                lilithRequestListener);
    }
    /**
     * Same host choice as the overload above, plus an upload flag that is forwarded unchanged to
     * the engine. Only saveGameInfoToServer uses this overload, and it passes false.
     */
    private void postLilithRequest(String bizUrl, Map<String, String> bizParams, Bundle innerParams, BaseUniIndeProxy.LilithRequestListener lilithRequestListener, boolean upload) {
        mHttpsEngine.postHttpRequestAsync(
                "https",
                mIsDebug ? "apptest.sdk-host.example" : "single.sdk-host.example",
                mIsDebug ? 9443 : 443,
                bizUrl,
                bizParams,
                innerParams,
                lilithRequestListener,
                upload);
    }

    /**
     * Redemption requests always go to one fixed host on 443, whatever the debug flag says.
     */
    private void postCdkeyLilithRequest(String bizUrl, Map<String, String> bizParams, Bundle innerParams, BaseUniIndeProxy.LilithRequestListener lilithRequestListener) {
        mHttpsEngine.postHttpRequestAsync(
                "https",
                "cdkey.sdk-host.example",
                443,
                bizUrl,
                bizParams,
                innerParams,
                lilithRequestListener);
    }

    /**
     * Asks the server to send a code to the given phone number. plat_uid falls back to the Android
     * ID when the user has no id yet. Any success callback reports "success". A failure reports
     * its code as text, so code 1001 becomes "1001".
     */
    public void postPhoneNumRequest(String phoneNumber, IDialogResultListener<String> iDialogResultListener) {
        Map<String, String> request = new HashMap<>();
        request.put("plat", sdkType.getName());
        request.put("app_id", String.valueOf(mAppId));
        request.put("plat_uid", User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId());
        request.put("android_id", Utils.getAndroidId(mApplication));
        request.put("phone", phoneNumber);
        request.put("os_type", "1");

        postLilithRequest("/bind/send_code", request, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                iDialogResultListener.onDataResult("success");
            }

            @Override
            protected void onFail(int code, String msg, Bundle innerParams) {
                iDialogResultListener.onDataResult(""+code);

            }
        });
    }

    /**
     * Checks the code the user entered against the phone number. The listener hears "success" only
     * when the response's result field equals "success"; a success callback with any other result
     * produces no call. A failure reports its code as text.
     */
    public void postVerficationCodeRequest(String phoneNumber,String code, IDialogResultListener<String> iDialogResultListener) {
        Map<String, String> request = new HashMap<>();
        request.put("plat", sdkType.getName());
        request.put("plat_uid", User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId());
        request.put("app_id", String.valueOf(mAppId));
        request.put("phone", phoneNumber);
        request.put("code", code);
        request.put("os_type", "1");
        request.put("android_id", Utils.getAndroidId(mApplication));
        postLilithRequest("/bind/verify_code", request, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                if (jsonObject.optString("result").equals("success")) {
                    iDialogResultListener.onDataResult("success");
                }
            }

            @Override
            protected void onFail(int code, String msg, Bundle innerParams) {
                iDialogResultListener.onDataResult(""+code);

            }
        });
    }

    /**
     * Redeems a code. player_uuid joins the app id and user id, so app id 7 with uid "u1" gives
     * "7*1*1*u1". Both creation-time fields carry the current time in milliseconds.
     */
    public void postCDKeyCodeRequest(String cdkey, CDkeyDialogResultListener cDkeyDialogResultListener) {
        String uid = User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId();
        String player_uuid = mAppId + "*1*1*" + uid;
        Map<String, String> request = new HashMap<>();
        request.put("os_type", "1");
        request.put("channel_id", UniIndeSDK.getInstance().getChannelID(mApplication));
        request.put("player_uuid", player_uuid);
        request.put("app_id", String.valueOf(mAppId));
        request.put("openid_create_time", "" + System.currentTimeMillis());
        request.put("roleid_create_time", "" + System.currentTimeMillis());
        request.put("cdkey", cdkey);
        // getSign is evaluated before "sig" is inserted, so the signature covers only the seven
        // fields above plus the token read from metadata.
        request.put("sig", getSign(request, Utils.getMetaValue(mApplication, String.class, "lilith_uni_inde_sdk_cdkey_token")));

        postCdkeyLilithRequest("/cdkey/cp/consume", request, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                // A successful call with result "success" reports (true, isDiscount, 0, ...). Any
                // other response body reports (false, false, -1, ""), and a transport failure
                // passes the engine's code and message through.
                if (jsonObject != null && jsonObject.optString("result").equals("success")) {
                    String reward = jsonObject.optString("reward");
                    // Expects a reward shaped like "discount:80;p1:...". The first part split on
                    // ":" gives "80", the second part's text before ":" gives product id "p1", and
                    // the rate is 80 / 100.0 = 0.8.
                    if (reward.startsWith("discount")) {
                        String[] discounts = reward.split(";");
                        String discount = discounts[0].split(":")[1];
                        String product_id = discounts[1].split(":")[0];
                        double discountRate = Integer.valueOf(discount) / 100.0;
                        SharedPreferences sharedPreferences = mApplication.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                        // Stores the rate as text, for example "0.8", under the product id in a
                        // private preferences file. apply writes to disk asynchronously. Other
                        // rewards are passed back to the caller as the raw string.
                        sharedPreferences.edit().putString(product_id, discountRate + "").apply();
                        cDkeyDialogResultListener.onCdkeyResult(true, true, 0, "");
                    } else {
                        cDkeyDialogResultListener.onCdkeyResult(true, false, 0, reward);
                    }
                } else {
                    cDkeyDialogResultListener.onCdkeyResult(false, false, -1, "");
                }
            }

            @Override
            protected void onFail(int code, String msg, Bundle innerParams) {
                cDkeyDialogResultListener.onCdkeyResult(false, false, code, msg);
            }
        });
    }

    /**
     * Queries whether this device's Android ID already has a bound phone. true is reported only
     * when result equals "success", and false on a failure callback.
     */
    public void isPhoneLinkedRequest(IDialogResultListener<Boolean> iDialogResultListener) {
        Map<String, String> request = new HashMap<>();
        request.put("plat", sdkType.getName());
        request.put("app_id", String.valueOf(mAppId));
        request.put("android_id", Utils.getAndroidId(mApplication));
        request.put("os_type", "1");

        postLilithRequest("/bind/query_phone", request, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                if (jsonObject.optString("result").equals("success")) {
                    iDialogResultListener.onDataResult(true);
                }
            }

            @Override
            protected void onFail(int code, String msg, Bundle innerParams) {
                iDialogResultListener.onDataResult(false);
            }
        });
    }

    /**
     * Downloads the stored save record and decodes it with uncompress. An empty or undecodable
     * record yields (false, ""), while a failed request yields (false, "false").
     */
    public void onGameStartLoadSave(CommonResultListener<Boolean> commonResultListener) {

        Map<String, String> request = new HashMap<>();
        request.put("plat", sdkType.getName());
        request.put("app_id", String.valueOf(mAppId));
        request.put("android_id", Utils.getAndroidId(mApplication));
        request.put("os_type", "1");

        postLilithRequest("/record/download", request, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                if (jsonObject.optString("result").equals("success")) {
                    // The record is expected to be Base64 text of gzip data, the form
                    // saveGameInfoToServer uploads. The callback runs on uncompress's worker
                    // thread unless the record is empty.
                    uncompress(jsonObject.optString("record"), new IDialogResultListener<String>() {
                        @Override
                        public void onDataResult(String data) {
                            if (data.isEmpty()) {
                                commonResultListener.onDataResult(false, "");
                            } else {
                                commonResultListener.onDataResult(true, data);
                            }
                        }
                    });
                }
            }

            @Override
            protected void onFail(int code, String msg, Bundle innerParams) {
                commonResultListener.onDataResult(false, "false");
            }
        });
    }

    /**
     * Uses two threads. The second compresses and encodes the data; the first waits for that
     * result and then uploads it. Both use the class object as their lock, so the hand-off works
     * whichever thread starts first.
     */
    public void saveGameInfoToServer(String data, IDialogResultListener<Boolean> iDialogResultListener) {
        Map<String, String> request = new HashMap<>();
        // A one-element array lets both anonymous threads share the encoded result. An empty
        // string means it is not ready yet.
        String[] outStr = {""};
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop re-checks the value after each wake-up. This avoids a missed notify
                // when encoding finishes before this thread starts waiting, and covers wake-ups
                // meant for another concurrent save. If interrupted, the thread goes on with
                // whatever outStr holds.
                synchronized (WrapHttpsHelper.class) {
                    try {
                        while (outStr[0].isEmpty()) WrapHttpsHelper.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The form is built only after the wait, so the "record" field holds the finished
                // Base64 text.
                request.put("plat", sdkType.getName());
                request.put("app_id", String.valueOf(mAppId));
                request.put("android_id", Utils.getAndroidId(mApplication));
                request.put("os_type", "1");
                request.put("record", outStr[0]);
                postLilithRequest("/record/upload", request, null, new BaseUniIndeProxy.LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject, Bundle innerParams) {
                        if (jsonObject.optString("result").equals("success")) {
                            iDialogResultListener.onDataResult(true);
                        }
                    }

                    @Override
                    protected void onFail(int code, String msg, Bundle innerParams) {
                        iDialogResultListener.onDataResult(false);
                    }
                }, false);
            }
        }).start();


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Compresses the text using the platform default charset for getBytes.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = null;
                try {
                    gzip = new GZIPOutputStream(out);
                    gzip.write(data.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the gzip stream writes its trailer into out. It must happen before
                    // toByteArray below, or the data would be incomplete.
                    if (gzip != null) {
                        try {
                            gzip.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Publishes the result under the same lock the uploader waits on. notifyAll wakes
                // every waiter on the class monitor, and each one re-checks its own array.
                synchronized (WrapHttpsHelper.class) {

                    try {
                        // Base64.DEFAULT inserts line breaks into long output. uncompress decodes
                        // with the same flag.
                        outStr[0] = new String(Base64.encode(out.toByteArray(), Base64.DEFAULT), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } finally {
                        WrapHttpsHelper.class.notifyAll();
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads an image on a new thread and saves it to pathname as a JPEG. The listener is
     * called on that thread, and every outcome hands back pathname with a success flag.
     */
    public void loadImageFromCDN(String url, String pathname, CommonResultListener<Boolean> commonResultListener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set, at 5000 ms.
                    conn.setConnectTimeout(5000);
                    InputStream inputStream = conn.getInputStream();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //把请求回来的byte数组内容写入到ByteArrayOutputStream对象当中去
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = -1;
                        while ((len = inputStream.read(buf)) != -1) {
                            outStream.write(buf, 0, len);
                        }
                        outStream.close();
                        inputStream.close();
                        byte[] picture = outStream.toByteArray();
                        // decodeByteArray returns null for bytes it cannot parse as an image. That
                        // case reports false and writes no file.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                        if (bitmap == null) {
                            commonResultListener.onDataResult(false, pathname);
                            return;
                        }
                        FileOutputStream fos = new FileOutputStream(new File(pathname));
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        // Re-encodes the image as JPEG at quality 100 whatever the source format
                        // was, replacing any existing file at pathname.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                        commonResultListener.onDataResult(true, pathname);
                    } else {
                        commonResultListener.onDataResult(false, pathname);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    commonResultListener.onDataResult(false, pathname);
                } catch (IOException e) {
                    e.printStackTrace();
                    commonResultListener.onDataResult(false, pathname);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();

    }

    /**
     * Builds "key=value" pairs in ascending key order, joined by "&", and appends the secret
     * before hashing with md5Make. Parameters {b=2, a=1} with secret "K" hash the string
     * "a=1&b=2K". A null value is appended as the text "null".
     */
    private String getSign(Map<String, String> params, String cdk) {
        Map<String, String> treemap = new TreeMap<>();
        treemap.putAll(params);
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : treemap.entrySet()) {
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(entry.getValue());
            stringBuilder.append("&");
        }
        // Removes only the trailing "&". For an empty map nothing is appended, so just the secret
        // is hashed.
        if (!treemap.isEmpty()) stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        String sign = stringBuilder.toString() + cdk;
        return Utils.md5Make(sign);
    }

    /**
     * Reverses saveGameInfoToServer's encoding: Base64 decode, then gunzip, then UTF-8 text. For
     * null or empty input the listener gets "" at once on the calling thread; otherwise it is
     * called from a new thread.
     */
    public static void uncompress(String str, IDialogResultListener<String> iDialogResultListener) {
        if (str == null || str.length() == 0) {
            iDialogResultListener.onDataResult("");
            return;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] compressed = Base64.decode(str, Base64.DEFAULT);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ByteArrayInputStream in = new ByteArrayInputStream(compressed);
                    try {
                        GZIPInputStream gunzip = new GZIPInputStream(in);
                        byte[] buffer = new byte[256];
                        int n;
                        // read returns -1 at the end of the compressed stream, which ends the copy
                        // loop.
                        while ((n = gunzip.read(buffer)) >= 0) {
                            out.write(buffer, 0, n);
                        }
                        // Any IOException, such as input that is not gzip data, is reported as an
                        // empty string instead.
                        iDialogResultListener.onDataResult(out.toString("UTF-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        iDialogResultListener.onDataResult("");
                    }
                }
            }).start();
        }

    }
}
