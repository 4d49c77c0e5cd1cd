/*
 * Cancel only closes the dialog. Confirm posts confirm_facebook to the delete URL without saving
 * any session from the answer. On the server's success it clears the local tokens, closes and
 * notifies the listener. On failure the dialog stays open and the listener gets the exception.
 */
package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Asks before the account is deleted on the server; a deleted account's local session is cleared.
 */
public class DialogConfirmDelete extends Dialog {
    public DialogConfirmDelete(Activity activity, IGameListener listener, boolean confirmFacebook) {
        super(activity);
        setContentView(R.layout.tpl_dialog_confirm_delete);
        ((TextView) findViewById(R.id.tpl_message)).setText(confirmFacebook ? R.string.tpl_delete_facebook_message : R.string.tpl_delete_message);
        findViewById(R.id.tpl_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tpl_confirm).setOnClickListener(v -> GameUtils.callServer(activity, GameSDK.getUrlDeleteAccount(),
                new JSONObject(Map.of("confirm_facebook", confirmFacebook)), false, new IGameListener() {
                    @Override
                    public void onSuccess() {
                        // Cleared before listener.onSuccess, so the listener already sees a
                        // logged-out state.
                        GameUtils.clearLocalTokens(activity);
                        dismiss();
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(Exception e) {
                        listener.onError(e);
                    }
                }));
    }

    public void showDialog() {
        show();
    }
}
