package com.pelvidor.release;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.tplsdk.utils.GameConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tplserver.TplServer;

/**
 * The start: the TPL server stand-in on loopback, pelvidor launched in the host (Robolectric),
 * and one line saying that the activity is up and whether the TPL SDK became ready.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        TplServer server = new TplServer(RuntimeEnvironment.getApplication().getString(com.lib.tplsdk.R.string.tpl_secret_key));
        GameConstant.apiBaseUrl = server.baseUrl();
        GameConstant.iapBaseUrl = server.baseUrl();
        Robolectric.buildActivity(pelvidor.class).setup();
        String init = null;
        for (long deadline = System.currentTimeMillis() + 10_000; init == null && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            init = ShadowLog.getLogsForTag("TPLSDK").stream().map(log -> log.msg)
                    .filter(msg -> msg.startsWith("sdkInit")).findFirst().orElse(null);
            Thread.sleep(10);
        }
        System.out.println("pelvidor is up, TPL SDK ready: " + (init != null && init.startsWith("sdkInit success")));
        server.stop();
    }
}
