/*
 * Forwards sensor readings. The x value (values[0]) of each accelerometer event is boxed into a
 * Message and posted to the handler. The handler runs on the main looper and decides whether to
 * rotate.
 */
package com.pelvidor.release.listeners;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pelvidor.release.handler.ChangeOrientationHandler;

/**
 * Hands the x value of each accelerometer reading to the ChangeOrientationHandler.
 */
public class OrientationSensorListener implements SensorEventListener {
    private final ChangeOrientationHandler handler;

    public OrientationSensorListener(ChangeOrientationHandler handler, Activity activity) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The handler reads only obj, cast to Float; the what value 0 is not inspected.
        handler.obtainMessage(0, event.values[0]).sendToTarget();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
