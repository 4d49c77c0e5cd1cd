package com.lib.tplsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lib.tplsdk.inteface.IGameInitListener;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.inteface.IGamePaymentListener;
import com.lib.tplsdk.inteface.ISsoCodeListener;
import com.lib.tplsdk.models.GameItemIAPObject;
import com.lib.tplsdk.screen.oauth.DialogWebview;
import com.lib.tplsdk.screen.oauth.LoadingView;
import com.lib.tplsdk.utils.GameConstant;
import com.lib.tplsdk.utils.GameSDK;
import com.lib.tplsdk.utils.GameUtils;
import com.pelvidor.release.AppTestBase;
import com.pelvidor.release.pelvidor;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameSdkCoreTest extends AppTestBase {
    /** Every callback it gets, as one line each. */
    static class Calls extends ArrayList<String> implements IGameListener, IGameInitListener, ISsoCodeListener, IGamePaymentListener {
        public void onSuccess() { add("success"); }
        public void onError(Exception e) { add("error: " + e.getMessage()); }
        public void onSuccess(String code) { add("success: " + code); }
        public void onError(String error) { add("error: " + error); }
        public void onPaymentSuccess(String message) { add("paid: " + message); }
        public void onPaymentError(String message) { add("unpaid: " + message); }

        Calls await() {
            waitFor(() -> !isEmpty());
            return this;
        }
    }

    private HttpServer recorder;
    private Headers headers;
    private String body;

    @After
    public void stopRecorder() {
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    /** A loopback server that records the last request and refuses it; returns its base URL. */
    private String record() throws Exception {
        byte[] reply = "{\"status\":false,\"message\":\"down\"}".getBytes(StandardCharsets.UTF_8);
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            headers = exchange.getRequestHeaders();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        return "http://127.0.0.1:" + recorder.getAddress().getPort();
    }

    private static Calls with(Consumer<Calls> start) {
        Calls calls = new Calls();
        start.accept(calls);
        return calls;
    }

    private Calls call(String url, Map<String, ?> body) {
        return with(calls -> GameUtils.callServer(activity, url, new JSONObject(body), true, calls)).await();
    }

    private String register() {
        String name = "user-" + UUID.randomUUID();
        assertEquals(List.of("success"), call(GameSDK.getUrlRegister(), Map.of("username", name, "password", "pw", "device_id", GameSDK.getDeviceId())));
        return name;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("tpl_sdk", Context.MODE_PRIVATE);
    }

    private static String at(String path) {
        return server.baseUrl() + path;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for a DialogWebview whose URL starts with prefix; returns the URL. */
    private static String awaitWebView(String prefix) {
        String[] url = new String[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogWebview dialog
                && (url[0] = shadowOf((WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0))
                .getLastLoadedUrl()).startsWith(prefix));
        return url[0];
    }

    private static String mobileSso(String code, String target) throws Exception {
        return at("/sso/mobile-sso?sso_code=") + code + "&redirect="
                + URLEncoder.encode("/redirect?url=" + URLEncoder.encode(target, "UTF-8"), "UTF-8");
    }

    @Test
    public void sdkInitWaitsForConfigAndSendsTheVersion() throws Exception {
        assertEquals(List.of(at("/sso"), at("/pay"), at("/support")),
                List.of(GameSDK.getSsoBaseUrl(), GameSDK.getPaymentBaseUrl(), GameSDK.getSupportBaseUrl()));

        GameConstant.apiBaseUrl = record();
        Calls init = with(calls -> GameSDK.sdkInit(activity, "77", calls));
        assertTrue(init.isEmpty());
        assertEquals(List.of("success"), init.await());
        JSONObject config = new JSONObject(body);
        assertEquals("pelvidor 77", config.getString("game_code") + " " + config.getString("game_version"));
        assertEquals("77", headers.getFirst("X-Client-Version"));
        assertNull(headers.getFirst("Authorization"));
        assertEquals(at("/sso"), GameSDK.getSsoBaseUrl());

        GameConstant.apiBaseUrl = "http://127.0.0.1:1";
        assertEquals(List.of("success"), with(calls -> GameSDK.sdkInit(activity, "88", calls)).await());

        for (String bad : new String[]{"1.2", null}) {
            GameSDK.activity = null;
            assertEquals(List.of("error: Game version is required: digits-only like \"123\""),
                    with(calls -> GameSDK.sdkInit(activity, bad, calls)));
            assertNull(GameSDK.activity);
        }
    }

    @Test
    public void sessionAnswersUntilLogoutEndsIt() {
        String deviceId = GameSDK.getDeviceId();
        assertFalse(GameSDK.isUserLoggedIn());
        assertNull(GameSDK.getUserId());
        String name = register();
        assertEquals(List.of(true, name, false), List.of(GameSDK.isUserLoggedIn(), GameSDK.getUserName(), GameSDK.isGuest()));
        assertTrue(GameSDK.getUserId() > 0);
        String token = GameSDK.getAccessToken();
        assertNotEquals(token, GameSDK.getTPLAccessToken());

        pelvidor.logoutTplSdk();
        awaitNative("nativeOnTplLogout()");
        assertEquals(List.of(false, deviceId), List.of(GameSDK.isUserLoggedIn(), GameSDK.getDeviceId()));
        assertNull(GameSDK.getUserName());
        prefs().edit().putString("access_token", token).apply();
        assertEquals(List.of("error: Invalid access token"), call(GameSDK.getUrlLoginByAccessToken(), Map.of()));
    }

    @Test
    public void ssoCodeIsHandedOnceThenRefreshed() throws Exception {
        register();
        String stored = GameUtils.getSsoCode(activity);
        assertEquals(List.of("success: " + stored), with(GameSDK::getSsoCode).await());
        assertNull(GameUtils.getSsoCode(activity));

        prefs().edit().putString("sso_code", "old").putString("sso_expired_at", "1").apply();
        Calls first = with(GameSDK::getSsoCode);
        assertEquals(List.of("error: SSO refresh already in progress"), with(GameSDK::getSsoCode));
        assertTrue(first.await().get(0).matches("success: [-0-9a-f]{36}"));

        pelvidor.refreshTplToken();
        waitFor(() -> nativeCalls().stream().anyMatch(call -> call.startsWith("nativeOnTplRefreshResult")));
        assertTrue(nativeCalls().contains("nativeOnTplRefreshResult(true, " + GameSDK.getAccessToken() + ")"));

        prefs().edit().putString("refresh_token", "bogus").apply();
        assertEquals(List.of("error: Invalid refresh token"), with(GameSDK::getSsoCode).await());
        GameUtils.clearLocalTokens(activity);
        assertEquals(List.of("error: " + activity.getString(R.string.session_expired)), with(GameSDK::getSsoCode).await());

        setStatic(pelvidor.class, "sTplSdkReady", false);
        pelvidor.refreshTplToken();
        awaitNative("nativeOnTplRefreshResult(false, )");
    }

    @Test
    public void webViewsOpenTargetsThroughSso() throws Exception {
        GameSDK.showWebView("http://127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", awaitWebView(""));
        GameSDK.showWebViewSupport();
        assertEquals(at("/support"), awaitWebView(at("/support")));

        register();
        String code = GameUtils.getSsoCode(activity);
        GameSDK.showWebViewID();
        assertEquals(mobileSso(code, at("/sso")), awaitWebView(at("/sso/mobile")));
        ShadowDialog.getLatestDialog().dismiss();

        GameSDK.showWebViewPayment();
        String url = awaitWebView(at("/sso/mobile"));
        String refreshed = url.replaceAll(".*sso_code=([^&]+)&.*", "$1");
        assertNotEquals(code, refreshed);
        assertEquals(mobileSso(refreshed, at("/pay?game_id=pelvidor")), url);

        prefs().edit().putString("refresh_token", "bogus").apply();
        GameSDK.showWebViewWithSso(at("/page"));
        String expired = activity.getString(R.string.session_expired);
        waitFor(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GameSDK.isUserLoggedIn());
        assertNull(GameUtils.getRefreshToken(activity));
    }

    @Test
    public void loadingShowsRetitlesAndHides() {
        GameSDK.showLoading();
        LoadingView view = (LoadingView) getStatic(GameSDK.class, "loadingView");
        assertTrue(view.isShowing());
        GameSDK.showLoading("Wait");
        assertSame(view, getStatic(GameSDK.class, "loadingView"));
        assertEquals("Wait", text(view, R.id.tpl_loading_text));
        GameSDK.hideLoading();
        assertFalse(view.isShowing());
    }

    @Test
    public void paymentReportsTheServersAnswer() throws Exception {
        GameItemIAPObject item = new GameItemIAPObject("gem_10", "Hero", "order-1", "receipt", "s1", "77", false);
        assertEquals(List.of("unpaid: GameItemIAPObject is null."), with(calls -> GameSDK.payment(null, calls)));
        GameSDK.activity = null;
        assertEquals(List.of("unpaid: Activity is null. Please initialize SDK first."), with(calls -> GameSDK.payment(item, calls)));
        GameSDK.activity = activity;

        String name = register();
        GameConstant.iapBaseUrl = record();
        assertEquals(List.of("unpaid: down"), with(calls -> GameSDK.payment(item, calls)).await());
        JSONObject order = new JSONObject(body);
        assertEquals("gem_10|Hero|order-1|receipt|s1|77|false|android|pelvidor|" + name + "|" + GameSDK.getUserId(),
                String.join("|", List.of("product_code", "character_name", "order_id", "receipt_data", "server_code", "client_version",
                        "is_review", "platform", "game_code", "username", "user_id").stream().map(order::optString).toList()));

        GameConstant.iapBaseUrl = server.baseUrl();
        assertEquals(List.of("unpaid: Payment not completed"), with(calls -> GameSDK.payment(item, calls)).await());
        server.paid = true;
        assertTrue(with(calls -> GameSDK.payment(item, calls)).await().get(0)
                .matches("paid: Payment done \\(Transaction ID: [-0-9a-f]{36}\\)"));
    }

    @Test
    public void welcomeGreetsOffersLinkToGuestsAndCloses() {
        GameSDK.showWelcome("Ann");
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals("Welcome, Ann", text(welcome, R.id.tpl_welcome_text));
        assertEquals(View.GONE, welcome.findViewById(R.id.tpl_welcome_link).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(welcome.isShowing());

        assertEquals(List.of("success"), call(GameSDK.getUrlQuickPlay(), Map.of("device_id", GameSDK.getDeviceId())));
        GameSDK.showWelcome();
        welcome = ShadowDialog.getLatestDialog();
        assertEquals("Welcome, " + GameSDK.getUserName(), text(welcome, R.id.tpl_welcome_text));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tpl_welcome_link).getVisibility());
        GameSDK.showLinkAccountButton = false;
        GameSDK.showWelcome();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tpl_welcome_link).getVisibility());
    }

    @Test
    public void refusedSignatureAndNetworkFailureReachOnError() {
        GameConstant.secret_key = "wrong";
        assertEquals(List.of("error: Invalid signature"), call(GameSDK.getUrlQuickPlay(), Map.of("device_id", "d")));
        assertFalse(GameSDK.isUserLoggedIn());
        GameUtils.loadTPLService(activity);

        register();
        GameConstant.apiBaseUrl = "http://127.0.0.1:1";
        assertTrue(call(GameSDK.getUrlLoginByAccessToken(), Map.of()).get(0).startsWith("error: Failed to connect"));
        GameSDK.logout();
        awaitNative("nativeOnTplLogout()");
        assertFalse(GameSDK.isUserLoggedIn());
    }
}
