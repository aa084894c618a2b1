package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.os.Bundle;

/**
 * What a proxy adds to {@link IUniInde}: the hooks UniIndeSDK runs before activity create and
 * destroy.
 */
public interface IUniIndeInner extends IUniInde {
    /**
     * Runs ahead of onMainActivityCreate, with the same activity and saved state.
     */
    void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityPreDestroy(Activity activity);
}
