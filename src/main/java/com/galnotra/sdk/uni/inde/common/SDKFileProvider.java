/*
 * Builds content URIs for files through FileProvider, using an authority made from the app's
 * package name plus a fixed suffix; a null context, path or file yields null instead.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class SDKFileProvider extends FileProvider {
    public static final Uri getUriForFile(Context context, String path) {
        if (null == path || null == context) {
            return null;
        }
        else {
            return SDKFileProvider.getUriForFile(context, new File(path));
        }
    }

    public static final Uri getUriForFile(Context context, File file) {
        if (null == file || null == context) {
            return null;
        }
        else {
            // The authority must match a provider declared for this package, as FileProvider
            // requires.
            return SDKFileProvider.getUriForFile(context, context.getPackageName() + ".lilith.uni.inde.sdk.provider", file);
        }
    }
}
