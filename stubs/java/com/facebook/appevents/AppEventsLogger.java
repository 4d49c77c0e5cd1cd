/*
 * Stand-in for Facebook app events: the real one sends them to Facebook's servers, so this one
 * only logs the call.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
