package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.netease.ma100asia.R;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginConstant;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The ngplugin channel as the game reaches it through SdkMgr, and the dynamic texts it points at. */
@RunWith(RobolectricTestRunner.class)
public class SdkNgpluginTest {

    @Before
    public void setUp() {
        // TextCache is a singleton shared by all tests, so texts left from an earlier test could
        // answer getString without any download.
        TextCache.getInstance().textHashMap.clear();
        SdkMgr.init(Robolectric.buildActivity(Activity.class).create().get());  // the game hands UniSDK its activity
    }

    private HttpServer server;
    private String domain;
    private final StringBuilder query = new StringBuilder();
    private Activity activity;
    private PluginManagerProxy proxy;

    /** a text server on 127.0.0.1 whose config points at one en-us/ja-jp text file, hash h1 */
    private void startTextServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
        // The config answer points its url back at this same server's /texts/h1 context, so the
        // text download that follows the config call is served below.
        server.createContext("/api/config", ex -> {
            query.append(ex.getRequestURI().getQuery());
            reply(ex, "{\"code\":200,\"data\":{\"hash\":\"h1\",\"url\":\"" + domain + "/texts/h1\"}}");
        });
        server.createContext("/texts/h1", ex -> reply(ex, "{\"en-us\":{\"app_name\":\"dynamic title\"},\"ja-jp\":{\"app_name\":\"ja\"}}"));
        server.start();
    }

    /** the game's steps: the domain prop, ntInit, then mpay's registerDynamic and initPlugin (no skin) */
    private void initAndRegister() throws Exception {
        SdkMgr.getInst().setPropStr("DYNAMIC_TEXT_DOMAIN", domain);
        SdkMgr.getInst().ntInit(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy = PluginManagerProxy.getInstance("MpayOversea");
        proxy.reset();
        CountDownLatch done = new CountDownLatch(1);
        // The nanoTime suffix gives each run its own app id, so the first test checks only the
        // "app_id=app" prefix. done is counted down by the callback, and the await fails the test
        // after 20 seconds if registration never calls back.
        proxy.registerDynamic(activity, "netease_global_server_h5", "3.5.0", "app" + System.nanoTime(), DynamicTextLanguage.EN, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // initPlugin runs only after registration has finished, with an empty skin argument.
        proxy.initPlugin(activity, activity.getResources(), "", null, null);
    }

    @Test
    public void dynamicTextComesFromTheDomainProp() throws Exception {
        startTextServer();
        try {
            initAndRegister();

            assertEquals(domain, PluginConstant.TEXT_SERVER_FLAG);
            assertTrue(query.toString(), query.toString().contains("project=netease_global_server_h5&cv=3.5.0&cp=a&app_id=app"));
            // The saved path is built from the config's hash h1 and the EN language, giving
            // ngplugin/h1/en-us.txt under the files dir.
            assertTrue(new File(activity.getFilesDir(), "ngplugin/h1/en-us.txt").isFile());
            assertEquals("dynamic title", proxy.getString(activity, R.string.app_name));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cachedTextsServeWhenTheServerIsGone() throws Exception {
        startTextServer();
        initAndRegister();
        // The server is stopped and the cache emptied, so only the files written during
        // initAndRegister can refill the cache.
        server.stop(0);
        TextCache.getInstance().textHashMap.clear();

        PluginManager.setTextServerFlag(domain);  // registers every text again
        // Polls every 20 ms for up to 20 seconds; if the cache stays empty, the loop ends and the
        // assertion below fails rather than the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (TextCache.getInstance().textHashMap.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("dynamic title", proxy.getString(activity, R.string.app_name));
    }

    @Test
    public void debugLogFileAndUpdateConfigHostSetTheServerFlag() throws Exception {
        // External storage must read as mounted, or the debug_log path below is not reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File debugLog = new File(Environment.getExternalStorageDirectory(), ".data/ntUniSDK/ngplugin/debug_log");
        // mkdirs and createNewFile both return false if the path already exists, so this asserts
        // the folder and file are newly made.
        assertTrue(debugLog.getParentFile().mkdirs() && debugLog.createNewFile());

        SdkMgr.getInst().ntInit(null);
        // With debug_log present and no domain prop set, ntInit leaves the flag at "10".
        assertEquals("10", PluginConstant.TEXT_SERVER_FLAG);

        // updateConfig's host decides the flag: the mpay-os host gives "1" and the mpay host gives
        // "0".
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"updateConfig\",\"host\":\"mpay-os.example.com\"}");
        assertEquals("1", PluginConstant.TEXT_SERVER_FLAG);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"updateConfig\",\"host\":\"mpay.example.com\"}");
        assertEquals("0", PluginConstant.TEXT_SERVER_FLAG);
    }

    /**
     * The Content-Length sent is the UTF-8 byte count, not the string length; closing the body
     * stream in try-with-resources ends the exchange.
     */
    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
