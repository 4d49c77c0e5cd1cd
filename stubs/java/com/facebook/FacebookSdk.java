/*
 * Stand-in for the Facebook SDK: the real one talks to Facebook's servers, so this one only logs
 * the call.
 */
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    public static void fullyInitialize() {
        Log.d("FacebookSdk", "fullyInitialize");
    }
}
