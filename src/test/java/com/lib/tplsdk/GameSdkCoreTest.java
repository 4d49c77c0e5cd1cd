/*
 * Drives the TPL SDK's public calls against the loopback server started by the base class,
 * covering init, sessions, SSO codes, web views, the loading and welcome dialogs, payment and
 * failed requests. Calls records each listener callback as a string in arrival order. with()
 * starts an action, waits for the first callback and returns the list as text, so assertions
 * compare strings such as "[ok]" or "[error down]". register() leaves the SDK logged in as a new
 * user, and put() writes straight into the SDK's preferences to force token and SSO states.
 */
package com.lib.tplsdk;

import static java.net.URLEncoder.encode;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lib.tplsdk.inteface.*;
import com.lib.tplsdk.models.*;
import com.lib.tplsdk.screen.oauth.*;
import com.lib.tplsdk.utils.*;
import com.pelvidor.release.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class GameSdkCoreTest extends AppTestBase {
    /**
     * Implements all four listener interfaces so one object fits any SDK call; each callback
     * appends "ok ..." or "error ...", so toString reads like "[ok S]".
     */
    static class Calls extends ArrayList<String> implements IGameListener, IGameInitListener, ISsoCodeListener, IGamePaymentListener {
        public void onSuccess() { add("ok"); }
        public void onSuccess(String s) { add("ok " + s); }
        public void onPaymentSuccess(String s) { add("ok " + s); }
        public void onError(Exception e) { add("error " + e.getMessage()); }
        public void onError(String s) { add("error " + s); }
        public void onPaymentError(String s) { add("error " + s); }
        /**
         * Returns once at least one callback has arrived; later ones may still be appended after
         * this.
         */
        Calls await() { waitFor(() -> !isEmpty()); return this; }
    }

    /**
     * Returns the callbacks as text, e.g. "[error Invalid signature]"; waitFor fails the test
     * after ten seconds if none ever comes.
     */
    static String with(Consumer<Calls> go) {
        Calls c = new Calls();
        go.accept(c);
        return c.await().toString();
    }

    String call(String url, Map<String, ?> body) {
        // Goes through the SDK's own request path, so the request is signed with
        // GameConstant.secret_key, which refusedSignatureAndNetworkFailure changes to get a
        // refusal.
        return with(c -> GameUtils.callServer(activity, url, new JSONObject(body), true, c));
    }

    String register() {
        // nanoTime gives a name that no earlier test registered on the server, which is shared
        // across tests.
        String name = "u" + System.nanoTime();
        assertEquals("[ok]", call(GameSDK.getUrlRegister(), Map.of("username", name, "password", "p")));
        return name;
    }

    void put(String k, String v) {
        // commit writes synchronously, so the value is stored before the next SDK call reads it.
        activity.getSharedPreferences("tpl_sdk", 0).edit().putString(k, v).commit();
    }

    static String webView(String path) {
        // A one-element array lets the lambda hand the loaded URL back out.
        String[] url = {""};
        // Rereads the WebView's last URL on each check, so the URL that finally matches
        // server.baseUrl()+path is the one returned.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogWebview d && (url[0] = shadowOf((WebView)
                ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl()).startsWith(server.baseUrl() + path));
        return url[0];
    }

    static String sso(String code, String path) {
        // The target is encoded inside the redirect path, and the whole redirect is encoded again,
        // so the expected URL has two levels of encoding.
        return server.baseUrl() + "/sso/mobile-sso?sso_code=" + code + "&redirect=" + encode("/redirect?url=" + encode(server.baseUrl() + path));
    }

    @Test
    public void sdkInitWaitsForConfig() throws Exception {
        GameConstant.apiBaseUrl = record("{status:true,data:{sso_url:S,payment_url:P,support_url:H}}");
        var init = new Calls();
        GameSDK.sdkInit(activity, "77", init);
        // sdkInit does not report before the main looper runs.
        assertTrue(init.isEmpty());
        // Besides "ok", the three URLs come from the config reply, and "77" was sent as the
        // X-Client-Version header.
        assertEquals(List.of("ok", "S", "P", "H", "77"), List.of(init.await().get(0), GameSDK.getSsoBaseUrl(),
                GameSDK.getPaymentBaseUrl(), GameSDK.getSupportBaseUrl(), recordedHeaders.getFirst("X-Client-Version")));
        GameSDK.activity = null;
        // After activity is cleared, version "1.2" is refused, and the SDK does not keep the
        // activity it was given.
        assertTrue(with(c -> GameSDK.sdkInit(activity, "1.2", c)).startsWith("[error Game version"));
        assertNull(GameSDK.activity);
    }

    @Test
    public void sessionLastsUntilLogout() {
        // The device id is read so it can be checked after logout, and the token is kept so it can
        // be replayed.
        String device = GameSDK.getDeviceId(), name = register(), token = GameSDK.getAccessToken();
        assertEquals(List.of(true, name, false), List.of(GameSDK.isUserLoggedIn(), GameSDK.getUserName(), GameSDK.isGuest()));
        pelvidor.logoutTplSdk();
        awaitNative("nativeOnTplLogout()");
        assertFalse(GameSDK.isUserLoggedIn());
        assertEquals(device, GameSDK.getDeviceId());
        // Replaying the old token shows that the server no longer accepts it once the user has
        // logged out.
        put("access_token", token);
        assertEquals("[error Invalid access token]", call(GameSDK.getUrlLoginByAccessToken(), Map.of()));
    }

    @Test
    public void ssoCodeIsHandedOnceThenRefreshed() throws Exception {
        register();
        // The code that register stored is handed out once and then cleared locally.
        assertEquals("[ok " + GameUtils.getSsoCode(activity) + "]", with(GameSDK::getSsoCode));
        assertNull(GameUtils.getSsoCode(activity));
        // With the stored code marked as expired, the next request refreshes it instead of
        // returning "old".
        put("sso_expired_at", "1");
        put("sso_code", "old");
        var first = new Calls();
        GameSDK.getSsoCode(first);
        // A second request during an open refresh is refused, not queued.
        assertEquals("[error SSO refresh already in progress]", with(GameSDK::getSsoCode));
        assertTrue(first.await().get(0).matches("ok [-0-9a-f]{36}"));
        pelvidor.refreshTplToken();
        waitFor(() -> nativeCalls().contains("nativeOnTplRefreshResult(true, " + GameSDK.getAccessToken() + ")"));
        GameUtils.clearLocalTokens(activity);
        // With no local tokens, the error is the session_expired string.
        assertEquals("[error " + activity.getString(R.string.session_expired) + "]", with(GameSDK::getSsoCode));
        // While the SDK is marked not ready, the refresh reports false with an empty token.
        setStatic(pelvidor.class, "sTplSdkReady", false);
        pelvidor.refreshTplToken();
        awaitNative("nativeOnTplRefreshResult(false, )");
    }

    @Test
    public void webViewsGoThroughSso() {
        // Plain URLs and the support page load before any login, with no SSO.
        GameSDK.showWebView(server.baseUrl() + "/b");
        webView("/b");
        GameSDK.showWebViewSupport();
        webView("/support");
        register();
        String code = GameUtils.getSsoCode(activity);
        GameSDK.showWebViewID();
        assertEquals(sso(code, "/sso"), webView("/sso/mobile"));
        GameSDK.showWebViewPayment();
        // The payment page needs a new code, cut from the URL by removing everything up to "code="
        // and everything from the first "&".
        String url = webView("/sso/mobile"), fresh = url.replaceAll(".*code=|&.*", "");
        assertNotEquals(code, fresh);
        assertEquals(sso(fresh, "/pay?game_id=pelvidor"), url);
        // The server rejects this refresh token, so the SSO web view shows the session_expired
        // toast and logs the user out.
        put("refresh_token", "bogus");
        GameSDK.showWebViewWithSso("http://a");
        waitFor(() -> activity.getString(R.string.session_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GameSDK.isUserLoggedIn());
    }

    @Test
    public void loadingShowsRetitlesAndHides() {
        GameSDK.showLoading();
        var view = dialog(LoadingView.class);
        GameSDK.showLoading("Wait");
        assertEquals("Wait", text(view, R.id.tpl_loading_text));
        GameSDK.hideLoading();
        assertFalse(view.isShowing());
        // After a new activity is created, the loading dialog is built on it, so its context wraps
        // the new activity.
        pelvidor recreated = Robolectric.buildActivity(pelvidor.class).setup().get();
        GameSDK.showLoading();
        assertSame(recreated, ((ContextWrapper) dialog(LoadingView.class).getContext()).getBaseContext());
    }

    @Test
    public void paymentReportsTheAnswer() throws Exception {
        var item = new GameItemIAPObject("gem", "Hero", "o1", "r", "s1", "77", false);
        // A null item is reported through the listener, not thrown.
        assertEquals("[error GameItemIAPObject is null.]", with(c -> GameSDK.payment(null, c)));
        // No register call has happened yet, and the paid switch alone decides the outcome.
        server.paid = true;
        assertTrue(with(c -> GameSDK.payment(item, c)).matches("\\[ok Payment done \\(Transaction ID: .+\\)]"));
        String name = register();
        GameConstant.iapBaseUrl = record("{status:false,message:down}");
        assertEquals("[error down]", with(c -> GameSDK.payment(item, c)));
        // The exact string also fixes the key order; single quotes keep the literal readable and
        // are turned into double quotes.
        assertEquals(("{'character_name':'Hero','game_code':'pelvidor','is_review':false,'order_id':'o1','platform':'android',"
                + "'product_code':'gem','receipt_data':'r','server_code':'s1','username':'" + name + "','user_id':"
                + GameSDK.getUserId() + ",'client_version':'77'}").replace('\'', '"'), recordedBody);
        // Stopped by hand, because record replaces the recorder field and stopRecorder closes only
        // the last one.
        recorder.stop(0);
        // The gate holds the reply body back after the headers are sent, to check that the SDK
        // waits for the full body.
        CountDownLatch bodyGate = new CountDownLatch(1);
        GameConstant.iapBaseUrl = record("{code:SUCCESS,status:true,message:Paid}", bodyGate);
        Calls slowBody = new Calls();
        GameSDK.payment(item, slowBody);
        long headersOnly = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > headersOnly);
        bodyGate.countDown();
        assertEquals("[ok Paid]", slowBody.await().toString());
    }

    @Test
    public void welcomeGreetsAndCloses() {
        GameSDK.showWelcome("Ann");
        var welcome = dialog(DialogWelcome.class);
        assertEquals("Welcome, Ann", text(welcome, R.id.tpl_welcome_text));
        // Runs delayed tasks too, so the welcome dialog's timed close happens at once.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertFalse(welcome.isShowing());
    }

    @Test
    public void refusedSignatureAndNetworkFailure() {
        register();
        GameConstant.secret_key = "wrong";
        assertEquals("[error Invalid signature]", call(GameSDK.getUrlQuickPlay(), Map.of()));
        // An unreachable loopback port shows that logout still completes and tells native code
        // when its request fails.
        GameConstant.apiBaseUrl = "http://127.0.0.1:1";
        GameSDK.logout();
        awaitNative("nativeOnTplLogout()");
        assertFalse(GameSDK.isUserLoggedIn());
    }
}
