/*
 * Static helpers the SDK uses to read its configuration and facts about the device. They cover
 * manifest meta-data, the launcher activity, declared and runtime permissions, target SDK, app
 * label, version code and the APK's zip comment, plus Base64, MD5 and stack-trace text.
 * Package-manager lookup failures are caught, printed and returned as null or 0 rather than
 * thrown. All meta-data reads go through getMetaData, so a null context yields null or the given
 * default.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Helpers over the package manager, the manifest meta-data and a few encodings.
 */
public final class Utils {

    /**
     * The runtime ("dangerous") permissions that must be granted by the user.
     */
    private static final Set<String> SENSITIVE_PERMISSIONS = new HashSet<String>(Arrays.asList(
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
            "android.permission.CAMERA", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG", "android.permission.BODY_SENSORS",
            "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"));

    private Utils() {
    }

    /**
     * Reads the application's manifest meta-data bundle. The metaData field itself is null when
     * the manifest declares no meta-data.
     */
    private static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The meta-data value of the given key when it is of the given type, else null.
     */
    public static <T> T getMetaValue(Context context, Class<T> type, String key) {
        return getMetaValue(context, type, key, null);
    }

    public static <T> T getMetaValue(Context context, Class<T> type, String key, T defaultValue) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // isInstance is false for null, so a missing key returns the default. A type mismatch does
        // too: a numeric value read as String gives the default, because aapt stores 123 as an
        // Integer.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * The meta-data value of the given key as text, whatever type aapt gave it.
     */
    public static String getStringMetaValue(Context context, String key) {
        // Asking for Object accepts any stored type, so 123 stored as an Integer comes back as
        // "123" and a boolean true as "true".
        Object value = getMetaValue(context, Object.class, key);
        return value == null ? null : value.toString();
    }

    public static String getAndroidId(Context context) {
        return context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The launcher activity of the application, or null when it has none.
     */
    public static ActivityInfo getMainActivityInfo(Context context) {
        // getLaunchIntentForPackage returns null when no activity handles the launcher category,
        // which is why the intent is checked before use.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PermissionInfo getPermissionInfo(Context context, String permission) {
        try {
            return context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The permissions the manifest asks for (uses-permission), or null.
     */
    public static String[] getManifestDeclaredPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest lists none, so callers get null both
            // for that case and for a failed lookup.
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSensitivePermission(String permission) {
        // Matching is exact on the full name, so android.permission.CAMERA counts and CAMERA alone
        // does not.
        return SENSITIVE_PERMISSIONS.contains(permission);
    }

    /**
     * The application's target SDK, 0 without a context.
     */
    public static int getTargetSDKVersion(Context context) {
        return context == null ? 0 : context.getApplicationInfo().targetSdkVersion;
    }

    public static AlertDialog.Builder getDeviceAlertBuilder(Activity activity) {
        // Dialogs built from this use the device's default light alert theme, not the activity's
        // own theme.
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 is also the value returned when the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The comment of the installed APK's zip file (where a distributor writes its mark), or null.
     */
    public static String getApkComment(Context context) {
        ZipFile zipFile = null;
        try {
            // getPackageCodePath is the installed APK, opened as a zip to read its archive
            // comment. An APK without a comment gives null.
            zipFile = new ZipFile(context.getPackageCodePath());
            return zipFile.getComment();
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block closes the file on every path, including after the return.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String base64Encode(String text) {
        // NO_WRAP keeps the output on one line: "abc" encodes to "YWJj" with no trailing newline.
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * The MD5 digest of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String md5Make(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops sign extension: byte -1 would format as ffffffff, but -1
                // & 0xff is 255 and prints as ff. %02x pads 10 to 0a, so every byte takes exactly
                // two digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The throwable and its stack, one frame a line joined with the separator; "" for null.
     */
    public static String parseThrowableToString(Throwable throwable, String separator) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(throwable.toString());
        for (StackTraceElement element : throwable.getStackTrace()) {
            // With separator "\n" the result reads like a printed stack trace: the throwable's
            // toString, then one line per frame starting with a tab and "at ".
            builder.append(separator).append("\tat ").append(element);
        }
        return builder.toString();
    }
}
