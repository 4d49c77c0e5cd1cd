/*
 * Stand-in for Firebase's app entry point: the real one talks to Google's servers, so this one
 * only logs the call.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp");
        return new FirebaseApp();
    }
}
