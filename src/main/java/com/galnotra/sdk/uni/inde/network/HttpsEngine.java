package com.galnotra.sdk.uni.inde.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTP engine designed to send data to server using GET/POST method.
 */
public class HttpsEngine {
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    private ThreadPoolExecutor mExcutor = null;

    private WeakReference<Context> mContextRef;
    private static final String TAG = "HttpsEngine";
    private HandlerThread mBackupHandlerThread = null;
    private Handler mBackupHandler = null;
    private volatile boolean bDestroyed = false;

    /**
     * The defined listener to process http request
     *
     */
    public interface HttpRequestListener {
        /**
         * To notify when http request successfully.
         *
         * @param errCode    The error code in Http protocol.
         * @param response   The body of the server's response.
         * @param extra      the extra information passed from {@link HttpsEngine}
         */
        void onSuccess(int errCode, String response, Bundle extra);

        /**
         * To notify when http request fail.
         *
         * @param errCode The HTTP status code, -1 on an I/O error or -2 without network.
         * @param e       The exception occurred when do http request
         * @param extra   the extra information passed from {@link HttpsEngine}
         */
        void onFail(int errCode, Exception e, Bundle extra);
    }

    /**
     * To generate data string with the given key{String}-value{String} map,
     * this will separate each {key=value} with &.
     * <p>
     * For example, if user inserts a map like:<br>
     * key:username value:user<br>
     * key:userpwd value:password<br>
     * the returned data string will be: username=user&userpwd=password
     * </p>
     *
     * @param bParams the map which contains key{String}-value{String} data
     * @return the key-value data as ASCII string
     */
    public static String buildRequestParams(Map<String, String> bParams) {
        return buildRequestParams(bParams, false, true);
    }

    /**
     * To generate data string with the given key{String}-value{String} map,
     * this will separate each {key=value} with &.
     * <p>
     * For example, if user inserts a map like:<br>
     * key:username value:user<br>
     * key:userpwd value:password<br>
     * the returned data string will be: username=user&userpwd=password
     * </p>
     *
     * @param bParams        the map which contains key{String}-value{String} data
     * @param bQuoteEachItem a flag indicating whether to add a " around
     *                       each value.
     *                       if true, each key value will be "key="value"".
     *                       otherwise it will be key=value
     * @param bEncode        a flag indicating whether to apply url encode
     *                       to keys and values.
     * @return the key-value data as ASCII string
     */
    public static String buildRequestParams(Map<String, String> bParams,
                                            boolean bQuoteEachItem, boolean bEncode) {
        // A null map returns null, but an empty map returns an empty string. The GET overload uses
        // this difference to decide whether to append "?".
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

        // The pair order follows the map's own iteration order, which for a HashMap is
        // unspecified.
        Iterator<String> bIter = bKeySet.iterator();
        while (bIter.hasNext()) {
            bKey = bIter.next();
            // Null keys are skipped without adding a separator. A null value emits only the key,
            // with no "=": a map with a=1 and b=null gives "a=1&b".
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
                        e.printStackTrace();
                    }
                } else {
                    bBuilder.append(bKey);
                }
                bValue = bParams.get(bKey);
                if (bValue != null) {
                    bBuilder.append("=");
                    if (bQuoteEachItem) {
                        bBuilder.append("\"");
                    }
                    if (bEncode) {
                        try {
                            bBuilder.append(URLEncoder.encode(bValue, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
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

    private void writeStringToStream(String bContent, OutputStream bOutputStream) {
        // An empty or null body writes nothing, so the POST is sent with no body.
        if (!TextUtils.isEmpty(bContent) && bOutputStream != null) {
            BufferedWriter bWriter = new BufferedWriter(
                    new OutputStreamWriter(bOutputStream));
            try {
                bWriter.write(bContent);
                bWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the writer also closes the connection's output stream, which marks
                    // the request body as finished.
                    bWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void writeStringToStreamWithGzip(String bContent, OutputStream bOutputStream) {
        if (!TextUtils.isEmpty(bContent) && bOutputStream != null) {
            BufferedWriter bWriter = null;
            try {
                // The GZIPOutputStream writes its trailer only when it is closed, so the close in
                // the finally block is what completes the compressed body.
                bWriter = new BufferedWriter(
                        new OutputStreamWriter(new GZIPOutputStream(bOutputStream)));
                bWriter.write(bContent);
                bWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bWriter != null) {
                        bWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String handleInputStream(InputStream is) {
        if (is == null) {
            return null;
        }

        // readLine strips line terminators, so a multi-line body comes back with its lines joined
        // and no separators. The default charset is used.
        BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder bBuilder = new StringBuilder();
        String bLineTxt = null;

        try {
            while ((bLineTxt = bReader.readLine()) != null) {
                bBuilder.append(bLineTxt);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                bReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bBuilder.toString();
    }

    private NetworkInfo getNetworkInfo() {
        NetworkInfo bNetwork = null;
        Context bContext = null;

        if (mContextRef != null) {
            bContext = mContextRef.get();
        }
        if (bContext != null) {
            ConnectivityManager bManager = (ConnectivityManager)
                    bContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network. Once the Context
            // has been collected, this method also returns null, which callers treat the same as
            // no network.
            bNetwork = bManager.getActiveNetworkInfo();
        }
        return bNetwork;
    }

    /**
     * To start a POST http request in a asynchronized tunnel, the request will be handled
     * in a worker thread and the result is reported to the listener on that thread.
     *
     * @param bUrl     The post url
     * @param bBody    the body data for post method.
     * @param bExtra   extra information passed around
     * @param bListener a listener to report the result of http.
     * @param bMaxRetryCount Allowed max count of retry
     * @param bZipRequest whether to send http request in ZIP format.
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean postHttpRequestAsync(final URL bUrl, final String bBody, final Bundle bExtra,
                                        final HttpRequestListener bListener, final int bMaxRetryCount, final boolean bZipRequest) {
        boolean bResult = false;
        do {
            // A negative retry count is rejected before anything runs, and no listener callback is
            // made. A count of 0 means exactly one attempt.
            if (bUrl == null || bMaxRetryCount < 0) {
                break;
            }
            NetworkInfo bNetwork = getNetworkInfo();
            // With no active network, onFail is called synchronously on the caller's thread, not
            // on a worker thread, and no task is submitted.
            if (bNetwork == null) {
                if (bListener != null) {
                    // -2: no network available
                    bListener.onFail(-2, null, bExtra);
                }
                break;
            }
            // If onCreate has not been called, mExcutor is null and this call throws. onCreate
            // must precede any request.
            this.mExcutor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection bConnection = null;
                    try {
                        bConnection = (HttpURLConnection) bUrl.openConnection();
                        bConnection.setRequestMethod("POST");
                        // An empty Accept-Encoding asks the server not to compress.
                        // handleInputStream reads the body as plain text with no decompression.
                        bConnection.setRequestProperty("Accept-Encoding", "");
                        bConnection.setUseCaches(false);
                        bConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                        bConnection.setReadTimeout(READ_TIMEOUT);
                        bConnection.setDoOutput(true);
                        // The body is written before connect(). Asking for the output stream
                        // already opens the connection, so the later connect() call has no further
                        // effect.
                        OutputStream is = bConnection.getOutputStream();
                        if (bZipRequest) {
                            // The request body is gzip-compressed when bZipRequest is set, but no
                            // Content-Encoding header is set here, so the server has to know the
                            // body is gzip by other means.
                            writeStringToStreamWithGzip(bBody, is);
                        } else {
                            writeStringToStream(bBody, is);
                        }
                        bConnection.connect();
                        int bCode = bConnection.getResponseCode();
                        // Only 200 and 206 count as success, and only then is the body read. Every
                        // other status, including redirects that are not followed, goes down the
                        // error path.
                        if (bCode == HttpURLConnection.HTTP_OK || bCode == HttpURLConnection.HTTP_PARTIAL) {
                            if (bListener != null) {
                                bListener.onSuccess(bCode, handleInputStream(bConnection.getInputStream()), bExtra);
                            }
                        } else {
                            Log.e(TAG, "Http request to " + bUrl.getPath()
                                    + " error, code=" + bCode);
                            if (bMaxRetryCount > 0) {
                                // A retry does not loop in place; it submits a fresh task with the
                                // count reduced by one. With bMaxRetryCount = 2, a non-success
                                // status triggers up to 3 attempts in total. Only the last attempt
                                // reports onFail to the listener.
                                postHttpRequestAsync(bUrl, bBody, bExtra, bListener, bMaxRetryCount - 1, bZipRequest);
                            } else if (bListener != null) {
                                bListener.onFail(bCode, null, bExtra);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (bListener != null) {
                            bListener.onFail(-1, e, bExtra);
                        }
                    } finally {
                        if (bConnection != null) {
                            bConnection.disconnect();
                        }
                    }
                }
            });
            bResult = true;
        } while (false);
        return bResult;
    }

    /**
     * To start a POST http request in a synchronized tunnel. The request will be handled
     * in current thread.
     *
     * @param bUrl     The post url
     * @param bBody    the body data for post method.
     * @param bExtra   extra information passed around
     * @param bMaxRetryCount Allowed max count of retry
     * @param bZipRequest whether to send http request in ZIP format.
     * @return a Response object if HttpsEngine can try to process all parameters, otherwise null.
     */
    public Response postHttpRequestSync(URL bUrl,
                                        String bBody,
                                        Bundle bExtra,
                                        int bMaxRetryCount,
                                        boolean bZipRequest) {
        Response bResponse = null;
        do {
            if (bUrl == null || bMaxRetryCount < 0) {
                break;
            }
            NetworkInfo bNetwork = getNetworkInfo();
            // When there is no active network the method returns null instead of a Response, so
            // callers must check for null as well as isSuccess().
            if (bNetwork == null) {
                break;
            }
            HttpURLConnection bConnection = null;
            try {
                bConnection = (HttpURLConnection) bUrl.openConnection();
                bConnection.setRequestMethod("POST");
                bConnection.setRequestProperty("Accept-Encoding", "");
                bConnection.setUseCaches(false);
                bConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                bConnection.setReadTimeout(READ_TIMEOUT);
                bConnection.setDoOutput(true);
                OutputStream is = bConnection.getOutputStream();
                if (bZipRequest) {
                    writeStringToStreamWithGzip(bBody, is);
                } else {
                    writeStringToStream(bBody, is);
                }
                bConnection.connect();
                int bCode = bConnection.getResponseCode();
                if (bCode == HttpURLConnection.HTTP_OK || bCode == HttpURLConnection.HTTP_PARTIAL) {
                    bResponse = new Response(bCode, handleInputStream(bConnection.getInputStream()), bExtra, null);
                } else {
                    Log.e(TAG, "Http request to " + bUrl.getPath()
                            + " error, code=" + bCode);
                    if (bMaxRetryCount > 0) {
                        // The retry is a recursive call on the same thread. Each retry adds a
                        // stack frame and another full timeout window, up to 20 seconds (10 s
                        // connect plus 10 s read) per attempt.
                        bResponse = postHttpRequestSync(bUrl, bBody, bExtra, bMaxRetryCount - 1, bZipRequest);
                    } else {
                        bResponse = new Response(bCode, null, bExtra, null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On I/O failure the sync path reports -2 with a null extra. The async path
                // reports -1 for the same failure and uses -2 only when there is no network.
                bResponse = new Response(-2, null, null, e);
            } finally {
                if (bConnection != null) {
                    bConnection.disconnect();
                }
            }
        } while (false);
        return bResponse;
    }

    /**
     * To start a Get http request in a asynchronized tunnel, the request will be
     * handled in a worker thread and the result is reported to the listener on
     * that thread.
     *
     * @param bUrl     The url of the request.
     * @param bExtra   extra information passed around
     * @param bListener a listener to report the result of http.
     * @param bMaxRetryCount Allowed max count of retry
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean getHttpRequestAsync(final URL bUrl,
                                       final Bundle bExtra,
                                       final HttpRequestListener bListener,
                                       final int bMaxRetryCount) {
        boolean bResult = false;
        do {
            if (bUrl == null || bMaxRetryCount < 0) {
                break;
            }
            NetworkInfo bNetwork = getNetworkInfo();
            if (bNetwork == null) {
                if (bListener != null) {
                    // -2: no network available
                    bListener.onFail(-2, null, bExtra);
                }
                break;
            }
            this.mExcutor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection bConnection = null;
                    try {
                        bConnection = (HttpURLConnection) bUrl.openConnection();
                        bConnection.setRequestMethod("GET");
                        bConnection.setRequestProperty("Accept-Encoding", "");
                        bConnection.setUseCaches(false);
                        bConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                        bConnection.setReadTimeout(READ_TIMEOUT);
                        bConnection.connect();
                        int bCode = bConnection.getResponseCode();
                        if (bCode == HttpURLConnection.HTTP_OK || bCode == HttpURLConnection.HTTP_PARTIAL) {
                            if (bListener != null) {
                                bListener.onSuccess(bCode, handleInputStream(bConnection.getInputStream()), bExtra);
                            }
                        } else {
                            Log.e(TAG, "Http request to " + bUrl.getPath()
                                    + " error, code=" + bCode);
                            if (bMaxRetryCount > 0) {
                                getHttpRequestAsync(bUrl, bExtra, bListener, bMaxRetryCount - 1);
                            } else if (bListener != null) {
                                bListener.onFail(bCode, null, bExtra);
                            }
                        }
                    } catch (IOException e) {
                        if (bListener != null) {
                            bListener.onFail(-1, e, bExtra);
                        }
                    } finally {
                        if (bConnection != null) {
                            bConnection.disconnect();
                        }
                    }
                }
            });
            bResult = true;
        } while (false);
        return bResult;
    }

    /**
     * To start a Get http request in a synchronized tunnel, the request will be
     * handled in current thread.
     *
     * @param bUrl     The url of the request.
     * @param bExtra   extra information passed around
     * @param bMaxRetryCount Allowed max count of retry
     * @return a Response object if HttpsEngine can try to process all parameters, otherwise null.
     */
    public Response getHttpRequestSync(URL bUrl, Bundle bExtra, int bMaxRetryCount) {
        Response bResponse = null;
        do {
            if (bUrl == null || bMaxRetryCount < 0) {
                break;
            }
            NetworkInfo bNetwork = getNetworkInfo();
            if (bNetwork == null) {
                break;
            }
            HttpURLConnection bConnection = null;
            try {
                bConnection = (HttpURLConnection) bUrl.openConnection();
                bConnection.setRequestMethod("GET");
                bConnection.setRequestProperty("Accept-Encoding", "");
                bConnection.setUseCaches(false);
                bConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                bConnection.setReadTimeout(READ_TIMEOUT);
                bConnection.connect();
                int bCode = bConnection.getResponseCode();
                if (bCode == HttpURLConnection.HTTP_OK || bCode == HttpURLConnection.HTTP_PARTIAL) {
                    bResponse = new Response(bCode, handleInputStream(bConnection.getInputStream()), bExtra, null);
                } else {
                    Log.e(TAG, "Http request to " + bUrl.getPath()
                            + " error, code=" + bCode);
                    if (bMaxRetryCount > 0) {
                        bResponse = getHttpRequestSync(bUrl, bExtra, bMaxRetryCount - 1);
                    } else {
                        bResponse = new Response(bCode, null, bExtra, null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                bResponse = new Response(-2, null, null, e);
            } finally {
                if (bConnection != null) {
                    bConnection.disconnect();
                }
            }
        } while (false);
        return bResponse;
    }

    /**
     * To start a POST http request in a asynchronized tunnel, the request will be handled
     * in a worker thread and the result is reported to the listener on that thread.
     *
     * @param protocol The protocol string, an known protocol is "https"
     * @param host     The host string, such as "www.google.com"
     * @param file     The file string, such as "/login.php"
     * @param bParams  data parameter contained with the POST method.
     * @param bExtra   extra information passed around
     * @param bListener a listener to report the result of http.
     * @param port port to connect
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file,
                                        Map<String, String> bParams, Bundle bExtra, HttpRequestListener bListener) {
        boolean bResult = false;
        do {
            if (TextUtils.isEmpty(protocol) ||
                    TextUtils.isEmpty(host) ||
                    TextUtils.isEmpty(file)) {
                break;
            }
            try {
                URL bUrl = new URL(protocol, host, port, file);
                // This overload never retries and never gzips. The form-encoded params are sent as
                // the POST body.
                bResult = postHttpRequestAsync(bUrl, buildRequestParams(bParams), bExtra, bListener, 0, false);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (bListener != null) {
                    bListener.onFail(-1, e, bExtra);
                }
                bResult = false;
            }
        } while (false);
        return bResult;
    }

    /**
     * To start a POST http request in a asynchronized tunnel, the request will be handled
     * in a worker thread and the result is reported to the listener on that thread.
     *
     * @param protocol The protocol string, an known protocol is "https"
     * @param host     The host string, such as "www.google.com"
     * @param file     The file string, such as "/login.php"
     * @param bParams  data parameter contained with the POST method.
     * @param bExtra   extra information passed around
     * @param bMaxRetryCount Allowed max count of retry
     * @param bListener a listener to report the result of http.
     * @param port port to connect
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file,
                                        Map<String, String> bParams, Bundle bExtra, int bMaxRetryCount,
                                        HttpRequestListener bListener) {
        boolean bResult = false;
        do {
            if (TextUtils.isEmpty(protocol) ||
                    TextUtils.isEmpty(host) ||
                    TextUtils.isEmpty(file) ||
                    bMaxRetryCount < 0) {
                break;
            }
            try {
                URL bUrl = new URL(protocol, host, port, file);
                bResult = postHttpRequestAsync(bUrl, buildRequestParams(bParams), bExtra, bListener, bMaxRetryCount, false);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (bListener != null) {
                    bListener.onFail(-1, e, bExtra);
                }
                bResult = false;
            }
        } while (false);
        return bResult;
    }

    /**
     * To start a POST http request in a asynchronized tunnel, the request will be handled
     * in a worker thread and the result is reported to the listener on that thread.
     *
     * @param protocol The protocol string, an known protocol is "https"
     * @param host     The host string, such as "www.google.com"
     * @param file     The file string, such as "/login.php"
     * @param bParams  data parameter contained with the POST method.
     * @param bExtra   extra information passed around
     * @param bListener a listener to report the result of http.
     * @param bZipRequest whether to send request in ZIP format.
     * @param port port to connect
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file,
                                        Map<String, String> bParams, Bundle bExtra, HttpRequestListener bListener, boolean bZipRequest) {
        boolean bResult = false;
        do {
            if (TextUtils.isEmpty(protocol) ||
                    TextUtils.isEmpty(host) ||
                    TextUtils.isEmpty(file)) {
                break;
            }
            try {
                URL bUrl = new URL(protocol, host, port, file);
                bResult = postHttpRequestAsync(bUrl, buildRequestParams(bParams), bExtra, bListener, 0, bZipRequest);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (bListener != null) {
                    bListener.onFail(-1, e, bExtra);
                }
                bResult = false;
            }
        } while (false);
        return bResult;
    }


    /**
     * To start a Get http request in a asynchronized tunnel, the request will be
     * handled in a worker thread and the result is reported to the listener on
     * that thread.
     *
     * @param protocol The http_request protocol, such as "http" or "https"
     * @param host     The host to connect to, such as "www.google.com"
     * @param file     The file name, such as "/login.php"
     * @param bParams  access parameters associate with the get method.
     * @param bExtra   extra information passed around
     * @param bListener a listener to report the result of http.
     * @param port port to connect
     * @return true if HttpsEngine can try to process all parameters, otherwise false.
     */
    public boolean getHttpRequestAsync(String protocol, String host,
                                       int port, String file, Map<String, String> bParams, Bundle bExtra, HttpRequestListener bListener) {
        boolean bResult = false;
        do {
            if (TextUtils.isEmpty(protocol) ||
                    TextUtils.isEmpty(host) ||
                    TextUtils.isEmpty(file)) {
                break;
            }
            String bPrefix = buildRequestParams(bParams);
            String bFileName = file;
            if (!TextUtils.isEmpty(bPrefix)) {
                // Params go into the query string only when they build a non-empty string. For
                // example, file "/a" and {x=1} give "/a?x=1".
                bFileName += "?" + bPrefix;
            }
            try {
                URL bUrl = new URL(protocol, host, port, bFileName);
                bResult = getHttpRequestAsync(bUrl, bExtra, bListener, 0);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (bListener != null) {
                    bListener.onFail(-1, e, bExtra);
                }
            }
        } while (false);
        return bResult;
    }

    public void onCreate(Context bContext) {
        mContextRef = new WeakReference<Context>(bContext);
        // The pool keeps 2 core threads and grows to at most 6, and idle extra threads end after
        // 60 seconds. A SynchronousQueue holds no tasks, so once all 6 threads are busy the 7th
        // submission goes straight to the rejection handler.
        this.mExcutor = new ThreadPoolExecutor(2, 6, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new LocalRejectedExecutionHandler());
    }

    /**
     * Shuts down the executor and the backup handler thread.
     */
    public void onDestroy() {
        // This flag is volatile because the rejection handler reads it on pool threads. Shutdown
        // lets running tasks finish, and later execute calls reach the rejection handler, which
        // now drops them.
        bDestroyed = true;
        if (null != mExcutor) {
            mExcutor.shutdown();
        }
        if (null != mBackupHandlerThread) {
            mBackupHandlerThread.quit();
        }
    }


    public static final class Response {
        private int responseCode;
        private String responseMsg;
        private Bundle extra;
        private Exception exception;

        public Response(int responseCode, String responseMsg, Bundle extra, Exception e) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = e;
        }

        /**
         * This matches the engine's own success test, 200 or 206. Negative codes from local
         * failures are never a success.
         */
        public boolean isSuccess() {
            if (this.responseCode == HttpURLConnection.HTTP_OK || this.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return true;
            }
            return false;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public Bundle getExtra() {
            return extra;
        }

        public void setExtra(Bundle extra) {
            this.extra = extra;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

    private final class LocalRejectedExecutionHandler implements
            RejectedExecutionHandler {

        @Override
        public synchronized void rejectedExecution(Runnable bRunnable, ThreadPoolExecutor bExecutor) {
            // bRunnable is not able to be processed by the pool, run it on the backup thread.
            if (bDestroyed != true) {
                if (mBackupHandler == null) {
                    if (mBackupHandlerThread == null) {
                        mBackupHandlerThread = new HandlerThread("lilith_uni_sdk_back_up");
                    }
                    // start() is reached only while mBackupHandler is null. Since mBackupHandler
                    // is set right after the first start, a thread is started once.
                    mBackupHandlerThread.start();
                    mBackupHandler = new Handler(mBackupHandlerThread.getLooper());
                }
                if (mBackupHandler != null) {
                    mBackupHandler.post(bRunnable);
                }
            }
        }
    }
}
