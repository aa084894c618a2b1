package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.galnotra.example.GameActivity;
import com.galnotra.sdk.uni.inde.stubs.BackendServer;
import com.galnotra.sdk.uni.inde.stubs.ShadowUniIndeJni;
import com.galnotra.uni.inde.google.util.IabHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * A fresh SDK on this device, with the backend and billing stand-ins emptied. Every test that
 * talks to the backend stand-in runs in one Robolectric sandbox (native graphics), where the
 * stand-in's server lives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
    protected static final String DEVICE = "device-1";
    protected Application app;
    protected BackendServer backend;
    protected ActivityController<GameActivity> game;
    protected GameActivity activity;

    @Before
    public void freshSdk() {
        // Drops the singleton so each test builds a new SDK and no state carries over from the
        // previous test.
        ReflectionHelpers.setStaticField(UniIndeSDK.class, "sInstance", null);
        backend = BackendServer.start();
        IabHelper.resetStore();
        ShadowUniIndeJni.reset();
        app = RuntimeEnvironment.getApplication();
        // Every test runs as the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** Starts the SDK with the shipped manifest and the game activity. */
    protected GameActivity startGame() {
        // The application comes first, so the SDK is set up before the game activity's create
        // reaches it.
        UniIndeSDK.getInstance().onApplicationCreate(app);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        idle();
        return activity;
    }

    /** The installed package, whose manifest values a test may change before the start. */
    protected PackageInfo installedPackage() {
        // Changes here only take effect if made before startGame reads the manifest.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /** The proxy the SDK started with. */
    protected static BaseUniIndeProxy proxy() {
        return ReflectionHelpers.getField(UniIndeSDK.getInstance(), "mProxy");
    }

    protected static void idle() {
        // Runs only the tasks queued on the main looper; work on other threads needs idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    protected static void idleUntil(Callable<Boolean> condition) {
        idleUntil(5000, condition);
    }

    protected static void idleUntil(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            // The condition is checked before the time, so a condition that already holds passes
            // at once.
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle();
                // The sleep gives background threads time to finish between idles.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A timeout's AssertionError is not an Exception and passes through as it is; only
            // failures from the condition or the sleep are wrapped here.
            throw new AssertionError(e);
        }
    }
}
