/*
 * Gives each Robolectric test a freshly started app plus helpers for waiting and inspection.
 * launchApp creates one PayableServer for the whole run and resets pelvidor's and the SDK's
 * statics by reflection. It then points both SDK base URLs at the server, starts pelvidor and
 * loops until sTplSdkReady is set. record() opens a one-off HTTP server that keeps the last
 * request, and stopRecorder closes it after each test. waitFor drives the main looper, which is
 * the only way queued callbacks and dialogs run on the test thread.
 */
package com.pelvidor.release;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameConstant;
import com.lib.tplsdk.utils.GameSDK;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import tplserver.TplServer;

/**
 * Each test starts as the app starts in a new process: fresh static state, the server stand-in
 * on loopback, pelvidor launched through the host, and sdkInit finished.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The server stand-in, with the paid switch that only tests may turn on. */
    public static class PayableServer extends TplServer {
        /**
         * Volatile because the server's handler thread reads it while the test thread sets it.
         */
        public volatile boolean paid;

        PayableServer(String secretKey) throws IOException {
            super(secretKey);
        }

        @Override
        protected boolean isPaid(JSONObject order) {
            // The outcome depends only on this switch, whatever the order holds.
            return paid;
        }
    }

    protected static PayableServer server;
    protected pelvidor activity;

    @Before
    public void launchApp() throws Exception {
        if (server == null) {
            // Kept in a static field, so it lives across tests; the key comes from the SDK's own
            // resource, so the signatures match.
            server = new PayableServer(RuntimeEnvironment.getApplication().getString(com.lib.tplsdk.R.string.tpl_secret_key));
        }
        // Reset each time so that one test's paid switch does not carry into the next.
        server.paid = false;
        // Statics outlive a test, and a ready flag left true would end the wait below before
        // sdkInit runs.
        for (String flag : new String[]{"sTplSdkReady", "sTplLoginPending", "mNeedShowDownloadDialog"}) {
            setStatic(pelvidor.class, flag, false);
        }
        setStatic(pelvidor.class, "mEmojiMap", null);
        setStatic(pelvidor.class, "mEmojiItemsList", null);
        setStatic(GameSDK.class, "loadingView", null);
        GameSDK.mDialogLogin = null;
        GameSDK.mDialogRegister = null;
        GameSDK.keepLoginSession = GameSDK.showLinkAccountButton = GameSDK.showRegisterButton = true;
        GameSDK.loginCancelOutside = false;
        // Set before the activity starts so that sdkInit reaches the server.
        GameConstant.apiBaseUrl = server.baseUrl();
        GameConstant.iapBaseUrl = server.baseUrl();
        activity = Robolectric.buildActivity(pelvidor.class).setup().get();
        waitFor(() -> (Boolean) getStatic(pelvidor.class, "sTplSdkReady"));
    }

    protected HttpServer recorder;
    protected Headers recordedHeaders;
    protected String recordedBody;

    @After
    public void stopRecorder() {
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    /** A loopback server that records the last request and answers it with reply; returns its base URL. */
    protected String record(String reply) throws IOException {
        // A latch with count zero is already open, so the body follows at once.
        return record(reply, new CountDownLatch(0));
    }

    /** As record(reply), but the body follows the headers only once bodyGate is open. */
    protected String record(String reply, CountDownLatch bodyGate) throws IOException {
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            // Stored before replying, so by the time the SDK has its answer the test can read what
            // was sent.
            recordedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            recordedHeaders = exchange.getRequestHeaders();
            // The length goes out with the headers, so the client knows a body is due while the
            // gate holds it.
            exchange.sendResponseHeaders(200, answer.length);
            try {
                bodyGate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        return "http://127.0.0.1:" + recorder.getAddress().getPort();
    }

    /** Waits until the latest dialog is one of this type and showing. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        // Checking isShowing skips a dialog of this type that has already been dismissed.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Loops the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Checks only after an idle, so even a condition that is already true runs the looper
        // once; waitFor(() -> true) relies on this.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What reached the native engine, as it logged each call. */
    public static List<String> nativeCalls() {
        // Each native call appears as one line under the cocos2dcpp tag, in the order made.
        return ShadowLog.getLogsForTag("cocos2dcpp").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    public static void awaitNative(String call) {
        waitFor(() -> nativeCalls().contains(call));
    }

    /** Waits until everything queued on the GL thread so far has run. */
    public static void flushGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs events one at a time in order, so this latch opens only after
        // everything queued before it.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        // Fails if the queue does not drain within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    public static Object getStatic(Class<?> owner, String name) {
        // Errors become AssertionError, so callers inside lambdas need no throws clause.
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
