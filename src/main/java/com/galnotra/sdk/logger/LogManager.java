/*
 * Posts game events and a one-time install report to the SDK backend over HTTPS, all through one
 * shared HttpsEngine. A listener may add fields to each post and hears every result. onCreate must
 * run first: it starts the engine and keeps the Application that report uses to read the device
 * id. setChannelId and setLogProcessListener must be called before onCreate if the install report
 * is to carry the channel and the listener's fields.
 */
package com.galnotra.sdk.logger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the game's events and the install report to the SDK backend.
 */
public class LogManager {
    private static final String PATH_REPORT = "/log/report";
    private static final String PATH_INSTALL = "/log/install";
    /**
     * Shared-preferences file that holds the install-reported flag.
     */
    private static final String PREFERENCES = "lilith_uni_inde_log";
    private static final String KEY_INSTALL_REPORTED = "install_reported";

    private static volatile LogManager sInstance;

    private final HttpsEngine mHttpsEngine = new HttpsEngine();
    private Application mApplication;
    /**
     * When true, posts go to the staging host on port 7443; when false, to the production host on
     * 443. It stays true until setDebug changes it.
     */
    private boolean mIsDebug = true;
    private String mChannelId;
    private LogProcessListener mListener;

    /**
     * Told of each post's result, and asked for the fields added to each post.
     */
    public interface LogProcessListener {
        void onResponse(int retCode, String message, LogItem.Builder builder);

        void onInstallResponse(int retCode, String message);

        Map<String, String> buildingLogItem(LogItem.Builder builder);

        Map<String, String> buildingInstallArgs(Map<String, String> oldParams);
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * check stops two racing first callers from each building a manager.
     */
    public static LogManager getInstance() {
        if (sInstance == null) {
            synchronized (LogManager.class) {
                if (sInstance == null) {
                    sInstance = new LogManager();
                }
            }
        }
        return sInstance;
    }

    private LogManager() {
    }

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public void setLogProcessListener(LogProcessListener listener) {
        mListener = listener;
    }

    /**
     * Starts the engine and sends the install report, once per install.
     */
    public void onCreate(Application application) {
        mApplication = application;
        mHttpsEngine.onCreate(application);
        final SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The flag is set only after a successful post, so a failed install report is sent again
        // on the next onCreate.
        if (preferences.getBoolean(KEY_INSTALL_REPORTED, false)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", mChannelId);
        params.put("package_name", Utils.getPackageName(application));
        params.put("android_id", Utils.getAndroidId(application));
        if (mListener != null) {
            // The listener gets a copy of the base fields, so only the map it returns is merged
            // in, and its keys overwrite same-named base fields.
            Map<String, String> args = mListener.buildingInstallArgs(new HashMap<String, String>(params));
            if (args != null) {
                params.putAll(args);
            }
        }
        post(PATH_INSTALL, params, false, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraInfo) {
                preferences.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply();
                if (mListener != null) {
                    mListener.onInstallResponse(0, null);
                }
            }

            @Override
            protected void onFail(int errorCode, String errMsg, Bundle extraInfo) {
                if (mListener != null) {
                    mListener.onInstallResponse(errorCode, errMsg);
                }
            }
        });
    }

    /**
     * Posts the event with its arguments; zip sends the body gzipped.
     */
    public void report(String eventName, List<String> args, boolean zip) {
        // Order of fields: event and args first, then the common fields, then the listener's
        // fields. When keys collide, the later one wins.
        final LogItem.Builder builder = new LogItem.Builder().setEvent(eventName).setArgs(args);
        Map<String, String> common = new HashMap<String, String>();
        common.put("channel_id", mChannelId);
        // Before onCreate, mApplication is null and Utils.getAndroidId returns null for the device
        // id.
        common.put("android_id", Utils.getAndroidId(mApplication));
        common.put("time", String.valueOf(System.currentTimeMillis()));
        builder.addParams(common);
        if (mListener != null) {
            // buildingLogItem sees a builder that already holds the event, args and common fields.
            builder.addParams(mListener.buildingLogItem(builder));
        }
        post(PATH_REPORT, builder.build().getParams(), zip, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraInfo) {
                if (mListener != null) {
                    // The same builder goes back to the listener with each result, with 0 and null
                    // standing for success.
                    mListener.onResponse(0, null, builder);
                }
            }

            @Override
            protected void onFail(int errorCode, String errMsg, Bundle extraInfo) {
                if (mListener != null) {
                    mListener.onResponse(errorCode, errMsg, builder);
                }
            }
        });
    }

    private void post(String path, Map<String, String> params, boolean zip,
                      HttpsEngine.HttpRequestListener listener) {
        // The debug flag is read at send time, so setDebug affects every later post. The zip flag
        // is handed to the engine unchanged.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "staging.sdk-backend.example" : "core.sdk-backend.example",
                mIsDebug ? 7443 : 443, path, params, null, listener, zip);
    }
}
