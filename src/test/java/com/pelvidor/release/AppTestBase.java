package com.pelvidor.release;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.tplsdk.utils.GameConstant;
import com.lib.tplsdk.utils.GameSDK;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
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
        public volatile boolean paid;

        PayableServer(String secretKey) throws IOException {
            super(secretKey);
        }

        @Override
        protected boolean isPaid(JSONObject order) {
            return paid;
        }
    }

    protected static PayableServer server;
    protected pelvidor activity;

    @Before
    public void launchApp() throws Exception {
        if (server == null) {
            server = new PayableServer(RuntimeEnvironment.getApplication().getString(com.lib.tplsdk.R.string.tpl_secret_key));
        }
        server.paid = false;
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
        GameConstant.apiBaseUrl = server.baseUrl();
        GameConstant.iapBaseUrl = server.baseUrl();
        activity = Robolectric.buildActivity(pelvidor.class).setup().get();
        waitFor(() -> (Boolean) getStatic(pelvidor.class, "sTplSdkReady"));
    }

    /** Loops the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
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
        return ShadowLog.getLogsForTag("cocos2dcpp").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    public static void awaitNative(String call) {
        waitFor(() -> nativeCalls().contains(call));
    }

    /** Waits until everything queued on the GL thread so far has run. */
    public static void flushGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    public static Object getStatic(Class<?> owner, String name) {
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
