package com.galnotra.sdk.uni.inde;

/**
 * The channel a proxy serves; its name is the "plat" sent to the backend and the infix of the
 * channel's meta-data keys (lilith_uni_inde_&lt;name&gt;_&lt;key&gt;).
 */
public enum SDKType {
    /**
     * Renaming a name changes both the plat sent to the backend and the meta-data keys looked up.
     */
    TYPE_GOOGLE_PREPAY("google_prepay"),
    TYPE_GOOGLE_INAPP("google_inapp");

    private final String mName;

    SDKType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
