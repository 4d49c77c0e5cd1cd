/*
 * Bridges the native Cocos2d-x game to Android services: Firebase analytics and crash reporting,
 * Facebook app events, the TPL login SDK, runtime permissions, battery level, low-memory signals,
 * notch reporting and an emoji list loaded from native code. onCreate fills the static state
 * (context, version strings, analytics handles) that the static entry points called from native
 * code rely on. Results from the SDK, permissions and memory events go back to native code as
 * Runnables queued on the GL thread. The TPL flow is gated by sTplSdkReady, and a login asked for
 * before init finishes is held in sTplLoginPending.
 */
package com.pelvidor.release;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvidor.release.handler.ChangeOrientationHandler;
import com.pelvidor.release.listeners.OrientationSensorListener;
import com.lib.tplsdk.inteface.IGameInitListener;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.inteface.ISsoCodeListener;
import com.lib.tplsdk.utils.GameSDK;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class pelvidor extends Cocos2dxActivity {
    static {
        System.loadLibrary("cocos2dcpp");
    }

    private Button button;
    private SensorManager sm;
    private Sensor sensor;
    private OrientationSensorListener listener;
    private static final int PERMISSION_REQUEST_CODE = 9001;
    /**
     * Stays null until onCreate runs, so every static logging helper checks it first and does
     * nothing before then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseCrashlytics mFirebaseCrashlytics;
    /**
     * Assigned in onCreate; the TPL entry points cast it to Activity and return early while it is
     * null.
     */
    private static Context _context;
    private static final int _NOTCH_NONE = 0;
    private static final int _NOTCH_LEFT = 1;
    private static final int _NOTCH_RIGHT = 2;
    private static final String TPLSDK_TAG = "TPLSDK";

    /**
     * Holds the last notch side sent to native code, so getNotchSize runs only when the side
     * changes rather than on every orientation update.
     */
    private int gCurrNotch = _NOTCH_NONE;
    int errorFiles = 0;

    private ChangeOrientationHandler handler;
    /**
     * Built in onCreate as versionName(versionCode), for example "1.2(34)", and added to every
     * analytics event as "ver"; it stays null if the package lookup fails.
     */
    private static String mVersionCode;
    public static Context getContext() {
        return _context;
    }
    public static native void onCaptchaSuccess();

    public static native void callback(boolean granted);

    public static native void permissionCallback(boolean isPermitted);
    private native static void getNotchSize(float leftNotch, float rightNotch);

    /**
     * Asks native code to free memory.
     */
    public static native void requestFreeMemory();

    /**
     * Returns the current texture memory usage.
     */
    public static native long getTextureMemoryUsage();

    private static native void nativeOnTplLoginError(String message);

    private static native void nativeOnTplLoginSuccess(String id, String userName, String token, long expiresAt);

    private static native void nativeOnTplLogout();

    private static native void nativeOnTplRefreshResult(boolean ok, String payload);

    /**
     * Each event carries both numeric params, the version string and a key named after the event
     * itself set to 1. Any exception from Bundle or Firebase is swallowed, so a logging failure
     * never reaches the native caller.
     */
    public static void logAppEvent(final String event, final long param1, final long param2) {
        if (mFirebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putLong("intParam1", param1);
                bundle.putLong("intParam2", param2);
                bundle.putString("ver", mVersionCode);
                bundle.putInt(event, 1);
                mFirebaseAnalytics.logEvent(event, bundle);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sends the same id to Analytics and Crashlytics, each guarded by a null check and its own
     * catch, so one failing does not stop the other.
     */
    public static void setLogUserId(final String userId) {
        if (mFirebaseAnalytics != null) {
            try {
                mFirebaseAnalytics.setUserId(userId);
                mFirebaseCrashlytics.setUserId(userId);
            } catch (Exception ex) {
            }
        }
        if (mFirebaseCrashlytics != null) {
            try {
                mFirebaseCrashlytics.setUserId(userId);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Attaches a key/value pair to later crash reports; it does nothing before onCreate has set
     * the Crashlytics handle.
     */
    public static void setCustomKey(final String key, final String value) {
        if (mFirebaseCrashlytics != null) {
            try {
                mFirebaseCrashlytics.setCustomKey(key, value);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Firebase must be initialized before the getInstance calls further down, or those handles
        // cannot be obtained.
        FirebaseApp.initializeApp(this);

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // get the value from the application manifest
            mVersionCode = pinfo.versionName + "(" + pinfo.versionCode + ")";

            // This has to run before initTplSdk, because sdkInit reads it. A versionCode of 34 is
            // sent as "34"; if the lookup throws, the default "1" is kept.
            mTplGameVersion = String.valueOf(pinfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Set before initTplSdk and sensor setup so the static bridge methods and SDK callbacks
        // can find the activity.
        _context = this;
        initTplSdk();
        handler = new ChangeOrientationHandler(this); //creating the handler object

        //initializing the object
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);

        //registering the sensor
        sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = new OrientationSensorListener(handler,this); //passing handler object
        // Accelerometer updates go to the listener at UI rate; onPause removes this registration
        // and onResume adds it again.
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        setupBatteryLevel();
        getClassLoader().toString();

        initLibPaths();

        String libName = "cocos2dcpp";
        libName = System.mapLibraryName(libName);
        File file = new File("/data/app/com.growx.kht1-2/lib/arm/" + libName);
        file.exists();
        Log.d("", file.getAbsolutePath());
        try
        {
            RandomAccessFile stream = new RandomAccessFile(file,"r");
            // ELF header: machine field
            stream.seek(18);

            byte cpu[] = new byte[2];
            stream.readFully(cpu);
            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        FacebookSdk.fullyInitialize();
        // Logs 'App Install' and 'App Activate' App Events.
        AppEventsLogger.activateApp(getApplication());

    }

    /**
     * Uses the Cocos2dx safe insets only when all four values are present, reading index 1 as a
     * left notch and index 2 as a right notch. The left notch is checked first, so if both are
     * positive only the left one is reported. When neither is positive, gCurrNotch keeps its last
     * value.
     */
    public void updateScreenOrientation(float xPos) {
        int[] safeInsets = Cocos2dxHelper.getSafeInsets();
        if (safeInsets != null && safeInsets.length == 4) {
            if (safeInsets[1] > 0 || safeInsets[2] > 0) {
                if (safeInsets[1] > 0) {
                    if (gCurrNotch == _NOTCH_NONE || gCurrNotch == _NOTCH_RIGHT) {
                        gCurrNotch = _NOTCH_LEFT;
                        getNotchSize(70f, 0);
                    }
                } else if (safeInsets[2] > 0) {
                    if (gCurrNotch == _NOTCH_NONE || gCurrNotch == _NOTCH_LEFT) {
                        gCurrNotch = _NOTCH_RIGHT;
                        getNotchSize(0, 50f);
                    }
                }
            }
        }
    }
    /**
     * Splits java.library.path on ':' and makes each entry end in '/'. For example
     * "/system/lib:/vendor/lib/" becomes ["/system/lib/", "/vendor/lib/"]. A missing property
     * gives an empty array.
     */
    static private String[] initLibPaths() {
        String libPathString = System.getProperty("java.library.path");
        if (libPathString == null) {
            return new String[0];
        }
        String[] libPaths = libPathString.split(":");
        // make sure every entry ends with /
        for(int i=0;i< libPaths.length;i++){
            if(!libPaths[i].endsWith("/")) libPaths[i] +="/";
        }

        return libPaths;
    }

    private static String mTplGameVersion = "1";
    /**
     * Both flags are static and are read and written from UI-thread Runnables and SDK callbacks.
     * sTplSdkReady becomes true only in the sdkInit success callback, and sTplLoginPending
     * remembers a login requested before that point.
     */
    private static boolean sTplSdkReady = false;
    private static boolean sTplLoginPending = false;

    /**
     * When the SDK is already initialized, for example after the activity is recreated, the SDK
     * is handed the current instance again, with no init listener, and the OAuth callback is
     * registered again, so that both belong to it. Otherwise sdkInit is started with the game
     * version code.
     */
    private void initTplSdk() {
        if (sTplSdkReady) {
            GameSDK.sdkInit(this, mTplGameVersion, null);
            setupTplCallback();
            return;
        }
        try {
            GameSDK.sdkInit(this, mTplGameVersion, new IGameInitListener() {
                @Override
                public void onSuccess() {
                    Log.d(TPLSDK_TAG, "sdkInit success, client version="
                            + mVersionCode + " sent as X-Client-Version=" + mTplGameVersion);
                    // The ready flag is set before the callback is registered and before the
                    // pending check, so a showTplLogin call from here on opens the login directly
                    // instead of setting the pending flag.
                    sTplSdkReady = true;
                    GameSDK.setShowPlayNowButton(true);
                    setupTplCallback();
                    // Clearing the flag before showLogin means a login that was deferred is shown
                    // exactly once.
                    if (sTplLoginPending) {
                        sTplLoginPending = false;
                        GameSDK.showLogin();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TPLSDK_TAG, "sdkInit failed: " + (e == null ? "unknown" : e.getMessage()));
                    // An init failure reaches native code as a login error, so the game's login
                    // screen gets an answer even though the SDK never became ready.
                    reportTplLoginError("Khong khoi tao duoc dang nhap");
                }
            });
        } catch (Throwable t) {
            Log.e(TPLSDK_TAG, "sdkInit crashed: " + t.getMessage());
            reportTplLoginError("Khong khoi tao duoc dang nhap");
        }
    }

    /**
     * Every OAuth result is normalized on the calling thread and then handed to native code on the
     * GL thread through tplRunOnGLThread.
     */
    private void setupTplCallback() {
        GameSDK.setupCallback(new IGameOauthListener() {
            @Override
            public void onLoginSuccess(String id, String userName, String token, Long expiresAt) {
                // Only the token length is logged, or -1 for a null token, so the token itself
                // never appears in logcat.
                Log.d(TPLSDK_TAG, "login success: id=" + id
                        + " user=" + userName
                        + " token=" + (token == null ? -1 : token.length())
                        + " expiresAt=" + expiresAt);
                if (id == null) id = "";
                // An empty id or the literal text "null" falls back to the SDK's cached user id. A
                // null cached id ends up as "".
                if (id.isEmpty() || id.equals("null")) {
                    Integer sdkUserId = GameSDK.getUserId();
                    id = sdkUserId == null ? "" : String.valueOf(sdkUserId);
                }
                if (userName == null) userName = "";
                if (userName.isEmpty()) {
                    String sdkUserName = GameSDK.getUserName();
                    userName = sdkUserName == null ? "" : sdkUserName;
                }
                if (token == null) token = "";
                // A null expiry is sent as 0, the same value syncTplSession uses when it has no
                // expiry.
                final long safeExpiry = expiresAt == null ? 0L : expiresAt.longValue();
                final String safeId = id;
                final String safeName = userName;
                final String safeToken = token;
                // The values are copied into final locals because the anonymous Runnable can only
                // capture effectively final variables.
                tplRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnTplLoginSuccess(safeId, safeName, safeToken, safeExpiry);
                    }
                });
            }

            @Override
            public void onLogout(boolean isSuccess) {
                Log.d(TPLSDK_TAG, "logout: " + isSuccess);
                tplRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnTplLogout();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Log.e(TPLSDK_TAG, "login error: " + message);
                final String safeMsg = message == null ? "" : message;
                tplRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnTplLoginError(safeMsg);
                    }
                });
            }
        });
    }

    /**
     * Safe to call from any thread, since the work is posted to the UI thread. Before init
     * succeeds it only sets the pending flag, and the init success callback then opens the login.
     */
    public static void showTplLogin() {
        final Activity activity = (Activity) _context;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sTplSdkReady) {
                    GameSDK.showLogin();
                } else {
                    sTplLoginPending = true;
                    // nothing else: onSuccess of sdkInit will auto-trigger showLogin.
                }
            }
        });
    }

    /**
     * Calls logout only when the SDK is ready and reports a signed-in user; otherwise nothing
     * happens and no callback reaches native code.
     */
    public static void logoutTplSdk() {
        final Activity activity = (Activity) _context;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sTplSdkReady && GameSDK.isUserLoggedIn()) {
                    GameSDK.logout();
                }
            }
        });
    }

    /**
     * Native code always gets exactly one nativeOnTplRefreshResult: false with an empty payload
     * when there is no activity or the SDK is not ready, otherwise the result of getSsoCode.
     */
    public static void refreshTplToken() {
        final Activity activity = (Activity) _context;
        if (activity == null) {
            reportTplRefresh(false, "");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!sTplSdkReady) {
                    reportTplRefresh(false, "");
                    return;
                }
                GameSDK.getSsoCode(new ISsoCodeListener() {
                    @Override
                    public void onSuccess(String ssoCode) {
                        String token = GameSDK.getAccessToken();
                        Log.d(TPLSDK_TAG, "token refreshed");
                        // Success is reported only when the SDK returns a non-empty access token,
                        // which is then the payload. A null or empty token reports false with "".
                        reportTplRefresh(token != null && !token.isEmpty(), token == null ? "" : token);
                    }

                    @Override
                    public void onError(String msg) {
                        Log.e(TPLSDK_TAG, "refresh failed: " + msg);
                        // On failure the payload carries the SDK error message, or "" when it is
                        // null.
                        reportTplRefresh(false, msg == null ? "" : msg);
                    }
                });
            }
        });
    }

    /**
     * Re-dispatches the SDK's cached login session to native code.
     * No-op when SDK has no cached session.
     */
    public static void syncTplSession() {
        final Activity activity = (Activity) _context;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sTplSdkReady && GameSDK.isUserLoggedIn()) {
                    Integer sdkUserId = GameSDK.getUserId();
                    final String id = sdkUserId == null ? "" : String.valueOf(sdkUserId);
                    final String name = GameSDK.getUserName() == null ? "" : GameSDK.getUserName();
                    final String token = GameSDK.getAccessToken() == null ? "" : GameSDK.getAccessToken();
                    // Nothing is sent unless both the name and the token are non-empty, while the
                    // id may be "". The expiry is always sent as 0 because no expiry is read here.
                    if (!name.isEmpty() && !token.isEmpty()) {
                        tplRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeOnTplLoginSuccess(id, name, token, 0L);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Like reportTplLoginError, this only wraps a native call in a Runnable for the GL thread, so
     * native callbacks never run on the UI or SDK thread.
     */
    private static void reportTplRefresh(final boolean ok, final String payload) {
        tplRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnTplRefreshResult(ok, payload);
            }
        });
    }

    private static void reportTplLoginError(final String message) {
        tplRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnTplLoginError(message);
            }
        });
    }

    /**
     * When the GL view does not exist yet the Runnable is logged and dropped, not queued for
     * later, so native code gets no callback in that case.
     */
    private static void tplRunOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView glView = Cocos2dxGLSurfaceView.getInstance();
        if (glView != null) {
            glView.queueEvent(runnable);
        } else {
            Log.w(TPLSDK_TAG, "GL view not ready, dropping SDK callback");
        }
    }

    public static void showCaptcha() {
    }

    @Override
    protected void onPause() {
        // Unregistering while paused stops accelerometer callbacks until onResume registers the
        // listener again.
        sm.unregisterListener(listener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The EGL config asks for 5/6/5 RGB bits, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // Keep the screen on while the game view is shown
        glSurfaceView.setKeepScreenOn(true);
        return glSurfaceView;
    }

    /**
     * The permission is requested only when it is not already granted. The request uses the same
     * request code as the storage request, so its result goes through the same branch of
     * onRequestPermissionsResult.
     */
    public static void askForAudioPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final List<String> permissionsList = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionsList.size() > 0) {
                String[] permissions = new String[permissionsList.size()];
                permissionsList.toArray(permissions);
                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Collects whichever storage permissions are not yet granted and asks for them under the
     * shared request code. The answer arrives in onRequestPermissionsResult.
     */
    public static void askForPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final List<String> permissionsList = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            String[] permissions = new String[permissionsList.size()];
            permissionsList.toArray(permissions);

            ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(),
                    permissions,
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Below API 23 runtime permissions do not exist, so it returns true. Otherwise both read and
     * write storage must be granted.
     */
    public static boolean hasPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Here, thisActivity is the current activity
            return ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    //Callback function of above method
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
        // A pending download dialog is retried first: showDownload checks hasPermission again and
        // either shows the dialog or asks once more.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (mNeedShowDownloadDialog) {
                mNeedShowDownloadDialog = false;
                showDownload();
            }
            // The result counts as permitted only when every permission asked for is granted, so
            // a single audio result is enough. No results (a cancelled request) count as denied.
            boolean isPermitted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isPermitted = false;
                }
            }
            onPermissionFinish(isPermitted);
            // A denial is still reported to native code through onPermissionFinish before the
            // process ends.
            if (!isPermitted) {
                System.exit(0);
            }
        }
    }

    /**
     * With storage permission the dialog is built on the UI thread. Without it, the flag is set
     * and permission is requested, so onRequestPermissionsResult can call this method again.
     */
    static void showDownload() {
        if (Cocos2dxActivity.getContext() != null) {
            if (hasPermission()) {
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadDialog downloadDialog = new DownloadDialog(_context, mGLSurfaceView);
                        // The dialog cannot be dismissed with back or an outside tap, so the user
                        // must go through it.
                        downloadDialog.setCancelable(false);
                        downloadDialog.show();
                    }
                });
            } else {
                mNeedShowDownloadDialog = true;
                askForPermission();
            }
        }
    }

    /**
     * Skips any check and reports success straight away, which still creates the storage
     * directories.
     */
    public static void requestPermission() {
        onPermissionFinish(true);
    }

    /**
     * Makes sure the root directory and its "data" subdirectory exist, then reports the result to
     * native code on the GL thread.
     */
    static private void onPermissionFinish(final boolean isPermitted) {
        String rootPath = Utils.getRootDirPath(Cocos2dxHelper.getActivity());
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            // mkdir creates only the last path level, so the parent of rootPath must already
            // exist. Its return value is ignored.
            rootDir.mkdir();
        }
        File storageDir = new File(rootPath + "/" + "data");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                permissionCallback(isPermitted);
            }
        });
    }

    /**
     * Set when showDownload had to ask for permission first, and cleared in
     * onRequestPermissionsResult before the dialog is retried.
     */
    private static boolean mNeedShowDownloadDialog = false;

    /**
     * Holds the charge as a fraction from 0 to 1, or -1 when the last broadcast had no usable
     * level. It stays 0 until the first broadcast arrives.
     */
    private static float mBatteryLevel;
    private BroadcastReceiver mBatteryReceiver;
    private static Map<Long, EmojiItem> mEmojiMap;
    private static EmojiItem[] mEmojiItemsList;

    public static float getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void onLowMemory() {
        Log.d("memory", ">>onLowMemory");
        super.onLowMemory();
        freeMemoryOnGLThread();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("memory", ">>onTrimMemory: " + level);
        super.onTrimMemory(level);

        // Of the trim levels, only TRIM_MEMORY_RUNNING_LOW asks native code to free memory; the
        // other levels are only logged.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            freeMemoryOnGLThread();
        }
    }

    private void setupBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);

                // Level 45 with scale 100 gives 0.45. A missing extra (-1) or a zero scale gives
                // -1.
                mBatteryLevel = (level >= 0 && scale > 0) ? (float) level / scale : -1f;
            }
        };

        registerReceiver(mBatteryReceiver, ifilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBatteryReceiver);
        super.onDestroy();
    }

    /**
     * requestFreeMemory always runs on the GL thread. When there is no GL view yet the request is
     * dropped, not queued.
     */
    public static void freeMemoryOnGLThread() {
        Cocos2dxGLSurfaceView glView = Cocos2dxGLSurfaceView.getInstance();
        if (glView == null) {
            Log.w("memory", "GL view not ready, skipping free memory request");
            return;
        }

        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                requestFreeMemory();
            }
        });
    }

    /**
     * The list is cached, but a null or empty result is fetched again from native code on the next
     * call, so an empty list is never kept for good.
     */
    public static EmojiItem[] getEmojiItemList() {
        if (mEmojiItemsList == null || mEmojiItemsList.length == 0) {
            mEmojiItemsList = getEmojiList();
        }
        return mEmojiItemsList;
    }

    public static Map<Long, EmojiItem> getEmojiMap() {
        if (mEmojiMap == null) {
            mEmojiMap = new HashMap<Long, EmojiItem>();
        }

        EmojiItem[] emojiArrays = getEmojiItemList();

        // The map is filled only while it is empty and the list has items, so after the first
        // successful fill later calls return the same map unchanged.
        if (emojiArrays != null && emojiArrays.length > 0 && mEmojiMap.size() == 0) {
            for (int i = 0; i < emojiArrays.length; i++) {
                // The map is keyed by emojiCode, so when two items share a code the one later in
                // the array replaces the earlier one.
                mEmojiMap.put(emojiArrays[i].emojiCode, emojiArrays[i]);
            }
        }

        return mEmojiMap;
    }

    public native static EmojiItem[] getEmojiList();

}
