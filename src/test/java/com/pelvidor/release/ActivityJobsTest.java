/*
 * Covers what the pelvidor activity does outside the SDK: the launch view and service start,
 * analytics forwarding, tilt-driven orientation with notch reports, the storage and audio
 * permission flows, the download dialog, battery level, memory trims and emoji lists. Native
 * engine calls are observed as log lines through nativeCalls. Calls that pelvidor queues to the GL
 * thread are compared only after flushGlThread has drained it. Analytics and app events are
 * checked by the lines their classes log under their own tags.
 */
package com.pelvidor.release;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.DisplayCutout;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActivityJobsTest extends AppTestBase {
    /**
     * The pair that askForPermission requests, and that the download dialog waits for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private static boolean logged(String tag, String text) {
        // True when any message under tag contains text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void launchShowsTheGlViewAndStartsTheServices() {
        assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(logged("FirebaseApp", "initializeApp"));
        assertTrue(logged("FacebookSdk", "fullyInitialize"));
        assertTrue(logged("AppEventsLogger", "activateApp com.pelvidor.release"));
    }

    @Test
    public void analyticsReachFirebase() {
        pelvidor.logAppEvent("level_up", 3, 7);
        pelvidor.setLogUserId("u42");
        pelvidor.setCustomKey("server", "s1");
        // The first FirebaseAnalytics line is the event, and its bundle text must hold both int
        // params, the ver entry and a flag named after the event.
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("logEvent level_up "));
        for (String part : new String[]{"intParam1=3", "intParam2=7", "ver=1.2(34)", "level_up=1"}) {
            assertTrue(event, event.contains(part));
        }
        assertTrue(logged("FirebaseAnalytics", "setUserId u42"));
        assertTrue(logged("FirebaseCrashlytics", "setCustomKey server=s1"));
    }

    private void tilt(float x, int cutoutLeft, int cutoutRight) {
        // The cutout is set before the reading so the notch report is taken from it; a left or
        // right inset puts the notch on that side.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(new DisplayCutout(
                Insets.of(cutoutLeft, 0, cutoutRight, 0), null, null, null, null));
        // Sends one accelerometer reading with x as the sideways tilt and 9.8 on z. The empty
        // waitFor then runs the main looper once.
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, 9.8f}).build());
        waitFor(() -> true);
    }

    @Test
    public void tiltTurnsTheScreenAndReportsEachNotchSideOnce() throws Exception {
        // Each side is reported once: the 8f reading adds no call, and the weak 2f reading neither
        // reports nor changes the orientation.
        tilt(9f, 40, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tilt(8f, 40, 0);
        tilt(-9f, 0, 40);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        tilt(2f, 40, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        flushGlThread();
        assertEquals(List.of("getNotchSize(70, 0)", "getNotchSize(0, 50)"), nativeCalls());
    }

    /** Grants the permissions and answers the last request the way the system delivers it. */
    private void grant(String... permissions) {
        // Grants the permissions first so hasPermission then returns true. It then replays the
        // last request through the activity-result path, with every result set to granted.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes results with this key to its permissions callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void grantedStorageMakesTheFoldersAndTellsNativeCode() {
        assertFalse(pelvidor.hasPermission());
        pelvidor.askForPermission();
        assertEquals(List.of(STORAGE), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        grant(STORAGE);
        assertTrue(pelvidor.hasPermission());
        awaitNative("permissionCallback(true)");
        // After the grant, pelvidor has a data folder under its root path.
        assertTrue(new File(Utils.getRootDirPath(activity), "data").isDirectory());

        pelvidor.askForAudioPermission();
        ShadowActivity.PermissionsRequest audio = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(audio.requestedPermissions));
        grant(Manifest.permission.RECORD_AUDIO);
        // The audio grant reports through the same permissionCallback(true), so the test counts
        // two of them.
        waitFor(() -> nativeCalls().stream().filter("permissionCallback(true)"::equals).count() == 2);
        pelvidor.askForAudioPermission();
        // Once audio is granted, asking again sends no new request.
        assertSame(audio, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionReportsTrue() {
        pelvidor.requestPermission();
        awaitNative("permissionCallback(true)");
    }

    private Dialog downloadDialog() {
        Dialog dialog = dialog(DownloadDialog.class);
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void downloadDialogWaitsForPermissionAndSendsTheAnswer() {
        // Without storage permission the dialog stays hidden; the grant lets it appear, and it
        // cannot be cancelled.
        pelvidor.showDownload();
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        grant(STORAGE);
        Dialog dialog = downloadDialog();
        dialog.findViewById(R.id.btn_download).performClick();
        // Download answers true and closes the dialog; the later button answers false.
        awaitNative("callback(true)");
        assertFalse(dialog.isShowing());

        pelvidor.showDownload();
        downloadDialog().findViewById(R.id.btn_later).performClick();
        awaitNative("callback(false)");
    }

    @Test
    public void batteryLevelFollowsTheBroadcast() {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        // A level of 45 on a scale of 100 gives 0.45; with the level extra missing, the value
        // becomes -1.
        waitFor(() -> pelvidor.getBatteryLevel() == 0.45f);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("scale", 100));
        waitFor(() -> pelvidor.getBatteryLevel() == -1f);
    }

    @Test
    public void lowMemoryAndRunningLowTrimFreeNativeMemory() throws Exception {
        activity.onLowMemory();
        // Low memory and RUNNING_LOW each free native memory once, but UI_HIDDEN does not, so two
        // calls remain once the GL thread drains.
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(Activity.TRIM_MEMORY_UI_HIDDEN);
        flushGlThread();
        assertEquals(List.of("requestFreeMemory()", "requestFreeMemory()"), nativeCalls());
    }

    @Test
    public void emojiComeFromNativeCodeKeyedByCode() {
        EmojiItem[] items = pelvidor.getEmojiItemList();
        assertEquals(3, items.length);
        Map<Long, EmojiItem> map = pelvidor.getEmojiMap();
        // The map is keyed by emojiCode and holds fewer entries than the list, and the last item
        // is the one under 128512.
        assertEquals(2, map.size());
        assertSame(items[2], map.get(128512L));
        assertEquals(128514L, map.get(128514L).emojiCode);
    }
}
