/*
 * Wraps another HttpRequestListener and relays results to it: onSuccess runs an empty hook, then
 * forwards code, body and extra unchanged. The constructors keep the wrapped listener plus a port,
 * a file and a request body, which is either given as a string or built from a map by
 * buildRequestParams.
 */
package com.galnotra.sdk.uni.inde.network;

import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyCheckRequestListener implements HttpsEngine.HttpRequestListener {
    private HttpsEngine.HttpRequestListener mProxy;
    private String mFile;
    private String mBody;
    private int mPort;

    private boolean mIsHttps;
    private static String TAG;

    public ProxyCheckRequestListener(HttpsEngine.HttpRequestListener proxy, int port, String file,
                                     Map<String, String> bParams) {
        // The map is first turned into a form string; a null map yields a null body.
        this(proxy, port, file, buildRequestParams(bParams));
    }

    public ProxyCheckRequestListener(HttpsEngine.HttpRequestListener proxy, int port, String file, String param) {

        this.mProxy = proxy;
        this.mFile = file;
        this.mBody = param;
        this.mPort = port;
        // mFile, mBody, mPort and mIsHttps are only stored. No method reads them.
        this.mIsHttps = true;
    }

    @Override
    public void onSuccess(int errCode, String response, Bundle extra) {
        // The hook runs before the wrapped listener sees the result; mProxy must be non-null here.
        callProxyOnSucess();
        this.mProxy.onSuccess(errCode, response, extra);
    }

    /**
     * The body is empty, so failures reported to this wrapper never reach the wrapped listener.
     */
    @Override
    public void onFail(int errCode, Exception e, Bundle extra) {
    }

    private void callProxyOnSucess() {

    }

    public static String buildRequestParams(Map<String, String> bParams) {
        return buildRequestParams(bParams, false, true);
    }

    /**
     * Joins entries in the key set's iteration order with "&" and skips null keys. For example,
     * {a:"x y"} gives "a=x+y", or a="x+y" with quoting on. A null map gives null, and an empty map
     * gives "".
     */
    public static String buildRequestParams(Map<String, String> bParams,
                                            boolean bQuoteEachItem, boolean bEncode) {
        if (bParams == null) {
            return null;
        }

        Set<String> bKeySet = bParams.keySet();
        if (bKeySet == null) {
            return null;
        }

        StringBuilder bBuilder = new StringBuilder();
        String bKey = null;
        String bValue = null;
        boolean bFirstWrite = true;

        Iterator<String> bIter = bKeySet.iterator();
        while (bIter.hasNext()) {
            bKey = bIter.next();
            if (bKey != null) {
                if (bFirstWrite) {
                    bFirstWrite = false;
                } else {
                    bBuilder.append("&");
                }
                if (bEncode) {
                    try {
                        bBuilder.append(URLEncoder.encode(bKey, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // If encoding fails, the key text is left out, but the "&" before it has
                        // already been written.
                        Log.w(TAG, "warning:", e);
                    }
                } else {
                    bBuilder.append(bKey);
                }
                bValue = bParams.get(bKey);
                // A null value writes the key alone with no "=", so {b:null} gives "b".
                if (bValue != null) {
                    bBuilder.append("=");
                    if (bQuoteEachItem) {
                        bBuilder.append("\"");
                    }
                    if (bEncode) {
                        try {
                            bBuilder.append(URLEncoder.encode(bValue, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.w(TAG, "warning:", e);
                        }
                    } else {
                        bBuilder.append(bValue);
                    }
                    if (bQuoteEachItem) {
                        bBuilder.append("\"");
                    }
                }
            }
        }

        return bBuilder.toString();
    }
}
