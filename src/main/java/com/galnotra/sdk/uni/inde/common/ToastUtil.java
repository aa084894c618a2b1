/*
 * Keeps a single Toast in a static singleton, so each new message cancels the one still showing.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds one toast, so a new message replaces the one still showing.
 */
public class ToastUtil {
    private static final ToastUtil sInstance = new ToastUtil();
    private Toast mToast;

    public static ToastUtil getInstance() {
        return sInstance;
    }

    public void initToastUtil(Context context, int messageRes) {
        if (mToast != null) {
            mToast.cancel();
        }
        // Using the application context keeps the toast from holding on to an activity.
        mToast = Toast.makeText(context.getApplicationContext(), messageRes, Toast.LENGTH_LONG);
    }

    /**
     * Calling show before any initToastUtil does nothing.
     */
    public void show() {
        if (mToast != null) {
            mToast.show();
        }
    }
}
