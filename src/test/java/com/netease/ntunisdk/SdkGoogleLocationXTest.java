/*
 * Drives the location channel end to end under Robolectric. Each test sends a JSON call through
 * SdkMgr.ntExtendFunc, feeds a GPS fix into the shadowed LocationManager once the channel
 * registers a listener, and collects the JSON answers the extend listener receives. A loopback
 * HttpServer is started before each test and stopped after it. It records each request it gets and
 * replies with whatever the test last stored in reply, so a test can check both what was sent and
 * what the game got back. Answers come from a worker thread and from the main looper, so the
 * helpers poll against a ten-second deadline while idling the main looper.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game calls google_location through SdkMgr.getInst().ntExtendFunc; fixes come from Robolectric's location
 * shadow (Play services are missing here, so the channel takes Android's own location path) and the LBS server is a
 * loopback server set as UNISDK_LBS_URL.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleLocationXTest {
    /**
     * Both location permissions, in the order the channel is expected to request them; the denial
     * test compares the requested permissions against this exact order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private GameActivity activity;
    private ShadowLocationManager locations;
    /**
     * Written from the channel's worker thread and the main thread while the test thread reads it,
     * hence a copy-on-write list.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Each entry is {method, URI, X-LBS-TOKEN header or null, UTF-8 body}, read by index 0 to 3 in
     * the assertions.
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it; it starts as an empty JSON object, so
     * a test that sets no reply still gets parseable JSON.
     */
    private volatile String reply = "{}";

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Registered before any call so no answer is lost; an answer that is not valid JSON is
        // rethrown as an AssertionError carrying the raw text.
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    answers.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(json, e);
                }
            }
        });
        // Port 0 lets the system choose a free port; the real port is read back when
        // UNISDK_LBS_URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Loops until read returns 0 or -1, so the whole request body is captured before
                // the reply is sent.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("X-LBS-TOKEN"), body.toString("UTF-8")});
                // The reply is encoded to UTF-8 first, so the declared length matches the bytes
                // written even for non-ASCII text.
                byte[] answer = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        // Points the channel at the server's root context; the assertions show paths such as
        // /v1/neighbor arriving under it.
        SdkMgr.getInst().setPropStr("UNISDK_LBS_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // Stops immediately, so the next test gets a fresh server and empty request list.
        server.stop(0);
    }

    private static void grantLocation() {
        // Tests that skip this call run without location permission, as the denial test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    private static Location fix(double lat, double lng) {
        // A GPS fix with accuracy 25, which getLocation is expected to echo back, and a fixed
        // timestamp so every run gets the same fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(25f);
        location.setTime(1700000000000L);
        return location;
    }

    /** the game's call; once the channel listens for updates, the device gets the fix */
    private void callWithFix(String json, Location fix) throws Exception {
        SdkMgr.getInst().ntExtendFunc(json);
        // Polls every 10 ms for up to 10 s until the channel registers an update listener; a fix
        // simulated before that point would reach no listener.
        for (long end = System.nanoTime() + 10_000_000_000L; locations.getLocationUpdateListeners().isEmpty(); ) {
            assertTrue("the channel never asked for location updates", System.nanoTime() < end);
            Thread.sleep(10);
        }
        locations.simulateLocation(fix);
    }

    /** waits until the game got the given number of answers (the channel answers from its worker and the main thread) */
    private void awaitAnswers(int count) throws Exception {
        // Idles the main looper on each pass so answers posted there run, and stops at count or
        // after 10 s; the exact-equality check also fails if extra answers arrived.
        for (long end = System.nanoTime() + 10_000_000_000L; answers.size() < count && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(answers.toString(), count, answers.size());
    }

    /** lets the channel's worker thread finish what it was given */
    private static void drainWorker() throws Exception {
        // Posts a marker to the worker's looper; messages posted earlier without delay run first,
        // so the latch opens only after that work is done, and the main looper is then idled to
        // run whatever the work posted back.
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(HandlerThreadUtil.getWorkerThread().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLocationAnswersTheDevicesFix() throws Exception {
        grantLocation();
        callWithFix("{\"methodId\":\"getLocation\"}", fix(1.2903, 103.852));
        awaitAnswers(1);

        JSONObject answer = answers.get(0);
        assertEquals("getLocation", answer.getString("methodId"));
        JSONObject location = answer.getJSONObject("location");
        assertEquals(1.2903, location.getDouble("lat"), 1e-9);
        // The channel reports longitude under the key log, which the LBS query strings below use
        // as well.
        assertEquals(103.852, location.getDouble("log"), 1e-9);
        assertEquals(25.0, location.getDouble("accuracy"), 1e-9);
        // The provider comes from the fix, built with GPS_PROVIDER, whose value is gps.
        assertEquals("gps", location.getJSONObject("android").getString("provider"));
    }

    @Test
    public void aForwardedMethodIdIsPostedToTheLbsServerWithTheFixAndWifi() throws Exception {
        grantLocation();
        // One scanned network; its BSSID must reappear in the wifi array of the posted body.
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "0a:1b:2c:3d:4e:5f";
        wifi.SSID = "cafe";
        wifi.level = -61;
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(wifi));
        // The server returns one result with no distance of its own, 0.01 degree of longitude east
        // of the fix, so any distance in the answer is computed by the channel.
        reply = "{\"code\":0,\"results\":[{\"uid\":\"7\",\"location\":{\"lat\":1.2903,\"log\":103.862}}]}";

        callWithFix("{\"methodId\":\"shareMyPlace\",\"tag\":\"lbs\",\"note\":\"hi\"}", fix(1.2903, 103.852));
        awaitAnswers(1);

        assertEquals(1, requests.size());
        String[] request = requests.get(0);
        assertEquals("POST", request[0]);
        // The path is the methodId under /v1/, and the query carries the fix's lat and log.
        assertEquals("/v1/shareMyPlace?gameid=ma100asia&lat=1.2903&log=103.852", request[1]);
        JSONObject sent = new JSONObject(request[3]);
        assertEquals("shareMyPlace", sent.getString("methodId"));
        assertEquals("hi", sent.getString("note"));
        assertEquals(103.852, sent.getJSONObject("location").getJSONObject("android").getDouble("log"), 1e-9);
        assertEquals("0a:1b:2c:3d:4e:5f", sent.getJSONArray("wifi").getJSONObject(0).getString("bssid"));
        // The body carries the game's call fields plus location, wifi and system blocks added by
        // the channel.
        assertEquals("android", sent.getJSONObject("system").getString("platform"));

        JSONObject answer = answers.get(0);
        assertEquals("shareMyPlace", answer.getString("methodId"));
        // about 1.11 km between the two points (0.01 degree of longitude on the equator)
        assertEquals(1112.0, answer.getJSONArray("results").getJSONObject(0).getDouble("distance"), 10.0);
    }

    @Test
    public void getNearbyAsksTheServerOnlyWithTheLbsToken() throws Exception {
        grantLocation();
        reply = "{\"results\":[]}";
        String call = "{\"methodId\":\"getNearby\",\"distance\":500,\"limit\":20}";

        callWithFix(call, fix(1.2903, 103.852));
        awaitAnswers(1);
        // Without an X-LBS-TOKEN property, the channel answers with the bare methodId and sends no
        // request.
        assertTrue(requests.isEmpty());
        assertEquals("{\"methodId\":\"getNearby\"}", answers.get(0).toString());

        // Once the token is set, the same call reaches /v1/neighbor with distance and limit copied
        // into the query and the token in the header.
        SdkMgr.getInst().setPropStr("X-LBS-TOKEN", "token-42");
        callWithFix(call, fix(1.2903, 103.852));
        awaitAnswers(2);
        assertEquals(1, requests.size());
        assertEquals("/v1/neighbor?distance=500&limit=20&gameid=ma100asia&lat=1.2903&log=103.852", requests.get(0)[1]);
        assertEquals("token-42", requests.get(0)[2]);
        assertEquals(0, answers.get(1).getJSONArray("results").length());
    }

    @Test
    public void withoutLocationPermissionTheChannelAsksAndReportsTheDenial() throws Exception {
        // No grantLocation here, so these calls must lead the channel to request permission.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"lbsAuthorization\"}");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"getLocation\"}");
        // Lets the worker issue the permission request before the test looks for it.
        drainWorker();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked", asked);
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));
        // Both permissions are denied; the answers awaited next only arrive after this result.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Three answers arrive: lbsAuthorization first, then getLocation and the
        // uniSDKPermissionDenied notice in an order the test does not fix, hence the search loop.
        awaitAnswers(3);

        JSONObject authorization = answers.get(0);
        assertEquals("lbsAuthorization", authorization.getString("methodId"));
        assertFalse(authorization.getBoolean("result"));
        assertEquals(0, authorization.getInt("isLBSAuthorization"));
        JSONObject location = null;
        JSONObject denied = null;
        for (JSONObject answer : answers) {
            if ("getLocation".equals(answer.optString("methodId"))) {
                location = answer;
            } else if ("uniSDKPermissionDenied".equals(answer.optString("methodId"))) {
                denied = answer;
            }
        }
        assertNotNull(location);
        // A denied getLocation still answers, but without a location object.
        assertFalse(location.has("location"));
        assertNotNull(denied);
        assertEquals("google_location", denied.getString("channel"));
        JSONArray permissions = denied.getJSONArray("permissions");
        assertEquals(2, permissions.length());
        assertTrue(permissions.toString().contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void callsTheChannelDoesNotServeGetNoAnswer() throws Exception {
        grantLocation();
        // Permission is granted, yet none of these may produce an answer. This shareMyPlace lacks
        // the lbs tag that the forwarded call above carried, the next call has no methodId, and
        // getLocation comes after handleOnStop.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"shareMyPlace\"}");
        SdkMgr.getInst().ntExtendFunc("{\"tag\":\"lbs\"}");
        SdkMgr.getInst().handleOnStop();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"getLocation\"}");
        drainWorker();

        assertTrue(answers.toString(), answers.isEmpty());
        // No update listener shows that the channel never started waiting for a fix.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(requests.isEmpty());
    }
}
