/*
 * Static wrappers that pass a tag and a message straight to Android's info and error log levels.
 */
package com.galnotra.sdk.common.util;

import android.util.Log;

/**
 * The SDK's log lines.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
