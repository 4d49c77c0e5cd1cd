package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.models.LinkAccountMode;
import com.lib.tplsdk.utils.GameSDK;

/**
 * Links the current guest to a username and password; the mode is sent as the server expects it.
 * Both listeners hear the outcome.
 */
public class DialogLinkAccount extends Dialog {
    public DialogLinkAccount(Activity activity, IGameOauthListener oauthListener, IGameListener listener, LinkAccountMode mode) {
        super(activity);
        setContentView(R.layout.tpl_dialog_link_account);
        findViewById(R.id.tpl_submit).setOnClickListener(v ->
                DialogLogin.submit(this, activity, GameSDK.getUrlLinkAccount(), "mode", mode.name(), oauthListener, listener));
    }

    public void showDialog() {
        show();
    }
}
