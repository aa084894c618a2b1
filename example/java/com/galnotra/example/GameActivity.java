/*
 * Forwards every lifecycle step, activity result and permission result of the game's main activity
 * to the UniIndeSDK singleton, passing itself as the activity.
 */
package com.galnotra.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

/**
 * The game's main activity: hands its lifecycle, its results and its permission results to the
 * SDK.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so the activity is fully created before the SDK gets it together with
        // the saved state.
        super.onCreate(savedInstanceState);
        UniIndeSDK.getInstance().onMainActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UniIndeSDK.getInstance().onMainActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UniIndeSDK.getInstance().onMainActivityRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UniIndeSDK.getInstance().onMainActivityResume(this);
    }

    /**
     * From pause onward the SDK is told before super runs, while the activity is still in its
     * earlier state. On the way up (create, start, restart, resume) it is told after super has
     * finished.
     */
    @Override
    protected void onPause() {
        UniIndeSDK.getInstance().onMainActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        UniIndeSDK.getInstance().onMainActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        UniIndeSDK.getInstance().onMainActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UniIndeSDK.getInstance().onMainActivityNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UniIndeSDK.getInstance().onMainActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK hears permission results only through this override, so checkPermissions depends
        // on the game's activity forwarding them.
        UniIndeSDK.getInstance().onMainActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
