/*
 * Drives the ad-channel bridge end to end: each test starts GameActivity, sends JSON commands
 * through SdkMgr's ntExtendFunc and checks what comes out. Effects are looked for in four places:
 * SDK log lines captured by ShadowLog, JSON reports posted to a loopback SDC server, JSON answers
 * handed to the game's listener, and the absence of any of these. A static block installs a
 * refusing proxy once per JVM. startApp prepares Facebook, sets the ad properties, resets
 * AdvertMgr's init flag, starts the activity and points SdkMgr at the SDC server. Because the SDKs
 * work on their own threads, the helpers poll with pauses and idle the main looper between tries.
 */
package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.facebook.FacebookSdk;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game starts the app through its launcher and calls the ad channels with SdkMgr.getInst().ntExtendFunc.
 * AppsFlyer and Facebook are the real SDKs: every request they make goes to a loopback proxy that refuses it,
 * so nothing leaves this host; SDC reports go to a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertChannelsTest {
    static {
        // kept for the whole JVM: the SDKs go on trying from their own threads after a test
        try {
            // Port 0 picks a free port, bound to loopback only, with a backlog of 50.
            final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Serves connections forever; the daemon flag set below lets the JVM exit
                    // regardless.
                    while (true) {
                        try (Socket s = proxy.accept()) {
                            InputStream in = s.getInputStream();
                            // Reads up to the first newline, end of stream (-1) or a zero byte,
                            // ignores the rest of the request, answers 403 with an empty body, and
                            // try-with-resources closes the socket.
                            for (int c = in.read(); c > 0 && c != '\n'; c = in.read()) {
                                // the request line is read and refused
                            }
                            s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                        } catch (Exception e) {
                            // next connection
                        }
                    }
                }
            }, "refusing-proxy");
            t.setDaemon(true);
            t.start();
            // The standard JDK proxy properties for both schemes send every HTTP client that
            // honours them to the refusing listener.
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
            }
        } catch (Exception e) {
            // Any failure here fails class initialization, so no test runs without the proxy.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Answers the bridge sends to the game's listener, in arrival order.
     */
    private final List<JSONObject> received = new ArrayList<JSONObject>();
    /**
     * Filled by the SDC server's handler thread; polled with timeouts by the tests.
     */
    private final BlockingQueue<JSONObject> sdc = new LinkedBlockingQueue<JSONObject>();
    private HttpServer sdcServer;

    @Before
    public void startApp() throws Exception {
        // what the app's manifest settings and facebook-core's init provider do when the app starts
        FacebookSdk.setApplicationId("100000000000000");
        FacebookSdk.setClientToken("00000000000000000000000000000000");
        // Auto-init is off, so the SDK is started by the explicit sdkInitialize call below.
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // the ad settings the app's ad config files give (appsflyer_data, facebook_data), with a test dev key
        Utils.setPropStr("APPSFLYER_DEV_KEY", "testDevKey");
        Utils.setPropStr("DEBUG_MODE", "1");
        // DEBUG_MODE is set both through Utils and directly on AdvertMgr.
        AdvertMgr.getInst().setPropStr("DEBUG_MODE", "1");
        // a new process: AdvertMgr is a process-wide singleton that an earlier test's app may have started
        Field hasInit = AdvertMgr.class.getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        // Reflection writes the private flag; if the field is renamed, getDeclaredField throws and
        // every test fails in setup.
        hasInit.set(AdvertMgr.getInst(), false);

        // The activity runs its lifecycle before the listener is installed, so anything sent to
        // the game during start-up is not recorded.
        Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    // An answer that is not JSON fails the test, with the raw text in the message.
                    throw new AssertionError(json, e);
                }
            }
        });

        sdcServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sdcServer.createContext("/sdc", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = exchange.getRequestBody();
                    // Reads byte by byte until read returns -1.
                    for (int c = in.read(); c >= 0; c = in.read()) {
                        body.write(c);
                    }
                    sdc.add(new JSONObject(body.toString("UTF-8")));
                    // The declared length 2 matches the "ok" body written next.
                    exchange.sendResponseHeaders(200, 2);
                    OutputStream out = exchange.getResponseBody();
                    out.write("ok".getBytes("UTF-8"));
                    out.close();
                } catch (Exception e) {
                    // A body that fails to parse closes the exchange with no response and queues
                    // nothing, so sdcReport sees no report.
                    exchange.close();
                }
            }
        });
        sdcServer.start();
        // The SDC URL is set only after the activity has started.
        SdkMgr.getInst().setPropStr("SDC_DEVICE_INFO_URL", "http://127.0.0.1:" + sdcServer.getAddress().getPort() + "/sdc");
        // Runs the main-looper tasks queued during start-up before any test sends a command.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        sdcServer.stop(0);
    }

    /**
     * Idling after each call runs any work the bridge posted to the main looper before the test
     * goes on.
     */
    private static void extend(String json) {
        SdkMgr.getInst().ntExtendFunc(json);
        ShadowLooper.idleMainLooper();
    }

    /** the first log line of a tag holding all the parts, waited for up to 10 s (the SDKs log from their threads) */
    private static String awaitLog(String tag, String... parts) throws InterruptedException {
        // 100 tries with a 100 ms sleep give about 10 s; each try rescans every stored message for
        // the tag, and null on timeout makes assertNotNull fail. Example: awaitLog("FA", "name=x",
        // "params={stage=3}") matches only a message holding both parts.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                boolean all = true;
                for (String part : parts) {
                    // &= keeps scanning every part; one missing part leaves all false.
                    all &= item.msg.contains(part);
                }
                if (all) {
                    return item.msg;
                }
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    /**
     * Checks once, without waiting, so an absence check only holds after an earlier wait has given
     * the SDK time to log.
     */
    private static boolean hasLog(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject sdcReport(String source) throws Exception {
        // Reports from other sources are taken off the queue and dropped; each poll waits up to 10
        // s, and null comes back after 10 s with nothing new.
        for (JSONObject report = sdc.poll(10, TimeUnit.SECONDS); report != null; report = sdc.poll(10, TimeUnit.SECONDS)) {
            if (source.equals(report.optString("source"))) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void trackCustomEventReachesAppsFlyerFacebookAndFirebaseAndIsReportedToSdc() throws Exception {
        // the game's consent answer starts AppsFlyer with the app's dev key
        extend("{\"channel\":\"appsflyer\",\"methodId\":\"setConsentData\",\"nonGDPRUser\":true}");
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"clear_stage\","
                + "\"ad_channel\":\"appsflyer;facebook;firebase\",\"stage\":\"3\"}");

        // Firebase logs under the "FA" tag, with the event's extra fields as params.
        assertNotNull(awaitLog("FA", "name=clear_stage", "params={stage=3}"));
        assertNotNull(awaitLog("FacebookSDK.AppEvents", "\"_eventName\":\"clear_stage\"", "\"stage\":\"3\""));
        assertNotNull(awaitLog("AppsFlyer_6.13.0", "sendTrackingWithEvent: clear_stage"));
        for (String channel : new String[]{"appsflyer", "facebook", "firebase"}) {
            JSONObject report = sdcReport(channel + "log");
            assertNotNull(channel, report);
            assertEquals("clear_stage", report.getString("eventName"));
            // param holds only the extra fields as a JSON string; eventName and ad_channel are not
            // in it.
            assertEquals("{\"stage\":\"3\"}", report.getString("param"));
        }
        // A successful event sends no answer to the game.
        assertTrue(received.isEmpty());
    }

    @Test
    public void eventWithoutNameIsRefusedToTheGameAndSentNowhere() throws Exception {
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"ad_channel\":\"firebase\",\"stage\":\"3\"}");
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"noSuchMethod\"}");

        // Each refused call answers the game: respCode 2 for a missing event name, 1 for an
        // unknown method.
        assertEquals(2, received.size());
        assertEquals(2, received.get(0).getInt("respCode"));
        assertEquals("event required", received.get(0).getString("respMsg"));
        assertEquals(1, received.get(1).getInt("respCode"));
        assertEquals("methodId not exist", received.get(1).getString("respMsg"));
        // A one-second wait finds no SDC report for the refused event.
        assertNull(sdc.poll(1, TimeUnit.SECONDS));
        assertFalse(hasLog("FA", "Logging event"));
    }

    @Test
    public void customerUserIdGoesToAppsFlyerWithoutSdcReport() throws Exception {
        // This event name with an "appsflyer" key carries a user id; the test expects no SDC
        // report for it.
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"AD_SDK_CUSTOM_USERID\","
                + "\"appsflyer\":\"uid42\"}");
        // The channel here is named by a "firebase" key instead of ad_channel.
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"open_shop\",\"firebase\":\"{}\"}");

        // only the custom event is reported; the user id is not
        JSONObject report = sdc.poll(10, TimeUnit.SECONDS);
        assertNotNull(report);
        assertEquals("open_shop", report.getString("eventName"));
        assertEquals("firebaselog", report.getString("source"));
        assertNull(sdc.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void facebookLogsNoEventWithoutCmpConsentForIt() throws Exception {
        ((SdkBase) SdkMgr.getInst()).setFeature("FEATURE_HAS_CMP", true);
        SdkMgr.getInst().setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s660");
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"no_consent\","
                + "\"ad_channel\":\"facebook;firebase\",\"stage\":\"1\"}");

        assertNotNull(awaitLog("FA", "name=no_consent"));
        // Facebook still gets an SDC report although it logs no event.
        assertNotNull(sdcReport("facebooklog"));
        assertFalse(hasLog("FacebookSDK.AppEvents", "no_consent"));
    }

    @Test
    public void firebaseUserIdAndRemoteConfigAnswerTheGame() throws Exception {
        extend("{\"channel\":\"firebase_analytics\",\"methodId\":\"setUserId\",\"value\":\"player7\"}");
        extend("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"login_ok\",\"ad_channel\":\"firebase\"}");
        // The Firebase log line carries both the event and the user id set just before.
        assertNotNull(awaitLog("FA", "name=login_ok", "userId=player7"));

        // the app has no Firebase project to fetch from: config reads wait for a fetch unless forced
        extend("{\"channel\":\"firebase_analytics\",\"methodId\":\"getAll\"}");
        // Without force, getAll gives no answer.
        assertTrue(received.isEmpty());
        extend("{\"channel\":\"firebase_analytics\",\"methodId\":\"getAll\",\"force\":true}");
        extend("{\"channel\":\"firebase_analytics\",\"methodId\":\"getString\",\"key\":\"banner\",\"force\":true}");
        extend("{\"channel\":\"firebase\",\"methodId\":\"getUserData\"}");

        // Three answers: getAll with an empty result object, getString with an empty string for
        // "banner", and getUserData on the "firebase" channel with respCode 1.
        assertEquals(3, received.size());
        assertEquals(0, received.get(0).getInt("respCode"));
        assertEquals(0, received.get(0).getJSONObject("result").length());
        assertEquals("banner", received.get(1).getString("key"));
        assertEquals("", received.get(1).getString("result"));
        assertEquals("succ", received.get(1).getString("respMsg"));
        assertEquals(1, received.get(2).getInt("respCode"));
    }

    @Test
    public void appsFlyerMakesAOneLinkAndSendsConsentWithItsData() throws Exception {
        extend("{\"channel\":\"appsflyer\",\"methodId\":\"setConsentData\",\"nonGDPRUser\":false,"
                + "\"consentDataUsage\":true,\"consentAdsPersonalization\":false}");
        assertNotNull(awaitLog("AppsFlyer_6.13.0", "\"consent_data\":{\"manual\":{\"gdpr_applies\":true,"
                + "\"ad_user_data_enabled\":true,\"ad_personalization_enabled\":false}}"));

        // An empty template id yields no answer; only the second call should answer.
        extend("{\"channel\":\"appsflyer\",\"methodId\":\"generateOneLink\",\"onelinkTemplateId\":\"\"}");
        extend("{\"channel\":\"appsflyer\",\"methodId\":\"generateOneLink\",\"onelinkTemplateId\":\"AbCd\","
                + "\"linkParams\":{\"room\":\"12\"},\"linkCampaign\":\"spring\"}");
        // Waits up to about 10 s for the link answer, which arrives from another thread.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, received.size());
        JSONObject link = received.get(0);
        assertEquals("AbCd", link.getString("onelinkTemplateId"));
        assertEquals(0, link.getInt("respCode"));
        String url = link.getString("onelink");
        // The link must hold the template id as a path segment, the link parameter and the
        // campaign as "c".
        assertTrue(url, url.contains("/AbCd?") && url.contains("room=12") && url.contains("c=spring"));
    }
}
