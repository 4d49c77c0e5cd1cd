package com.lib.tplsdk.screen.oauth;

import android.app.Activity;

import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;

import org.json.JSONObject;

public class DialogUtils {
    /**
     * Ends the session on the server, then clears the local one and runs done on the UI thread,
     * also when the call failed.
     */
    public static void callLogout(Activity activity, Runnable done) {
        GameUtils.callServer(activity, GameSDK.getUrlLogout(), new JSONObject(), false, new IGameListener() {
            @Override
            public void onSuccess() {
                GameUtils.clearLocalTokens(activity);
                done.run();
            }

            @Override
            public void onError(Exception e) {
                onSuccess();
            }
        });
    }
}
