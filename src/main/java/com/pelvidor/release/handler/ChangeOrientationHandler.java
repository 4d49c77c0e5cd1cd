package com.pelvidor.release.handler;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvidor.release.pelvidor;

/**
 * Gets the accelerometer's x value from OrientationSensorListener and turns the screen to the
 * landscape side the device is held in, then has the activity read the notch side again.
 */
public class ChangeOrientationHandler extends Handler {
    private final pelvidor activity;

    public ChangeOrientationHandler(pelvidor activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        float x = (Float) msg.obj;
        if (x > 4.9f) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (x < -4.9f) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            return;
        }
        activity.updateScreenOrientation(x);
    }
}
