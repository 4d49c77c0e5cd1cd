/*
 * The register form checks locally that the two password fields match. Only then does
 * DialogLogin.submit check for empty fields and post username, password and device_id to the
 * register URL; the returned session is saved and reported.
 */
package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;

/**
 * The register form: username, password and the password again; a new account is logged in.
 */
public class DialogRegister extends Dialog {
    public DialogRegister(Activity activity, IGameOauthListener listener) {
        super(activity);
        setContentView(R.layout.tpl_dialog_register);
        findViewById(R.id.tpl_submit).setOnClickListener(v -> {
            // The mismatch is checked first, so two empty passwords pass here and are then
            // rejected by submit's empty-field check.
            if (DialogLogin.text(this, R.id.tpl_password).equals(DialogLogin.text(this, R.id.tpl_repeat_password))) {
                DialogLogin.submit(this, activity, GameSDK.getUrlRegister(), "device_id", GameUtils.getDeviceID(activity), listener, null);
            } else {
                DialogLogin.error(this).setText(R.string.tpl_error_password_mismatch);
            }
        });
    }

    public void showDialog() {
        show();
    }
}
