package com.lib.tplsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.models.LinkAccountMode;
import com.lib.tplsdk.screen.oauth.DialogConfirmDelete;
import com.lib.tplsdk.screen.oauth.DialogLinkAccount;
import com.lib.tplsdk.screen.oauth.DialogLogin;
import com.lib.tplsdk.screen.oauth.DialogRegister;
import com.lib.tplsdk.screen.oauth.DialogWelcome;
import com.lib.tplsdk.utils.GameConstant;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;
import com.pelvidor.release.AppTestBase;
import com.pelvidor.release.pelvidor;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountDialogsTest extends AppTestBase {
    private static int accounts;

    /** Records what an IGameListener heard: "ok" or the error's message. */
    static class Result implements IGameListener {
        volatile String got;

        @Override
        public void onSuccess() {
            got = "ok";
        }

        @Override
        public void onError(Exception e) {
            got = e.getMessage();
        }
    }

    @Test
    public void showTplLoginBeforeInitWaitsForIt() throws Exception {
        setStatic(pelvidor.class, "sTplSdkReady", false);
        pelvidor.showTplLogin();
        waitFor(() -> (Boolean) getStatic(pelvidor.class, "sTplLoginPending"));
        assertNull(ShadowDialog.getLatestDialog());
        Method init = pelvidor.class.getDeclaredMethod("initTplSdk");
        init.setAccessible(true);
        init.invoke(activity);
        dialog(DialogLogin.class).dismiss();
        assertFalse((Boolean) getStatic(pelvidor.class, "sTplLoginPending"));
        pelvidor.showTplLogin();
        dialog(DialogLogin.class);
    }

    @Test
    public void loginFormLogsInOnlyWithRightCredentials() {
        String name = register();
        Integer id = GameSDK.getUserId();
        GameUtils.clearLocalTokens(activity);
        pelvidor.showTplLogin();
        Dialog login = dialog(DialogLogin.class);
        submit(login, R.id.tpl_login, name, "");
        assertEquals(activity.getString(R.string.tpl_error_empty), error(login));
        submit(login, R.id.tpl_login, name, "wrong");
        awaitNative("nativeOnTplLoginError(Wrong username or password)");
        assertEquals("Wrong username or password", error(login));
        assertEquals(1, nativeCalls().stream().filter(c -> c.startsWith("nativeOnTplLoginError")).count());
        submit(login, R.id.tpl_login, name, "pw");
        waitFor(() -> !login.isShowing());
        assertEquals(id, GameSDK.getUserId());
        awaitLoginOf(name);
    }

    @Test
    public void playNowGivesThisDeviceItsGuest() {
        Integer guest = playNow();
        assertTrue(GameSDK.isGuest());
        awaitLoginOf(GameSDK.getUserName());
        GameUtils.clearLocalTokens(activity);
        assertEquals(guest, playNow());
    }

    @Test
    public void registerLogsInANewAccountOnly() {
        String taken = register();
        GameSDK.showRegister();
        Dialog form = dialog(DialogRegister.class);
        fill(form, R.id.tpl_repeat_password, "other");
        submit(form, R.id.tpl_submit, "u" + ++accounts, "pw");
        assertEquals(activity.getString(R.string.tpl_error_password_mismatch), error(form));
        fill(form, R.id.tpl_repeat_password, "pw");
        submit(form, R.id.tpl_submit, taken, "pw");
        waitFor(() -> error(form).equals("Username already taken"));
        awaitNative("nativeOnTplLoginError(Username already taken)");
        submit(form, R.id.tpl_submit, "u" + accounts, "pw");
        waitFor(() -> !form.isShowing());
        awaitLoginOf("u" + accounts);
        assertFalse(GameSDK.isGuest());
    }

    @Test
    public void keepSessionLogsInByStoredToken() {
        String name = register(), token = GameSDK.getAccessToken();
        GameSDK.showLogin();
        waitFor(() -> !token.equals(GameSDK.getAccessToken()));
        awaitLoginOf(name);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogLogin);

        activity.getSharedPreferences("tpl_sdk", 0).edit().putString("access_token", "refused").commit();
        GameSDK.showLogin();
        dialog(DialogLogin.class).dismiss();
        assertFalse(GameSDK.isUserLoggedIn());

        register();
        GameSDK.setKeepLoginSession(false);
        GameSDK.showLogin();
        dialog(DialogLogin.class);
        assertTrue(GameSDK.isUserLoggedIn());
    }

    @Test
    public void outsideTouchCancelsLoginOnlyWhenAllowed() {
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        login.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(login.isShowing());
        login.dismiss();
        GameSDK.setLoginCancelOutside(true);
        GameSDK.showLogin();
        dialog(DialogLogin.class).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(login.isShowing());
        awaitNative("nativeOnTplLoginError(" + activity.getString(R.string.tpl_login_cancelled) + ")");
    }

    @Test
    public void linkAccountTurnsAGuestIntoAnAccount() {
        Integer guest = playNow();
        GameSDK.showWelcome();
        dialog(DialogWelcome.class).findViewById(R.id.tpl_welcome_link).performClick();
        dialog(DialogLinkAccount.class).dismiss();
        String name = "u" + ++accounts;
        assertEquals("ok", link(LinkAccountMode.REGISTER, name, "pw"));
        assertFalse(GameSDK.isGuest());
        assertEquals(guest, GameSDK.getUserId());
        awaitLoginOf(name);

        Dialog last = ShadowDialog.getLatestDialog();
        Result result = new Result();
        GameSDK.linkAccount(result, LinkAccountMode.REGISTER);
        waitFor(() -> "User is not guest".equals(result.got));
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void linkAccountJoinsAGuestToAnExistingAccount() {
        String existing = register();
        Integer id = GameSDK.getUserId();
        GameUtils.clearLocalTokens(activity);
        playNow();
        assertEquals("ok", link(LinkAccountMode.LOGIN, existing, "pw"));
        assertFalse(GameSDK.isGuest());
        assertEquals(id, GameSDK.getUserId());
    }

    @Test
    public void deleteAccountAsksThenDeletes() throws Exception {
        String name = register();
        Result result = new Result();
        GameSDK.deleteAccount(result, false);
        Dialog ask = dialog(DialogConfirmDelete.class);
        assertFalse(text(ask, R.id.tpl_message).contains("Facebook"));
        ask.findViewById(R.id.tpl_cancel).performClick();
        assertFalse(ask.isShowing());
        assertNull(result.got);
        assertTrue(GameSDK.isUserLoggedIn());

        GameSDK.deleteAccount(result, false);
        Dialog confirm = dialog(DialogConfirmDelete.class);
        confirm.findViewById(R.id.tpl_confirm).performClick();
        waitFor(() -> "ok".equals(result.got));
        assertFalse(confirm.isShowing());
        assertFalse(GameSDK.isUserLoggedIn());
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        submit(login, R.id.tpl_login, name, "pw");
        waitFor(() -> error(login).equals("Wrong username or password"));

        String[] body = new String[1];
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, 15);
            exchange.getResponseBody().write("{\"status\":true}".getBytes());
            exchange.close();
        });
        capture.start();
        GameConstant.apiBaseUrl = "http://127.0.0.1:" + capture.getAddress().getPort();
        Result facebook = new Result();
        GameSDK.deleteAccount(facebook, true);
        Dialog withFacebook = dialog(DialogConfirmDelete.class);
        assertTrue(text(withFacebook, R.id.tpl_message).contains("Facebook"));
        withFacebook.findViewById(R.id.tpl_confirm).performClick();
        waitFor(() -> "ok".equals(facebook.got));
        capture.stop(0);
        assertEquals("{\"confirm_facebook\":true}", body[0]);
    }

    @Test
    public void syncTplSessionResendsTheSessionWithoutExpiry() {
        String name = register();
        pelvidor.syncTplSession();
        awaitNative("nativeOnTplLoginSuccess(" + GameSDK.getUserId() + ", " + name + ", " + GameSDK.getAccessToken() + ", 0)");
    }

    @Test
    public void buttonsFollowSettingsAndRefusalsAreReported() {
        GameSDK.setShowPlayNowButton(false);
        GameSDK.setShowRegisterButton(false);
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        assertEquals(View.GONE, login.findViewById(R.id.tpl_play_now).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tpl_register).getVisibility());
        login.dismiss();
        GameSDK.setShowPlayNowButton(true);
        GameSDK.setShowRegisterButton(true);
        GameSDK.showLogin();
        dialog(DialogLogin.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tpl_play_now).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tpl_register).getVisibility());
        login.findViewById(R.id.tpl_register).performClick();
        dialog(DialogRegister.class);
        assertFalse(login.isShowing());

        Result result = new Result();
        GameSDK.deleteAccount(result, false);
        dialog(DialogConfirmDelete.class).findViewById(R.id.tpl_confirm).performClick();
        waitFor(() -> "Invalid access token".equals(result.got));

        String taken = register();
        GameUtils.clearLocalTokens(activity);
        playNow();
        assertEquals("Username already taken", link(LinkAccountMode.REGISTER, taken, "pw"));
        assertEquals("Username already taken", error(ShadowDialog.getLatestDialog()));
        awaitNative("nativeOnTplLoginError(Username already taken)");
        assertTrue(GameSDK.isGuest());
    }

    /** Registers a new account through GameSDK.showRegister; it is logged in afterwards. */
    private String register() {
        String name = "u" + ++accounts;
        GameSDK.showRegister();
        Dialog form = dialog(DialogRegister.class);
        fill(form, R.id.tpl_repeat_password, "pw");
        submit(form, R.id.tpl_submit, name, "pw");
        waitFor(() -> !form.isShowing());
        return name;
    }

    /** Plays as this device's guest through the login form; returns the guest's id. */
    private Integer playNow() {
        GameSDK.showLogin();
        Dialog login = dialog(DialogLogin.class);
        login.findViewById(R.id.tpl_play_now).performClick();
        waitFor(() -> !login.isShowing());
        return GameSDK.getUserId();
    }

    /** Links the current guest through the dialog; returns what the IGameListener heard. */
    private String link(LinkAccountMode mode, String name, String password) {
        Result result = new Result();
        GameSDK.linkAccount(result, mode);
        submit(dialog(DialogLinkAccount.class), R.id.tpl_submit, name, password);
        waitFor(() -> result.got != null);
        return result.got;
    }

    /** Waits until native code got the stored session as a login with a real expiry. */
    private static void awaitLoginOf(String name) {
        String call = "nativeOnTplLoginSuccess(" + GameSDK.getUserId() + ", " + name + ", " + GameSDK.getAccessToken() + ", ";
        waitFor(() -> nativeCalls().stream().anyMatch(c -> c.startsWith(call) && !c.endsWith(", 0)")));
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static void submit(Dialog form, int button, String username, String password) {
        fill(form, R.id.tpl_username, username);
        fill(form, R.id.tpl_password, password);
        form.findViewById(button).performClick();
    }

    private static void fill(Dialog form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String error(Dialog form) {
        return text(form, R.id.tpl_error);
    }
}
