package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The login form. Its static helpers also serve the register and link forms, which share its
 * error, username and password views (layout tpl_credentials).
 */
public class DialogLogin extends Dialog {
    private final Activity activity;
    private final IGameOauthListener listener;

    public DialogLogin(Activity activity, IGameOauthListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setContentView(R.layout.tpl_dialog_login);
        setOnCancelListener(dialog -> listener.onError(activity.getString(R.string.tpl_login_cancelled)));
        findViewById(R.id.tpl_login).setOnClickListener(v ->
                submit(this, activity, GameSDK.getUrlLogin(), "device_id", GameUtils.getDeviceID(activity), listener, null));
        findViewById(R.id.tpl_play_now).setOnClickListener(v -> send(this, activity, GameSDK.getUrlQuickPlay(),
                new JSONObject(Map.of("device_id", GameUtils.getDeviceID(activity))), listener, null));
        findViewById(R.id.tpl_register).setOnClickListener(v -> {
            dismiss();
            GameSDK.showRegister();
        });
    }

    /**
     * With keepLoginSession and a stored token, logs in by that token without the form; a refused
     * token clears the local session and shows the form.
     */
    public void showDialog() {
        setCanceledOnTouchOutside(GameSDK.loginCancelOutside);
        findViewById(R.id.tpl_play_now).setVisibility(GameSDK.showPlayNowButton ? View.VISIBLE : View.GONE);
        findViewById(R.id.tpl_register).setVisibility(GameSDK.showRegisterButton ? View.VISIBLE : View.GONE);
        if (!GameSDK.keepLoginSession || !GameSDK.isUserLoggedIn()) {
            show();
            return;
        }
        GameUtils.callServer(activity, GameSDK.getUrlLoginByAccessToken(), new JSONObject(), true, new IGameListener() {
            @Override
            public void onSuccess() {
                GameUtils.reportLogin(activity, listener);
            }

            @Override
            public void onError(Exception e) {
                GameUtils.clearLocalTokens(activity);
                show();
            }
        });
    }

    static TextView error(Dialog dialog) {
        return dialog.findViewById(R.id.tpl_error);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sends the form's username and password with one more field, or shows an error and sends
     * nothing when one of them is empty.
     */
    static void submit(Dialog dialog, Activity activity, String url, String key, Object value,
                       IGameOauthListener listener, IGameListener next) {
        String username = text(dialog, R.id.tpl_username), password = text(dialog, R.id.tpl_password);
        if (username.isEmpty() || password.isEmpty()) {
            error(dialog).setText(R.string.tpl_error_empty);
        } else {
            send(dialog, activity, url, new JSONObject(Map.of("username", username, "password", password, key, value)), listener, next);
        }
    }

    /**
     * Saves the session the server gives, closes the dialog and reports the session; a refusal
     * shows the server's message and reports it. next, when given, hears both outcomes too.
     */
    static void send(Dialog dialog, Activity activity, String url, JSONObject body,
                     IGameOauthListener listener, IGameListener next) {
        GameUtils.callServer(activity, url, body, true, new IGameListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                GameUtils.reportLogin(activity, listener);
                if (next != null) {
                    next.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                error(dialog).setText(e.getMessage());
                listener.onError(e.getMessage());
                if (next != null) {
                    next.onError(e);
                }
            }
        });
    }
}
