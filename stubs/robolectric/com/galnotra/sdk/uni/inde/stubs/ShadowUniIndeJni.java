/*
 * Stand-in for the game's native layer (library llhindesdk, which no machine here has): a
 * Robolectric shadow of UniIndeJni. It replaces only the library load and the ten native
 * callbacks, keeping each callback's arguments in the order they came, and makes the native
 * side's calls of UniIndeJni's private static methods by reflection, as JNI does.
 */
package com.galnotra.sdk.uni.inde.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = ShadowUniIndeJni.JNI_CLASS, isInAndroidSdk = false)
public class ShadowUniIndeJni {
    static final String JNI_CLASS = "com.galnotra.sdk.uni.inde.UniIndeJni";

    /** One native callback: its name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();

    /** The native callbacks so far, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(sCalls);
    }

    /** The arguments of the native callbacks of that name so far, oldest first. */
    public static synchronized List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /**
     * Runs the main looper, as the game's frames would, until the native side has had count
     * callbacks of that name, or the time is up; gives their arguments.
     */
    public static List<Object[]> awaitCalls(String name, int count, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (callsOf(name).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return callsOf(name);
    }

    /** Forgets the callbacks so far. */
    public static synchronized void reset() {
        sCalls.clear();
    }

    private static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
    }

    /**
     * The native side calling one of UniIndeJni's private static methods.
     */
    public static Object nativeCall(String method, Object... args) {
        try {
            Class<?> jni = Class.forName(JNI_CLASS);
            // Takes the first static method with this name and argument count. JNI finds a method
            // by name and full type signature, so this stub cannot tell apart two overloads that
            // take the same number of arguments.
            for (Method candidate : jni.getDeclaredMethods()) {
                if (candidate.getName().equals(method)
                        && java.lang.reflect.Modifier.isStatic(candidate.getModifiers())
                        && candidate.getParameterTypes().length == args.length) {
                    candidate.setAccessible(true);
                    return candidate.invoke(null, args);
                }
            }
            throw new IllegalArgumentException("no static method " + method + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("llhindesdk") is left out: the callbacks below stand in for it.
    }

    @Implementation
    protected void onLoginCallback(boolean success, String userJson, int errCode, String errMsg) {
        record("onLoginCallback", success, userJson, errCode, errMsg);
    }

    @Implementation
    protected void onPayCallback(boolean success, String payJson, int errCode, String errMsg) {
        record("onPayCallback", success, payJson, errCode, errMsg);
    }

    @Implementation
    protected void onQuitCallback(boolean success, int errCode, String errMsg) {
        record("onQuitCallback", success, errCode, errMsg);
    }

    @Implementation
    protected void onExitCallback(boolean success, int errCode, String errMsg) {
        record("onExitCallback", success, errCode, errMsg);
    }

    @Implementation
    protected void onPermissionCallback(boolean granted) {
        record("onPermissionCallback", granted);
    }

    @Implementation
    protected void onSkuRequestCallback(boolean success, int errCode, String errMsg,
                                        String skuItemsJson, String invalidProductIdsJson) {
        record("onSkuRequestCallback", success, errCode, errMsg, skuItemsJson, invalidProductIdsJson);
    }

    @Implementation
    protected void onPhoneLinkCallback(String phoneNum) {
        record("onPhoneLinkCallback", phoneNum);
    }

    @Implementation
    protected void onRedeemCallback(String data) {
        record("onRedeemCallback", data);
    }

    @Implementation
    protected void onPurchaseResumedCallback(String internalIdsJson) {
        record("onPurchaseResumedCallback", internalIdsJson);
    }

    @Implementation
    protected void onGameRecordCallback(String data) {
        record("onGameRecordCallback", data);
    }
}
