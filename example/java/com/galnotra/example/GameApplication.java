package com.galnotra.example;

import android.app.Application;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

/**
 * The game's application: starts the SDK before anything else.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity exists, so the SDK is set up when GameActivity forwards its
        // first callback.
        UniIndeSDK.getInstance().onApplicationCreate(this);
    }
}
