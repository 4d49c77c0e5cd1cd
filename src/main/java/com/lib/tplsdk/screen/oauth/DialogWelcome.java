/*
 * Shows a greeting built from the tpl_welcome string and the given name, and schedules its own
 * dismissal on the main looper. The link button works only for a guest when the setting is on.
 * Clicking it closes the greeting and starts GameSDK.linkAccount in REGISTER mode, and that result
 * is only logged.
 */
package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.models.LinkAccountMode;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;

/**
 * "Welcome, name", closed after 3 s. A guest also gets a button to link the account, when
 * GameSDK.showLinkAccountButton.
 */
public class DialogWelcome extends Dialog {
    private final static String TAG = "DialogWelcome";

    public DialogWelcome(Activity activity, String name) {
        super(activity);
        setContentView(R.layout.tpl_welcome);
        ((TextView) findViewById(R.id.tpl_welcome_text)).setText(activity.getString(R.string.tpl_welcome, name));
        View link = findViewById(R.id.tpl_welcome_link);
        // Both conditions are read once, at construction; a later change of guest state or setting
        // does not affect a dialog already built.
        if (GameUtils.getIsGuest(activity) && GameSDK.showLinkAccountButton) {
            link.setOnClickListener(v -> {
                dismiss();
                GameSDK.linkAccount(new IGameListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "link account done");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "link account failed: " + e.getMessage());
                    }
                }, LinkAccountMode.REGISTER);
            });
        } else {
            link.setVisibility(View.GONE);
        }
        // The 3000 ms timer starts when the dialog is constructed, not when show is called.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 3000);
    }
}
