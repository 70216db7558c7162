/*
 * Runs GrowthyManager against a loopback HttpServer standing in for its log endpoint and checks
 * which logs reach it for each login type, track-all flag and logging option. setUp starts the
 * server on a free port and writes its URL into the application meta-data before any test calls
 * init. Each request body is parsed as JSON and queued, so tests read logs in arrival order.
 * events() takes a given number of logs and then waits briefly to prove nothing more follows.
 * Tests call init again with new arguments between scenarios within one test.
 */
package com.linecorp.common.android.growthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrowthyManagerTest {
    /**
     * Filled by the server's handler thread and drained by the test thread; blocking polls let the
     * test wait with a timeout.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/growthy/log", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // The body is parsed before any response is sent; a body that is not a JSON object
                // throws here and queues nothing.
                received.add(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Edits the package info Robolectric serves for this app, so later reads of its meta-data
        // through the package manager see the server URL.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("com.linecorp.growthy.REAL.ServerUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/growthy/log");
        // Static setting; it stays on for every later test in the same JVM.
        GrowthyManager.enableDebuggingLog(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // takes the logs the server gets, and checks that no more come
    private List<String> events(int expected) throws InterruptedException {
        // Waits up to 10 s for each expected log and fails naming the index that never came, then
        // requires 700 ms of silence; events(0) only checks that silence, and events(3) returns
        // three event names in arrival order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < expected; i++) {
            JSONObject log = received.poll(10, TimeUnit.SECONDS);
            assertTrue("log " + i + " of " + expected + " not received", log != null);
            names.add(log.optString("event"));
        }
        JSONObject extra = received.poll(700, TimeUnit.MILLISECONDS);
        assertEquals("unexpected log", null, extra);
        return names;
    }

    private static JSONObject purchase(String productId) throws Exception {
        // Purchase payload; the PURCHASE_ONLY scenario expects it echoed under the "purchase" key
        // of the log.
        return new JSONObject().put("product_id", productId).put("price", 1.99).put("currency", "USD");
    }

    @Test
    public void sessionOfLineUserReachesServer() throws Exception {
        // as GrowthyTracker: init and start at once, the LINE user id later, stop/start on background/front
        GrowthyManager.init(app, "growthy-app-1", false, GrowthyManager.GrowthyLoggingOption.DEFAULT);
        // Two start/stop pairs; only the first session's start and stop are expected, and the
        // closing events(0) asserts the second pair sends nothing within the quiet window.
        GrowthyManager.start();
        GrowthyManager.setUserId("line-user-7", GrowthyManager.LoginType.LINE_LOGIN);
        GrowthyManager.stop();
        GrowthyManager.start();
        GrowthyManager.stop();

        JSONObject start = received.poll(10, TimeUnit.SECONDS);
        JSONObject stop = received.poll(10, TimeUnit.SECONDS);
        assertEquals("start", start.getString("event"));
        assertEquals("growthy-app-1", start.getString("app_id"));
        assertEquals("line-user-7", start.getString("user_id"));
        assertEquals("LINE_LOGIN", start.getString("login_type"));
        // "gp" is not set by the test; the manager supplies it.
        assertEquals("gp", start.getString("market_code"));
        assertEquals("stop", stop.getString("event"));
        // The matching session_id ties the stop log to its start.
        assertEquals(start.getString("session_id"), stop.getString("session_id"));
        assertTrue(stop.has("play_time"));
        events(0);
    }

    @Test
    public void loginTypeGatesLogsUnlessAllUsersAreTracked() throws Exception {
        // GrowthyTracker.disableTrackUser: user "0" with another login
        GrowthyManager.init(app, "growthy-app-1", false, GrowthyManager.GrowthyLoggingOption.DEFAULT);
        // User "0" with OTHER_LOGIN and the third init argument false: start, purchase and stop
        // all send nothing.
        GrowthyManager.setUserId("0", GrowthyManager.LoginType.OTHER_LOGIN);
        GrowthyManager.start();
        GrowthyManager.enquePurchaseEvent(purchase("gem.1"));
        GrowthyManager.stop();
        events(0);

        // With the third argument true the same kind of login sends all three, and the purchase
        // arrives last although it was enqueued before stop.
        GrowthyManager.init(app, "growthy-app-1", true, GrowthyManager.GrowthyLoggingOption.DEFAULT);
        GrowthyManager.setUserId("guest-3", GrowthyManager.LoginType.OTHER_LOGIN);
        GrowthyManager.start();
        GrowthyManager.enquePurchaseEvent(purchase("gem.1"));
        GrowthyManager.stop();
        assertEquals(Arrays.asList("start", "stop", "purchase"), events(3));
    }

    @Test
    public void loggingOptionChoosesSessionOrPurchaseLogs() throws Exception {
        // PURCHASE_ONLY: the purchase is the only log; session start and stop are dropped.
        GrowthyManager.init(app, "growthy-app-1", false, GrowthyManager.GrowthyLoggingOption.PURCHASE_ONLY);
        GrowthyManager.setUserId("line-user-7", GrowthyManager.LoginType.LINE_LOGIN);
        GrowthyManager.start();
        GrowthyManager.enquePurchaseEvent(purchase("gem.2"));
        GrowthyManager.stop();
        JSONObject only = received.poll(10, TimeUnit.SECONDS);
        assertEquals("purchase", only.getString("event"));
        assertEquals("gem.2", only.getJSONObject("purchase").getString("product_id"));
        events(0);

        // PURCHASE_NONE: the reverse, session logs only and the purchase is dropped.
        GrowthyManager.init(app, "growthy-app-1", false, GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE);
        GrowthyManager.setUserId("line-user-7", GrowthyManager.LoginType.LINE_LOGIN);
        GrowthyManager.start();
        GrowthyManager.enquePurchaseEvent(purchase("gem.2"));
        GrowthyManager.stop();
        assertEquals(Arrays.asList("start", "stop"), events(2));

        // PURCHASE_ALL sends purchases even of users the login type keeps out
        GrowthyManager.init(app, "growthy-app-1", false, GrowthyManager.GrowthyLoggingOption.PURCHASE_ALL);
        GrowthyManager.setUserId("guest-3", GrowthyManager.LoginType.OTHER_LOGIN);
        GrowthyManager.start();
        GrowthyManager.enquePurchaseEvent(purchase("gem.3"));
        GrowthyManager.stop();
        assertEquals(Arrays.asList("purchase"), events(1));
    }
}
