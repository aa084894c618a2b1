/*
 * Provides the shared base for a channel SDK proxy: it follows the host game's main activity,
 * checks runtime permissions, loads and uploads saved game records, applies stored discounts to
 * payments and talks to a backend over HTTPS. onApplicationCreate runs init, which reads manifest
 * meta-data, picks the game activity class and registers lifecycle callbacks that forward only
 * that activity's events to the onMainActivity hooks. init then sets up logging and the HTTPS
 * engine that every request helper posts through. Most asynchronous results reach callers through
 * the observable as an integer code plus payload, not as return values. Request helpers pick
 * staging or production hosts from the debug flag, and the nested listener turns each response
 * body into a success or failure call. Uploads started by saveRecord wait on the proxy's own
 * monitor until the record load begun in onGameStart finishes or a ten-second timer fires.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ImageFileHelpler;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, account switch, quit and exit are empty here and their capability checks return false,
 * while payment, phone linking and gift codes run through this base code; getType() supplies the
 * channel whose name goes into request parameters, callback paths and meta-data keys.
 */
public abstract class BaseUniIndeProxy implements IUniIndeInner {
    private static final String TAG = "BaseUniIndeProxy";

    /**
     * Request code for the runtime permission request; onMainActivityRequestPermissionsResult
     * ignores every other code, so the host must forward results unchanged for observers to hear
     * the outcome.
     */
    private static final int REQUEST_PERMISSION = 23333;
    /**
     * Request code used when opening the app's system settings page; onMainActivityResult re-runs
     * checkPermissions only when this code comes back.
     */
    private static final int REQUEST_SETTING_ACTIVITY = 23334;
    /**
     * Results are posted to observers as an integer code followed by payload values, for example
     * code 5 with a boolean after a permission check.
     */
    protected final BaseObservable<UniIndeSDKObserver> mObservable = new BaseObservable<>();
    /**
     * Null until an auth request succeeds; while null, the request helpers send the Android ID as
     * plat_uid instead of a user ID.
     */
    public User mCurrentUser;
    /**
     * Chooses staging or production hosts and ports in every request helper and in getNotifyUrl;
     * read from meta-data in init.
     */
    protected boolean mIsDebug;
    protected HttpsEngine mHttpsEngine;
    /**
     * Weak so the proxy does not keep a destroyed activity alive; set in onMainActivityCreate.
     */
    protected WeakReference<Activity> mActivityRef;
    protected WeakReference<Application> mApplicationRef;
    /**
     * The user replaced by the most recent setCurrentUser call, returned by getLastUser.
     */
    protected User mLastUser;
    /**
     * Orientation defaults; init builds one only when none is pending and completes it from the
     * manifest.
     */
    protected UIConfig mPendingUIConfig;
    /**
     * Created once and kept so uninit unregisters the same object that init registered.
     */
    protected Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Read from meta-data with default 0; included in the parameters of every request this class
     * builds and in log items.
     */
    protected int mAppId;
    /**
     * Read from meta-data with default 0; sent with order, order ID and auth requests and in log
     * items.
     */
    protected int mGameId;
    protected boolean mIsUnlock;
    protected String mAndroidId;
    /**
     * Fully qualified name of the one activity whose lifecycle events reach the onMainActivity
     * hooks; taken from meta-data, else from the launcher intent.
     */
    protected String mGameActivityClassName;

    /**
     * Starts true and becomes false once the phone-linked query in onGameStart answers true;
     * shouldShowLinkPhoneButton returns it.
     */
    private boolean isShowPhoneLinkBtn = true;


    /**
     * Becomes true when the saved record has been loaded on first run, or at once on later runs;
     * save threads in saveRecord wait on the proxy's monitor while it is false. Volatile because a
     * network callback writes it and save threads read it.
     */
    private volatile boolean hasLoadSave = false;

    /**
     * Counts saveRecord calls; each save thread keeps its own number and uploads only if no later
     * call has been made. Three quick calls get 1, 2 and 3, and only the third uploads.
     */
    private final AtomicInteger mSaveCount = new AtomicInteger();

    protected BaseUniIndeProxy() {
    }

    /**
     * Null before init or once the Application has been collected.
     */
    protected final Application getApplication() {
        return mApplicationRef == null ? null : mApplicationRef.get();
    }

    /**
     * Null until the game activity has been created, or after it is collected.
     */
    protected final Activity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    /**
     * Keeps the outgoing user in mLastUser, so a call with null signs out while getLastUser still
     * returns who was signed in.
     */
    protected final void setCurrentUser(User user) {
        mLastUser = mCurrentUser;
        mCurrentUser = user;
    }

    @Override
    public String getThirdPartyVersion(Context context) {
        // The same value is sent as sdk_vercode in each log item built while the Application is
        // alive.
        return Utils.getStringMetaValue(context, "lilith_uni_inde_third_version");
    }

    @Override
    public String getChannelID(Context context) {
        // Reads the channel from a properties file in assets; returns null when context is null,
        // the file cannot be read or the key is absent, since I/O errors are only printed.
        String channel = null;
        if (context != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open("lilith_uni_inde_channel.properties");
                Properties properties = new Properties();
                properties.load(inputStream);
                channel = properties.getProperty("lilith.uni.inde.channel", null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when load throws.
                if (inputStream != null) {
                    //关闭流
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return channel;
    }

    /**
     * Does nothing for a null application. Fields are set before the lifecycle callbacks and log
     * listener are registered because those callbacks read them later; the HTTPS engine comes last
     * and must exist before any request helper runs.
     */
    public void init(Application application) {
        if (application != null) {
            mApplicationRef = new WeakReference<Application>(application);
            mAndroidId = Utils.getAndroidId(application);
            mGameActivityClassName = Utils.getStringMetaValue(application, "lilith_uni_inde_game_activity_class");
            // Falls back to the launcher activity's component; if that is also missing, no
            // callbacks are registered and no onMainActivity hook fires from here.
            if(TextUtils.isEmpty(mGameActivityClassName)) {
                Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
                if (intent != null) {
                    mGameActivityClassName = intent.getComponent().getClassName();
                }
            }
            if (!TextUtils.isEmpty(mGameActivityClassName)) {
                // Built only on the first init; later calls reuse the same object.
                if (mActivityLifecycleCallbacks == null) {
                    mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            // Each callback matches the exact runtime class name, so a subclass of
                            // the game activity, like any other activity, is ignored.
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                // Pre-create first passes the activity to UniIndeJni, then create
                                // stores the weak reference.
                                onMainActivityPreCreate(activity, savedInstanceState);
                                onMainActivityCreate(activity, savedInstanceState);
                            }
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                onMainActivityStart(activity);
                            }
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                onMainActivityResume(activity);
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                onMainActivityPause(activity);
                            }
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                onMainActivityStop(activity);
                            }
                        }

                        // Saved state is not forwarded to any hook.
                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                                // Pre-destroy passes the activity to UniIndeJni before the destroy
                                // hook runs.
                                onMainActivityPreDestroy(activity);
                                onMainActivityDestroy(activity);
                            }
                        }
                    };
                }
                application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            }

            // A config set before init is kept; otherwise defaults are built and completed from
            // the manifest orientation.
            if(mPendingUIConfig == null) {
                mPendingUIConfig = new UIConfig.Builder().build();
                checkUIConfig(application, mPendingUIConfig);
            }

            // Debug defaults to true when the meta-data is missing, which sends every request to
            // the staging host; both IDs default to 0.
            mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
            mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
            mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
            mIsUnlock = false;
            // The log manager gets the debug flag and channel here, before onApplicationCreate
            // calls its onCreate.
            LogManager.getInstance().setDebug(mIsDebug);
            LogManager.getInstance().setChannelId(getChannelID(application));
            LogManager.getInstance().setLogProcessListener(new LogManager.LogProcessListener() {
                @Override
                public void onResponse(int retCode, String message, LogItem.Builder builder) {

                }

                @Override
                public void onInstallResponse(int retCode, String message) {

                }

                @Override
                public Map<String, String> buildingLogItem(LogItem.Builder builder) {
                    Map<String, String> info = new HashMap<String, String>();
                    Application application = getApplication();
                    if(application != null) {
                        info.put("app_id", mAppId + "");
                        info.put("game_id", mGameId + "");
                        info.put("sdk_vercode", getThirdPartyVersion(application));
                    }
                    return info;
                }

                @Override
                public Map<String, String> buildingInstallArgs(Map<String, String> oldParams) {
                    Map<String, String> info = new HashMap<String, String>();
                    info.put("app_id", mAppId + "");
                    info.put("game_id", mGameId + "");
                    return info;
                }
            });
            // Every request helper posts through this engine, so init must run before any request.
            mHttpsEngine = new HttpsEngine();
            mHttpsEngine.onCreate(application);
        }
    }

    /**
     * Fills only orientation fields the caller has not set, from the main activity's declared
     * screenOrientation. LANDSCAPE gives landscape without reverse, SENSOR_LANDSCAPE landscape
     * with reverse, PORTRAIT and SENSOR_PORTRAIT the matching portrait pair, and any other value
     * leaves both unset.
     */
    private void checkUIConfig(Application application, UIConfig config) {
        if(config != null && application != null) {
            ActivityInfo activityInfo = Utils.getMainActivityInfo(application);
            if(activityInfo != null) {
                if(!config.hasSetIsLandscape) {
                    switch(activityInfo.screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                            config.hasSetIsLandscape = true;
                            config.isLandscape = true;
                        }
                        break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                            config.hasSetIsLandscape = true;
                            config.isLandscape = false;
                        }
                        break;
                        default:
                            break;
                    }
                }

                if(!config.hasSetAllowReverse) {
                    switch(activityInfo.screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                            config.hasSetAllowReverse = true;
                            config.allowReverse = false;
                        }
                        break;
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                            config.hasSetAllowReverse = true;
                            config.allowReverse = true;
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void uninit(Application application) {
        // Unregisters only when init created callbacks; the HTTPS engine is shut down either way.
        if (mActivityLifecycleCallbacks != null && application != null) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mHttpsEngine.onDestroy();
    }

    @Override
    public void onApplicationCreate(Application application) {
        // init runs first so the log manager already has its debug flag, channel and listener when
        // onCreate starts it.
        init(application);
        LogManager.getInstance().onCreate(application);
        // The shared helper used by onGameStart, loadSave and saveRecord is set up here with the
        // channel type.
        WrapHttpsHelper.getInstance().init(application, getType());
    }

    @Override
    public void onApplicationTerminate(Application application) {
        uninit(application);
    }

    @Override
    public void onMainActivityPreCreate(Activity activity, Bundle savedInstanceInfo) {
        UniIndeJni.onMainActivityCreate(activity);
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle bundle) {
        // Later dialogs and permission checks read the activity back through getActivity().
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onMainActivityStart(Activity activity) {

    }

    @Override
    public void onMainActivityResume(Activity activity) {

    }

    @Override
    public void onMainActivityPause(Activity activity) {

    }

    @Override
    public void onMainActivityStop(Activity activity) {

    }

    @Override
    public void onMainActivityPreDestroy(Activity activity) {
        UniIndeJni.onMainActivityDestory(activity);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {

    }

    @Override
    public void onMainActivityRestart(Activity activity) {

    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTING_ACTIVITY) {
            //back from the settings page: check again, and the result reaches the observers
            checkPermissions(activity);
        }
    }

    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_PERMISSION) {
            boolean allGranted = true;
            if(grantResults != null) {
                for(int grant : grantResults) {
                    if(grant == PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            if(allGranted) {
                mObservable.notifyObservers(5, true);
            } else {
                mObservable.notifyObservers(5, false);
            }
        }
    }

    @Override
    public void addObserver(UniIndeSDKObserver observer) {
        mObservable.addObserver(observer);
    }

    @Override
    public void removeObserver(UniIndeSDKObserver observer) {
        mObservable.deleteObserver(observer);
    }

    /**
     * Returns true only when the dialog was actually shown; with a null or finishing activity
     * nothing is shown and no result is reported, so callers must handle false themselves.
     */
    protected boolean showPermissionRequestDialog(final Activity activity, String[] sensitivePermissions) {
        boolean ret = false;
        if(activity != null) {
            StringBuilder permissionBuilder = new StringBuilder();
            if(sensitivePermissions != null) {
                for(int i=0;i<sensitivePermissions.length;i++) {
                    // Permissions without PermissionInfo or with an empty label are left out of
                    // the message; labels are joined with a full-width comma.
                    PermissionInfo permissionInfo = Utils.getPermissionInfo(activity, sensitivePermissions[i]);
                    if (permissionInfo != null) {
                        String permissionLabel = activity.getString(permissionInfo.labelRes);
                        if (!TextUtils.isEmpty(permissionLabel)) {
                            permissionBuilder.append(permissionLabel);
                            if(i < sensitivePermissions.length - 1) {
                                permissionBuilder.append("，");
                            }
                        }
                    }
                }
            }
            // The message combines the app name and the joined labels; the positive button opens
            // the app's details page, the negative button or Back reports denial.
            AlertDialog dialog = Utils.getDeviceAlertBuilder(activity).setCancelable(true)
                    .setMessage(activity.getString(R.string.lilith_uni_inde_sdk_permission_request, Utils.getAppName(activity), permissionBuilder.toString()))
                    .setPositiveButton(R.string.lilith_uni_inde_sdk_permission_request_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the current activity through the weak reference; if it is gone
                            // or finishing, the click starts nothing.
                            Activity ctx = getActivity();
                            if (ctx != null && !ctx.isFinishing()) {
                                //启动应用设置页面
                                Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingIntent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                                // Opened for result with REQUEST_SETTING_ACTIVITY so that on
                                // return onMainActivityResult checks permissions again and reports
                                // the new state.
                                ctx.startActivityForResult(settingIntent, REQUEST_SETTING_ACTIVITY);
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).setNegativeButton(R.string.lilith_uni_inde_sdk_permission_request_negative_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity ctx = getActivity();
                            boolean hasShow = false;
                            if (ctx != null && !ctx.isFinishing()) {
                                try {
                                    // Cancelling fires the cancel listener, which reports code 5
                                    // with false; the report is made here only when cancelling did
                                    // not happen, so one false reaches observers per refusal.
                                    dialog.cancel();
                                    hasShow = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!hasShow) {
                                //未能取消dialog时，手动回调
                                mObservable.notifyObservers(5, false);
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Also reached by Back, since the dialog is cancelable; touches
                            // outside are ignored by the next setting.
                            mObservable.notifyObservers(5, false);
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            try {
                // A finishing activity is skipped and false is returned.
                if (!activity.isFinishing()) {
                    dialog.show();
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void checkPermissions(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            final String[] declaredPermissions = Utils.getManifestDeclaredPermissions(activity);
            if(declaredPermissions != null
                    && declaredPermissions.length != 0) {
                //列出所有敏感信息的权限
                final Set<String> requestPermissions = new HashSet<String>();
                // Always a subset of requestPermissions, since only denied permissions are tested
                // for a rationale.
                final Set<String> rationalePermissions = new HashSet<String>();
                for(String permissionStr : declaredPermissions) {
                    if(!TextUtils.isEmpty(permissionStr) && Utils.isSensitivePermission(permissionStr)) {
                        //敏感信息的权限
                        if(activity.checkSelfPermission(permissionStr) == PackageManager.PERMISSION_DENIED) {
                            //只有没有权限，才执行下面的逻辑
                            requestPermissions.add(permissionStr);
                            //禁止后，还会弹出授权的对话框
                            if(activity.shouldShowRequestPermissionRationale(permissionStr)) {
                                rationalePermissions.add(permissionStr);
                            }
                        }
                    }
                }
                // Three outcomes: if any permission needs a rationale, only the explanation dialog
                // is shown, on the main thread, and nothing is requested in this pass; if nothing
                // is denied, code 5 with true; otherwise the denied set is requested with
                // REQUEST_PERMISSION and the answer arrives in
                // onMainActivityRequestPermissionsResult.
                if(!rationalePermissions.isEmpty()) {
                    //需要给用户说明的权限
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the activity stored by onMainActivityCreate, not the argument;
                            // when it is null the dialog method returns false without reporting.
                            showPermissionRequestDialog(getActivity(), rationalePermissions.toArray(new String[0]));
                        }
                    });
                } else if(requestPermissions.isEmpty()){
                    //没有需要说明的权限，但是需要请求的权限为空，则说明已经拥有了所有权限
                    mObservable.notifyObservers(5, true);

                } else {
                    //没有需要特别说明的权限，直接动态申请一下
                    activity.requestPermissions(requestPermissions.toArray(new String[0]), REQUEST_PERMISSION);

                }
            } else {
                //没有需要申请的权限
                mObservable.notifyObservers(5, true);

            }
        } else {
            //其他环境下，直接回调成功
            mObservable.notifyObservers(5, true);
        }
    }

    /**
     * Capability flags: login, account switch, quit-login, exit and SKU query report false and
     * their methods here are empty; payment, phone linking and gift codes report true.
     */
    @Override
    public boolean isLoginValid() {
        return false;
    }

    @Override
    public boolean isPayValid() {
        return true;
    }

    @Override
    public boolean isSwitchAccountValid() {
        return false;
    }

    @Override
    public boolean isQuitLoginValid() {
        return false;
    }

    @Override
    public boolean isExitValid() {
        return false;
    }

    @Override
    public void startLogin(Activity activity, LoginConfig loginConfig) {

    }

    @Override
    public void switchAccount(Activity activity, LoginConfig loginConfig) {

    }

    @Override
    public void quitLogin(Activity activity, UIConfig uiConfig) {

    }

    @Override
    public void exit(Activity activity, UIConfig uiConfig) {

    }

    /**
     * Starts two independent flows: the phone-linked query, whose answer sets the link button
     * flag, and the first-run save load and item check.
     */
    @Override
    public void onGameStart(Activity activity) {
        WrapHttpsHelper.getInstance().isPhoneLinkedRequest(new IDialogResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean data) {
                // A linked phone (true) hides the button; until the answer arrives the button
                // stays shown.
                isShowPhoneLinkBtn = !data;
            }
        });

        onGameInstalled(activity);
    }

    private void onGameInstalled(Activity activity) {
        // A private preferences file holds one flag that marks the record as loaded for this
        // install.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("gameinstall_sharePererence", Context.MODE_PRIVATE);
        boolean hasInstalled = sharedPreferences.getBoolean("gameinstall", false);
        // First run: fetch the saved record and the item list from the server, leaving hasLoadSave
        // false until loadSave's callback. Later runs mark it loaded at once so saves upload
        // without waiting.
        if (!hasInstalled) {
            loadSave(sharedPreferences);
            checkItemIdIsValid(activity, "");
        } else {
            hasLoadSave = true;
        }
    }

    private void loadSave(final SharedPreferences sharedPreferences) {
        // Runs when the server answers; a failed answer with a non-empty response leaves the flag
        // unset, so the next game start tries again.
        WrapHttpsHelper.getInstance().onGameStartLoadSave(new CommonResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean retSuccess, String response) {
                //the server answered, with the record or with none: later starts don't load it again
                if (retSuccess || response.isEmpty()) {
                    sharedPreferences.edit().putBoolean("gameinstall", true).apply();
                    // hasLoadSave is set and notifyAll called while holding the proxy's monitor,
                    // the same lock save threads hold while checking the flag, so a thread cannot
                    // check the flag and then miss this wake-up.
                    synchronized (BaseUniIndeProxy.this) {
                        hasLoadSave = true;
                        BaseUniIndeProxy.this.notifyAll();
                    }
                }
                // Only a successful answer passes the record to observers, as code 10 with the
                // response text.
                if (retSuccess)
                {
                    Log.i(TAG, "======load save game info");
                    mObservable.notifyObservers(10, response);
                }
            }
        });
    }

    @Override
    public void saveRecord(final String data) {
        // Each call takes the next sequence number before its thread starts, so the order of
        // calls, not thread scheduling, decides which save is newest.
        final int order = mSaveCount.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseUniIndeProxy.this) {
                    // While the record is not loaded, the thread waits on the proxy's monitor
                    // until loadSave's notifyAll or a timer's notifyAll, then uploads only if
                    // still newest. With calls 1 and 2 both waiting, both wake to a count of 2 and
                    // only call 2 uploads.
                    if (!hasLoadSave) {
                        try {
                            // wait releases the monitor, letting other save threads enter and wait
                            // as well.
                            BaseUniIndeProxy.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //a newer record, saved after this one, is uploaded in its place
                        if (order == mSaveCount.get())
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean isSuccess) {
                                if (isSuccess) {
                                    Log.i(TAG, "======save game info1");
                                }
                            }
                        });

                        return; //完成返回

                    } else if (order == mSaveCount.get()) {
                        // Once loaded, uploads at once when no later call has been made; a call
                        // overtaken before its thread gets the lock is dropped.
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean isSuccess) {
                                if (isSuccess) {
                                    Log.i(TAG, "======save game info2");
                                }
                            }
                        });
                    }
                }
            }
        }).start();


        //wake the waiting save thread after 10 seconds
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each saveRecord call starts its own timer; its notifyAll wakes every thread
                    // waiting on the proxy at that moment, whether or not the load has finished.
                    Thread.sleep(10*1000);
                    synchronized (BaseUniIndeProxy.this) {
                        BaseUniIndeProxy.this.notifyAll();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    private void checkItemIdIsValid(final Activity activity, String itemId) {
        // Reads a per-item flag from a private preferences file; the server is queried only when
        // that flag is not true.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("itemIdSharePerference", Context.MODE_PRIVATE);
        boolean itemIdIsOk = sharedPreferences.getBoolean(itemId, false);
        if (!itemIdIsOk) {
            checkItemIdFromServer(activity, itemId, "", new ItemIdCheckResultListener() {
                @Override
                public void itemIdCheckCallBack(boolean retSuccess, String[] itemIdList, String ext) {
                    // Observers get code 9 with the full item ID list only on success with a list;
                    // failures are silent.
                    if (retSuccess && itemIdList != null) {
                        mObservable.notifyObservers(9, itemIdList);
                    }
                }
            });
        }
    }

    /**
     * The current user's ID, or the Android ID when no user is signed in, matching the plat_uid
     * fallback in the request helpers.
     */
    protected String getUserId(Activity activity) {
        return mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId();
    }

    public void userIllegalAndCloseGame(Activity activity) {
        // Ends the whole process with System.exit(0) only when the dialog reports closeGame; any
        // other answer leaves the game running.
        DialogFragmentHelper.showIllegalUser(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String isConfirm) {
                if ("closeGame".equals(isConfirm)) {
                    System.exit(0);
                }
            }
        });
    }

    @Override
    public void startPay(Activity activity, PayRequest payInfo, UIConfig payActivityConfig) {
        if (mCurrentUser == null) {
            mObservable.notifyObservers(1, false, -23, null);
        }
    }

    @Override
    public void startPayWithApplyingOrderId(final Activity activity, PayRequest payRequest, final UIConfig payActivityConfig) {
        // A missing activity or request reports the same failure as startPay without a user.
        if(activity == null || payRequest == null) {
            mObservable.notifyObservers(1, false, -23, null);
        } else {

            //初始化一个支付的request对象
            final PayRequest.Builder copyedBuilder = payRequest.copyToBuilder();
            //取得internal_item_id字段的值，并存在extension中请求订单号，返回的订单号会填入PayRequest
            JSONObject jsonObject = new JSONObject();

            // The copy's extension becomes a JSON object holding only the internal item ID, and
            // the server's order ID is later added to the same builder.
            try {
                jsonObject.put("internal_item_id", payRequest.getInternalItemId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            copyedBuilder
                    .setExtension(jsonObject.toString());

            SharedPreferences sharedPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
            // A discount stored as a string under the internal item ID scales the price, default
            // 1; the product is truncated to int. Price 600 with 0.8 gives 480; price 999 with 0.5
            // gives 499.5 and then 499.
            float discount = Float.valueOf(sharedPreferences.getString(payRequest.getInternalItemId(), "1"));
            copyedBuilder.setPrice((int) (payRequest.getPrice() * discount));
            final PayRequest newPayRequest = copyedBuilder.build();

            // The discounted price and extension go to the order ID request; on success the same
            // builder, now with the serial as order ID, builds the request passed to startPay on
            // the main thread.
            postLilithOrderIdRequest(newPayRequest.getPrice(), newPayRequest.getExtension(), null, new LilithRequestListener() {
                @Override
                protected void onSuccess(JSONObject data, Bundle extraInfo) {
                    // A response without serial is reported as code 1 with false and -1, and the
                    // data is logged.
                    if(data != null && data.has("serial")) {
                        //返回支付的订单号
                        copyedBuilder.setOrderId(data.optString("serial"));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                PayRequest payRequest = copyedBuilder.build();
                                LogUtils.i(TAG, "ready to pay, order id = " + payRequest.getOrderId());
                                startPay(activity, payRequest, payActivityConfig);
                            }
                        });

                    } else {
                        LogUtils.e(TAG, "order id request data response = " + (data == null ? "null" : data.toString()));
                        mObservable.notifyObservers(1, false, -1, null);
                    }
                }

                @Override
                protected void onFail(int errorCode, String errMsg, Bundle extraInfo) {
                    // Backend and transport failures reach observers with their own code and
                    // message.
                    mObservable.notifyObservers(1, false, errorCode, errMsg);
                }
            });

        }
    }

    @Override
    public User getCurrentUser() {
        return mCurrentUser;
    }

    @Override
    public User getLastUser() {
        return mLastUser;
    }

    /**
     * Reports a finished payment; on success resets the item's stored discount to 1 so the next
     * purchase of that item uses the full price. The discount is keyed by item_id here and by the
     * internal item ID in startPayWithApplyingOrderId, so the caller must pass that same ID.
     * Failures are only logged.
     */
    public void reportPaySuccToServer(final Activity activity, final String item_id, String order_id, String extra) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("app_id", String.valueOf(mAppId)); //游戏id
        map.put("plat", getType() == null ? null : getType().getName()); //渠道名称

        map.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId()); //登录后，返回的第三方的用户账号
        map.put("android_id", Utils.getAndroidId(activity)); //机器的唯一编码

        map.put("item_id", item_id); //商品id
        map.put("order_id", order_id); //订单id
        Bundle bundle = new Bundle();
        postLilithRequest(PATH_PAY_REPORT, map,
                bundle, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {

                SharedPreferences sharedPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                // Writes only when a value other than 1 is stored.
                boolean discountIsOk = sharedPreferences.getString(item_id, "1").equals("1");
                if (!discountIsOk) {
                    sharedPreferences.edit().putString(item_id, "1").apply();
                }
                Log.i(TAG, "reportPaySuccToServer onSuccess");
            }

            @Override
            protected void onFail(int code, String desc, Bundle extra) {
                Log.i(TAG, "reportPaySuccToServer onFail");

            }
        });
    }

    /**
     * Posts asynchronously to the core backend: staging host on port 7443 in debug, production
     * host on 443 otherwise; the answer arrives through listener.
     */
    protected void postLilithRequest(String path, Map<String, String> params,
                                     Bundle extra, LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "staging.sdk-backend.example" : "core.sdk-backend.example",
                mIsDebug ? 7443 : 443, path, params, extra, listener);
    }

    /**
     * Same as the core helper, but production requests go to the portal host.
     */
    protected void postAppLilithRequest(String path, Map<String, String> params,
                                     Bundle extra, LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "staging.sdk-backend.example" : "portal.sdk-backend.example",
                mIsDebug ? 7443 : 443, path, params, extra, listener);
    }
    /**
     * Core helper with an explicit retry count handed to the engine.
     */
    protected void postLilithRequest(String path, Map<String, String> params,
                                     Bundle extra, int retryCount, LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "staging.sdk-backend.example" : "core.sdk-backend.example",
                mIsDebug ? 7443 : 443, path, params, extra, retryCount, listener);
    }

    @Override
    public void checkItemIdFromServer(Activity activity, final String itemId, final String ext,
                                      final ItemIdCheckResultListener itemIdCheckResultListener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_id", String.valueOf(mAppId)); //游戏id
        map.put("plat", getType() == null ? null : getType().getName()); //渠道名称

        map.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId()); //登录后，返回的第三方的用户账号
        map.put("android_id", Utils.getAndroidId(activity)); //机器的唯一编码
        map.put("item_id", itemId); //商品id

        Bundle bundle = new Bundle();
        postLilithRequest(PATH_QUERY_NORMAL_REFUND, map,
                bundle, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                String matchedItemId = "";

                if (data.optString("result").equals(NORMAL_REFUND_SUCCESS)) {
                    boolean isSucc = false;
                    JSONArray dataJson = data.optJSONArray("data");
                    // An empty list stops here with false and null.
                    if (dataJson.length() == 0) {
                        itemIdCheckResultListener.itemIdCheckCallBack(false, null, matchedItemId);
                        return;
                    }
                    String[] itemIds = new String[dataJson.length()];
                    for (int i = 0; i < dataJson.length(); i++) {
                        JSONObject jsonObject = dataJson.optJSONObject(i);
                        itemIds[i] = jsonObject.optString("item_id");
                        isSucc = true;
                        if (jsonObject.optString("item_id").equals(itemId)) {
                            matchedItemId = itemId;
                        }
                    }
                    itemIdCheckResultListener.itemIdCheckCallBack(isSucc, itemIds, matchedItemId);
                } else {
                    itemIdCheckResultListener.itemIdCheckCallBack(false, null, matchedItemId);
                }
            }

            @Override
            protected void onFail(int code, String desc, Bundle extra) {
                itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");

            }
        });

    }

    @Override
    public void shareImage(Activity activity, String shareImagePath) {
        ImageFileHelpler.shareImage(activity, shareImagePath, "lilith_inde_water_mark.png");
    }

    @Override
    public void shareImage(Activity activity, String shareImagePath, String watermarkeName) {
        ImageFileHelpler.shareImage(activity, shareImagePath, watermarkeName);
    }

    /**
     * Asks the core backend for pay details; the listener is called only when result is success,
     * with the data field as text, and failures are ignored.
     */
    public void checkDropOrder(Activity activity, final IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId)); //游戏id
        params.put("plat", getType() == null ? null : getType().getName()); //渠道名称
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId()); //登录后，返回的第三方的用户账号
        params.put("android_id", Utils.getAndroidId(activity)); //机器的唯一编码
        Bundle bundle = new Bundle();
        final String PATH_QUERY_DROP_ORDER = "/pay/query_pay_detail";
        postLilithRequest(PATH_QUERY_DROP_ORDER, params,
                bundle, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                if ("success".equals(data.optString("result"))) {
                    listener.onDataResult(data.optString("data"));

                }
            }

            @Override
            protected void onFail(int code, String desc, Bundle extra) {

            }
        });
    }

    /**
     * Same query on the portal host with a different path; only a success result reaches the
     * listener.
     */
    public void checkDropOrderWechatAndAlipay(Activity activity, final IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", String.valueOf(mAppId)); //游戏id
        params.put("plat", getType() == null ? null : getType().getName()); //渠道名称
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser.getId()); //登录后，返回的第三方的用户账号
        params.put("android_id", Utils.getAndroidId(activity)); //机器的唯一编码
        Bundle bundle = new Bundle();
        final String PATH_QUERY_WECHAT_ALI_ORDER = "/api/sdk/pay/query_single_charge_detail";
        postAppLilithRequest(PATH_QUERY_WECHAT_ALI_ORDER, params,
                bundle, new LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject dataJson, Bundle extra) {
                        if ("success".equals(dataJson.optString("result"))) {
                            listener.onDataResult(dataJson.optString("data"));
                        }
                    }

                    @Override
                    protected void onFail(int code, String desc, Bundle extra) {

                    }
                });

    }

    @Override
    public boolean isQuerySkuValid() {
        return false;
    }

    @Override
    public void querySkus(String[] items) {

    }

    @Override
    public boolean isLinkPhoneValid() {
        return true;
    }

    @Override
    public boolean shouldShowLinkPhoneButton() {
        return isShowPhoneLinkBtn;
    }

    @Override
    public void linkPhone(Activity activity) {
        // The dialog's result is reported as code 7 unless it is the string false.
        DialogFragmentHelper.showLinkPhoneDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String num) {
                if (!num.equals("false"))
                mObservable.notifyObservers(7, num);
            }
        }, false);
    }

    @Override
    public boolean isGiftCodeValid() {
        //是否有兑换码按钮显示
        return true;
    }

    /**
     * The entered code is reported as code 8 unless the dialog returns the string false.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void redeemGiftCode(Activity activity) {
        //兑换码录入框
        DialogFragmentHelper.showCdkeyDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String str) {
                if (!str.equals("false"))
                mObservable.notifyObservers(8, str);
            }
        }, true);
    }




    @Override
    public void reportEvent(String eventName, String... params) {
        LogManager.getInstance().report(eventName, Arrays.asList(params), true);
    }

    /**
     * Backend path for reporting a completed payment, used by reportPaySuccToServer.
     */
    private static final String PATH_PAY_REPORT = "/pay/new_report_single_pay";

    /**
     * Backend path for the purchase query in checkItemIdFromServer, whose result field is compared
     * with the constant below.
     */
    private static final String PATH_QUERY_NORMAL_REFUND = "/pay/new_query_single_pay";

    private static final String NORMAL_REFUND_SUCCESS = "success";

    /**
     * Builds the payment callback URL from the channel name and app ID; an empty channel name
     * drops that segment. http uses 80, or 8070 in debug; any other protocol uses 443, or 7443 in
     * debug. Channel abc, app 12 and https without debug give the production host with explicit
     * port 443 and path /pay/callback/abc/12, since URL.toString keeps a given port. Returns null
     * when the URL cannot be built.
     */
    protected String getNotifyUrl(String protocol) {
        StringBuilder pathBuilder = new StringBuilder("/pay/callback");
        SDKType type = getType();
        if (type != null && !TextUtils.isEmpty(type.getName())) {
            pathBuilder.append('/').append(type.getName());
        }
        pathBuilder.append('/').append(mAppId);
        int port;
        if (mIsDebug) {
            port = "http".equals(protocol) ? 8070 : 7443;
        } else {
            port = "http".equals(protocol) ? 80 : 443;
        }
        try {
            URL url = new URL(protocol, mIsDebug ? "staging.sdk-backend.example" : "core.sdk-backend.example",
                    port, pathBuilder.toString());
            return url.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads meta-data under a key built from a fixed prefix, the channel name and key.
     */
    protected <T> T getMetaParameter(String key, Class<T> paramType) {
        return Utils.getMetaValue(getApplication(), paramType, "lilith_uni_inde_" + getType().getName() + "_" + key);
    }

    /**
     * Posts to /pay/apply with device and app details; a null info becomes an empty ext, and data,
     * when given, is sent as base64 of its JSON text.
     */
    protected void postLilithOrderRequest(JSONObject data, String info, LilithRequestListener listener) {
        info = info == null ? "" : info;
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", getChannelID(getApplication()));//渠道名称
        params.put("plat", getType() == null ? null : getType().getName()); //渠道名称
        params.put("app_id", String.valueOf(mAppId)); // 游戏id
        params.put("game_id", String.valueOf(mGameId));//游戏内部id
        params.put("package_name", Utils.getPackageName(getApplication())); //包名
        params.put("version_code", String.valueOf(Utils.getVersionCode(getApplication()))); //app version
        params.put("device_id", Utils.getAndroidId(getApplication()));
        params.put("ext", info);
        if (data != null) {
            params.put("data", Utils.base64Encode(data.toString())); //json内容base64编码后传输
        }
        postLilithRequest("/pay/apply", params,
                null, listener);
    }

    /**
     * 申请支付订单号
     */
    protected void postLilithOrderIdRequest(int price, String info,JSONObject data, LilithRequestListener listener) {
        info = info == null ? "" : info;
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", getChannelID(getApplication()));//渠道名称
        params.put("plat", getType() == null ? null : getType().getName()); //渠道名称
        params.put("app_id", String.valueOf(mAppId)); // 游戏id
        params.put("game_id", String.valueOf(mGameId));//游戏内部id
        params.put("package_name", Utils.getPackageName(getApplication())); //包名
        params.put("version_code", String.valueOf(Utils.getVersionCode(getApplication()))); //app version
        params.put("device_id", Utils.getAndroidId(getApplication()));
        params.put("order_money", String.valueOf(price));
        params.put("ext", info);
        params.put("plat_uid", mCurrentUser == null ? Utils.getAndroidId(getApplication()) : mCurrentUser.getId()); //登录后，返回的第三方的用户账号
        if (data != null) {
            params.put("data", Utils.base64Encode(data.toString())); //json内容base64编码后传输
        }
        postLilithRequest("/pay/apply_order_id", params,
                null, listener);
    }

    /**
     * Adapts engine callbacks: the final onSuccess parses the body and calls the abstract
     * onSuccess only for a success body, else the abstract onFail with the server's code and
     * message; transport failures become code -2 with the throwable text.
     */
    public static abstract class LilithRequestListener implements HttpsEngine.HttpRequestListener {
        /**
         * Last parsed response, kept for getResponseData.
         */
        private JsonResponse jsonResponse;

        /**
         * Data of the last parsed response, or null before any arrives.
         */
        protected JSONObject getResponseData() {
            return jsonResponse == null ? null : jsonResponse.getData();
        }

        @Override
        public final void onSuccess(int retCode, String response, Bundle extra) {
            // parseData returns an object even for invalid JSON, which then counts as failure with
            // code -1.
            jsonResponse = JsonResponse.parseData(response);
            if (jsonResponse.isSuccess()) {
                onSuccess(jsonResponse.getData(), extra);
            } else {
                onFail(jsonResponse.getErrCode(), jsonResponse.getErrMsg(), extra);
            }
        }

        @Override
        public final void onFail(int retCode, Exception e, Bundle extra) {
            // The engine's code is dropped; every transport failure reaches subclasses as -2.
            onFail(-2, Utils.parseThrowableToString(e, "\n"), extra);
        }

        protected abstract void onSuccess(JSONObject data, Bundle extraInfo);

        protected abstract void onFail(int errorCode, String errMsg, Bundle extraInfo);
    }

    /**
     * Parsed form of a backend body: holds the JSON, the raw text and an error code and message
     * derived from an optional error object.
     */
    protected static final class JsonResponse {
        private JSONObject data;
        private String jsonResponse;
        private int errCode;
        private String errMsg;

        private JsonResponse(String jsonResponse) {
            this.jsonResponse = jsonResponse;
        }

        /**
         * No error key gives code 0 and success. An error object with code and message gives
         * those, for example 1011 and its message. An error without code gives -1. Invalid JSON,
         * or an error with a code but no message, ends in the catch with -1 and a null message.
         */
        public static final JsonResponse parseData(String jsonResponse) {
            JsonResponse response = new JsonResponse(jsonResponse);
            try {
                response.data = new JSONObject(response.jsonResponse);
                if(response.data.has("error")) {
                    //返回了错误码
                    response.errCode = -1;
                    response.errMsg = null;
                    //返回有错误信息
                    JSONObject err = response.data.getJSONObject("error");
                    if(err != null && err.has("code")) {
                        response.errCode = err.getInt("code");
                        response.errMsg = err.getString("message");
                    }
                } else {
                    //查询成功
                    response.errCode = 0;
                    response.errMsg = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                response.errCode = -1;
                response.errMsg = null;
            }
            return response;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        /**
         * Raw response text as received.
         */
        public String getJsonResponse() {
            return jsonResponse;
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * Needs parsed JSON, no message and code 0; an error object with code 0 and a message
         * still counts as failure.
         */
        public boolean isSuccess() {
            return data != null && errMsg == null && errCode == 0;
        }
    }

    /**
     * Caller parameters go in first, so the fixed fields below replace any with the same key. On
     * success, builds the current user from plat_uin and plat_token, taking name and avatar from
     * the response or, when empty there, from extraInfo, then forwards to listener.
     */
    protected void postLilithAuthRequest(String id, String token,
                                         Map<String, String> addHttpParams, final Bundle extraInfo,
                                         final LilithRequestListener listener) {
        final Map<String, String> params = new HashMap<String, String>();

        if (addHttpParams != null && !addHttpParams.isEmpty()) {
            params.putAll(addHttpParams);
        }
        params.put("channel_id", getChannelID(getApplication()));//渠道名称
        params.put("plat", getType() == null ? null : getType().getName()); //渠道名称
        params.put("app_id", String.valueOf(mAppId)); // 游戏id
        params.put("game_id", String.valueOf(mGameId));//游戏内部id
        params.put("package_name", Utils.getPackageName(getApplication()));
        params.put("version_code", String.valueOf(Utils.getVersionCode(getApplication()))); //app version
        params.put("plat_uin", id);//渠道Uin
        params.put("plat_token", token);
        // Sends an empty string when the APK has no comment.
        params.put("apk_comment", Utils.getApkComment(getApplication()) == null ? "" : Utils.getApkComment(getApplication()));
        postLilithRequest("/auth", params,
                extraInfo, new LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject data, Bundle extraInfo) {
                        if (data == null) {
                            if (listener != null) {
                                listener.onFail(-1, (String) null,
                                        extraInfo);
                            }
                        } else {
                            String name = null;
                            String avatarUrl = null;
                            if (data.has("name")) {
                                name = data.optString("name");
                            }
                            if (data.has("avatar")) {
                                avatarUrl = data.optString("avatar");
                            }
                            if (extraInfo != null) {
                                if (TextUtils.isEmpty(name)
                                        && extraInfo.containsKey("name")) {
                                    name = extraInfo.getString("name");
                                }
                                if (TextUtils.isEmpty(avatarUrl)
                                        && extraInfo.containsKey("avatar")) {
                                    avatarUrl = extraInfo.getString("avatar");
                                }
                            }
                            // setCurrentUser moves the previous user into mLastUser before the
                            // listener is told.
                            setCurrentUser(new User.Builder()
                                    .setId(data.optString("plat_uin")).setToken(data.optString("plat_token"))
                                    .setUserName(name).setAvatarUrl(avatarUrl)
                                    .build());
                            if (listener != null) {
                                listener.onSuccess(data, extraInfo);
                            }
                        }
                    }

                    @Override
                    protected void onFail(int errorCode, String errMsg, Bundle extraInfo) {
                        // Server code 1011 reaches the caller as -100 with no message; every other
                        // code and message passes through unchanged.
                        if (errorCode == 1011 && listener != null) {
                            listener.onFail(-100, (String) null,
                                    extraInfo);
                        } else if (listener != null) {
                            listener.onFail(errorCode, errMsg, extraInfo);
                        }
                    }
                });
    }

}
