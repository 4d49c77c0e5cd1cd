/*
 * Robolectric tests that drive the account dialogs end to end. They fill fields, click buttons,
 * then wait for stored-session changes, listener results or recorded native calls. Helpers at the
 * end build each step: register creates a fresh user, playNow logs in as the device's guest, and
 * submit fills up to three fields and clicks. Tests share the static accounts counter, the GameSDK
 * settings and the stored session.
 */
package com.lib.tplsdk;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lib.tplsdk.inteface.*;
import com.lib.tplsdk.models.*;
import com.lib.tplsdk.screen.oauth.*;
import com.lib.tplsdk.utils.*;
import com.pelvidor.release.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountDialogsTest extends AppTestBase {
    /**
     * Only grows, so the names u1, u2, … stay unique within one run and a fresh registration is
     * not refused as already taken.
     */
    private static int accounts;

    /**
     * Keeps the last outcome as a string: "ok" on success, the exception message on error, or the
     * user id on login. onLogout and the string onError leave it unchanged.
     */
    static class Result implements IGameListener, IGameOauthListener {
        volatile String got;
        public void onSuccess() { got = "ok"; }
        public void onError(Exception e) { got = e.getMessage(); }
        public void onLoginSuccess(String id, String name, String token, Long expiry) { got = id; }
        public void onLogout(boolean ok) {}
        public void onError(String message) {}
    }

    @Test
    public void showTplLoginWaitsForInit() throws Exception {
        // With the SDK marked not ready, showTplLogin shows nothing at first; the login dialog
        // appears only once a new activity is set up.
        setStatic(pelvidor.class, "sTplSdkReady", false);
        pelvidor.showTplLogin();
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.buildActivity(pelvidor.class).setup();
        dialog(DialogLogin.class);
    }

    @Test
    public void loginForm() {
        String name = register(), id = String.valueOf(GameSDK.getUserId());
        GameUtils.clearLocalTokens(activity);
        pelvidor.showTplLogin();
        // An empty password is caught locally by DialogLogin.submit, so no request is sent.
        Dialog login = submit(DialogLogin.class, R.id.tpl_login, name, "");
        assertEquals(activity.getString(R.string.tpl_error_empty), text(login, R.id.tpl_error));
        submit(DialogLogin.class, R.id.tpl_login, name, "wrong");
        awaitNative("nativeOnTplLoginError(Wrong username or password)");
        assertEquals("Wrong username or password", text(login, R.id.tpl_error));
        // Exactly one error call is expected, because the empty-password click reached neither the
        // server nor the listener.
        assertEquals(1, nativeCalls().stream().filter(c -> c.startsWith("nativeOnTplLoginError")).count());
        submit(DialogLogin.class, R.id.tpl_login, name, "pw");
        waitFor(() -> !login.isShowing());
        String call = "nativeOnTplLoginSuccess(" + id + ", " + name + ", " + GameSDK.getAccessToken() + ", ";
        // The expiry argument must not be 0, unlike the call made by syncTplSession.
        waitFor(() -> nativeCalls().stream().anyMatch(c -> c.startsWith(call) && !c.endsWith(" 0)")));
        Result laterCallback = new Result();
        GameSDK.setupCallback(laterCallback);
        GameSDK.showLogin();
        // A callback set after login still receives the stored session when showLogin runs,
        // without the form.
        waitFor(() -> id.equals(laterCallback.got));
    }

    @Test
    public void playNowOneGuestPerDevice() {
        Integer guest = playNow();
        assertTrue(GameSDK.isGuest());
        // Play now sends the same device_id both times, so the same guest id comes back.
        assertEquals(guest, playNow());
    }

    @Test
    public void registerForm() {
        String taken = register();
        GameUtils.clearLocalTokens(activity);
        GameSDK.showLogin();
        dialog(DialogLogin.class).findViewById(R.id.tpl_register).performClick();
        // Mismatched passwords are rejected locally, before the taken username is ever checked.
        Dialog form = submit(DialogRegister.class, R.id.tpl_submit, taken, "pw", "other");
        assertEquals(activity.getString(R.string.tpl_error_password_mismatch), text(form, R.id.tpl_error));
        submit(DialogRegister.class, R.id.tpl_submit, taken, "pw", "pw");
        waitFor(() -> text(form, R.id.tpl_error).equals("Username already taken"));
    }

    @Test
    public void keepSession() {
        register();
        String token = GameSDK.getAccessToken();
        GameSDK.showLogin();
        // Login by stored token saves the server's new session, so the token changes and no form
        // appears.
        waitFor(() -> !token.equals(GameSDK.getAccessToken()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogLogin);
        // commit writes synchronously, so the next showLogin sends this token. The server refuses
        // it, the session is cleared and the form is shown.
        activity.getSharedPreferences("tpl_sdk", 0).edit().putString("access_token", "refused").commit();
        GameSDK.showLogin();
        dialog(DialogLogin.class).dismiss();
        assertFalse(GameSDK.isUserLoggedIn());
        register();
        // With keepLoginSession off, even a valid stored session leads to the form.
        GameSDK.setKeepLoginSession(false);
        GameSDK.showLogin();
        dialog(DialogLogin.class);
    }

    @Test
    public void loginCancelsOutsideOnlyWhenAllowedAndFollowsANewActivity() {
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        // By default, touching outside leaves the form open.
        login.onTouchEvent(outside);
        assertTrue(login.isShowing());
        GameSDK.setLoginCancelOutside(true);
        GameSDK.showLogin();
        login.onTouchEvent(outside);
        assertFalse(login.isShowing());
        // Cancelling the dialog reports tpl_login_cancelled through the listener's onError.
        awaitNative("nativeOnTplLoginError(" + activity.getString(R.string.tpl_login_cancelled) + ")");
        pelvidor recreated = Robolectric.buildActivity(pelvidor.class).setup().get();
        GameSDK.showLogin();
        // The new dialog's context wraps the recreated activity, not the earlier one.
        assertSame(recreated, ((ContextWrapper) dialog(DialogLogin.class).getContext()).getBaseContext());
    }

    @Test
    public void linkAccountOnlyForAGuest() {
        String existing = register();
        // Replaces the registered account with the guest, so the welcome dialog shows the link
        // button.
        playNow();
        GameSDK.showWelcome();
        dialog(DialogWelcome.class).findViewById(R.id.tpl_welcome_link).performClick();
        dialog(DialogLinkAccount.class);
        assertEquals("Username already taken", link(LinkAccountMode.REGISTER, existing));
        // LOGIN joins the guest to the existing account, which uses the password "pw".
        assertEquals("ok", link(LinkAccountMode.LOGIN, existing));
        Result result = new Result();
        GameSDK.linkAccount(result, LinkAccountMode.REGISTER);
        // After linking, the user is no longer a guest, so this attempt fails with "User is not
        // guest" and no dialog is left showing.
        waitFor(() -> "User is not guest".equals(result.got));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteAccount() throws Exception {
        register();
        Result result = new Result();
        // Cancel closes the dialog without a call, so result is still unset.
        Dialog ask = delete(result, false, R.id.tpl_cancel);
        assertFalse(ask.isShowing());
        assertFalse(text(ask, R.id.tpl_message).contains("Facebook"));
        delete(result, false, R.id.tpl_confirm);
        waitFor(() -> "ok".equals(result.got));
        assertFalse(GameSDK.isUserLoggedIn());
        // A second delete, with the local session already cleared, is refused with "Invalid access
        // token".
        delete(result, false, R.id.tpl_confirm);
        waitFor(() -> "Invalid access token".equals(result.got));
        // From here on, calls go to the URL that record returns, and the body that was sent is
        // read back from recordedBody.
        GameConstant.apiBaseUrl = record("{}");
        assertTrue(text(delete(result, true, R.id.tpl_confirm), R.id.tpl_message).contains("Facebook"));
        // The body holds exactly the one flag, serialized from Map.of by JSONObject.
        waitFor(() -> "{\"confirm_facebook\":true}".equals(recordedBody));
    }

    @Test
    public void syncTplSessionSendsNoExpiry() {
        String name = register();
        pelvidor.syncTplSession();
        // This path reports the expiry as 0.
        awaitNative("nativeOnTplLoginSuccess(" + GameSDK.getUserId() + ", " + name + ", " + GameSDK.getAccessToken() + ", 0)");
    }

    @Test
    public void buttonsHideBySettings() {
        GameSDK.setShowPlayNowButton(false);
        GameSDK.setShowRegisterButton(false);
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        // isShown is false because showDialog set the view to GONE.
        assertFalse(login.findViewById(R.id.tpl_play_now).isShown());
        assertFalse(login.findViewById(R.id.tpl_register).isShown());
    }

    private String register() {
        // Pre-increment, so the first call yields "u1".
        String name = "u" + ++accounts;
        GameSDK.showRegister();
        submit(DialogRegister.class, R.id.tpl_submit, name, "pw", "pw");
        // Waits until the registered session is stored and names this user.
        waitFor(() -> name.equals(GameSDK.getUserName()));
        return name;
    }

    /** Logs out locally and plays as this device's guest; returns its id. */
    private Integer playNow() {
        // Clearing the tokens first makes showLogin show the form instead of logging in by token.
        GameUtils.clearLocalTokens(activity);
        GameSDK.showLogin();
        submit(DialogLogin.class, R.id.tpl_play_now);
        waitFor(GameSDK::isUserLoggedIn);
        return GameSDK.getUserId();
    }

    /** Links the guest to name / "pw"; returns what its IGameListener heard. */
    private String link(LinkAccountMode mode, String name) {
        Result result = new Result();
        GameSDK.linkAccount(result, mode);
        submit(DialogLinkAccount.class, R.id.tpl_submit, name, "pw");
        waitFor(() -> result.got != null);
        return result.got;
    }

    private static Dialog delete(Result result, boolean facebook, int button) {
        GameSDK.deleteAccount(result, facebook);
        // Returns the confirm dialog after the click, so callers can check its message or whether
        // it is showing.
        return submit(DialogConfirmDelete.class, button);
    }

    /** Fills username, password, repeated password (as many as given) and clicks button. */
    private static Dialog submit(Class<? extends Dialog> type, int button, String... values) {
        Dialog form = dialog(type);
        int[] ids = {R.id.tpl_username, R.id.tpl_password, R.id.tpl_repeat_password};
        // Only as many fields as there are values are filled; for example, two values leave the
        // repeat field untouched.
        for (int i = 0; i < values.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(button).performClick();
        return form;
    }
}
