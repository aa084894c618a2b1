/*
 * Robolectric tests of how the SDK starts. onApplicationCreate loads the proxy class named by the
 * manifest meta-data key lilith_uni_inde_proxy. With the configured proxy, the type, version,
 * channel and pay check all come from it. With a class that cannot be loaded, the SDK calls still
 * return null or false without throwing.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void newSdk() {
        // Clears the singleton so that each test starts from a new SDK.
        ReflectionHelpers.setStaticField(UniIndeSDK.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startLoadsTheProxyNamedInTheManifest() {
        UniIndeSDK.getInstance().onApplicationCreate(app);
        assertEquals(SDKType.TYPE_GOOGLE_PREPAY, UniIndeSDK.getInstance().getType());
        assertEquals("1.0.0", UniIndeSDK.getInstance().getThirdPartyVersion(app));
        assertEquals("google", UniIndeSDK.getInstance().getChannelID(app));
        assertEquals(true, UniIndeSDK.getInstance().isPayValid());
    }

    @Test
    public void aProxyThatDoesNotLoadLeavesEveryCallInert() {
        // Overwrites the manifest meta-data with a class name that does not exist, before start
        // reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("lilith_uni_inde_proxy", "com.example.NoSuchProxy");
        UniIndeSDK.getInstance().onApplicationCreate(app);
        assertNull(UniIndeSDK.getInstance().getType());
        assertNull(UniIndeSDK.getInstance().getChannelID(app));
        assertNull(UniIndeSDK.getInstance().getCurrentUser());
        assertFalse(UniIndeSDK.getInstance().isPayValid());
        assertFalse(UniIndeSDK.getInstance().shouldShowLinkPhoneButton());
    }
}
