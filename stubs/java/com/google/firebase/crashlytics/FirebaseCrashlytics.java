/*
 * Stand-in for Firebase Crashlytics: the real one sends reports to Google's servers, so this one
 * logs the user id and keys it gets.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";

    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }
}
