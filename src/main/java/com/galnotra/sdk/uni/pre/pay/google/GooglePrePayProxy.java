/*
 * Google billing proxy variant that reports SDKType.TYPE_GOOGLE_PREPAY and returns false from
 * shouldUnlockInApp.
 */
package com.galnotra.sdk.uni.pre.pay.google;

import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.uni.inde.google.BaseGoogleProxy;

public class GooglePrePayProxy extends BaseGoogleProxy {

    @Override
    public SDKType getType() {
        return SDKType.TYPE_GOOGLE_PREPAY;
    }

    @Override
    public boolean shouldUnlockInApp() {
        return false;
    }
}
