package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.epicgames.ue4.GameActivity;
import com.linecorp.trident.android.binding.AuthManager;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.thirdapi.LineGameLoginActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** netease_global's analytics: mpay's mcount events and LINE Growthy's log, each reaching a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalTrackersTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();
    /** what the loopback analytics servers received: "path body" */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer analytics;
    /**
     * Kept so the Growthy test can destroy the login screens before sending the app to the back.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        MpayProcess.start();
        server.start();
        server.setRestoreType(1);
        // Port 0 takes a free port; analyticsUrl reads the real one.
        analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        analytics.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (org.json.JSONException e) {
                // HttpHandler may throw only IOException, so the JSON error is wrapped.
                throw new java.io.IOException(e);
            }
        });
        analytics.start();
    }

    @After
    public void stopServers() {
        server.stop();
        analytics.stop(0);
        // Passes nulls in place of the LINE user signed in by the Growthy test, so it does not
        // carry into later tests.
        AuthManager.signIn((String) null, null);
    }

    /** keeps what came and answers: mcount's config enables it and uploads each second; the rest is a plain "ok" */
    private void answer(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException, org.json.JSONException {
        String path = exchange.getRequestURI().getPath();
        // Stored as path, a space, then body; growthyLog and uploaded strip that prefix.
        received.add(path + " " + read(exchange.getRequestBody()));
        // An upload_interval of 1 makes mcount upload within the tests' 10 s waits.
        String answer = path.endsWith("/config") ? new JSONObject().put("code", 0).put("config", new JSONObject()
                .put("enabled", true).put("upload_interval", 1).put("upload_only_wifi", false).put("upload_batch", 50)
                .put("max_cache_items", 1000).put("max_items_one_round", 500).put("expire_time", 86400)
                .put("base_transaction_id", "tx-").put("log_level", "ERROR")).toString()
                : new JSONObject().put("code", 0).toString();
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is counted in UTF-8 bytes, not characters.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String analyticsUrl() {
        return "http://127.0.0.1:" + analytics.getAddress().getPort();
    }

    /** the game's CHANNEL_ANALYSIS_HOST is mcount's server: the guest login's events and the login page reach it */
    @Test
    public void guestLoginEventsAndTheLoginPageReachTheMcountServer() throws Exception {
        Bundle props = new Bundle();
        props.putString("CHANNEL_ANALYSIS_HOST", analyticsUrl());
        startGame(props, "guest");

        SdkMgr.getInst().ntLogin();
        MpayActivity loginScreen = ThirdPartyLoginTest.nextScreen();
        ThirdPartyLoginTest.tap(loginScreen, "Guest");
        ThirdPartyLoginTest.nextScreen();
        ThirdPartyLoginTest.await(logins, 1);
        assertEquals(List.of(0), logins);

        // mcount uploads on its own schedule, so the login events come some time after the
        // listener.
        waitFor("mcount's upload of the login", () -> events().contains("login_finish"));
        List<String> events = events();
        assertTrue(events.toString(), events.contains("api_entry"));
        assertTrue(events.toString(), events.contains("login_start"));
        assertEquals("channel_login", event("page").getJSONObject("segmentation").getString("page_name"));
        JSONObject finish = event("login_finish").getJSONObject("segmentation");
        assertEquals("success", finish.getString("result"));
        // A string on the wire, not a number.
        assertEquals("1", finish.getString("login_type")); // guest
        assertEquals(SdkMgr.getInst().getLoginUid(), finish.getString("user_id"));
    }

    /**
     * the game offers LINE Game login and ships Growthy's app id and log server in its manifest: mpay starts Growthy
     * with the login screen, the LINE user who logs in becomes Growthy's user, and the app's trips to the back and the
     * front are logged to that server under the LINE user's key
     */
    @Test
    public void lineGameUserGoingToTheBackAndFrontIsLoggedToGrowthy() throws Exception {
        // Written into the package's meta-data before startGame launches the game, as if shipped
        // in the manifest.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        meta.putString("com.netease.mpay.oversea.growthy.appid", "growthy-app-7");
        meta.putString("com.linecorp.growthy.REAL.ServerUrl", analyticsUrl() + "/growthy");
        // The same user id and token go to AuthManager and to the server, so the line_v1 login is
        // accepted.
        AuthManager.signIn("U7f3e9a1c", "trident-token-9a1c", "PROFILE");
        server.addProviderToken("line_v1", "U7f3e9a1c", "trident-token-9a1c");
        Bundle props = new Bundle();
        props.putString("CHANNEL_ANALYSIS_HOST", analyticsUrl()); // mcount's events stay on this machine too
        ActivityController<GameActivity> game = startGame(props, "guest", "line_v1");

        SdkMgr.getInst().ntLogin();
        ThirdPartyLoginTest.tap(show(), "LINE");
        show();                               // mpay's LINE Game login page
        assertTrue(show() instanceof LineGameLoginActivity); // LINE's sign-in, which signs the LINE user in
        ThirdPartyLoginTest.await(logins, 1);
        assertEquals(List.of(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/line_v1"));
        // Nothing reaches Growthy before the app goes to the back and comes to the front again.
        assertTrue(received.toString(), growthyLogs().isEmpty()); // no session yet: Growthy starts with no user

        // Taken down first, as Android does once they finish, so only the game activity's
        // lifecycle drives what follows.
        for (ActivityController<? extends Activity> screen : screens) { // the login screens are gone
            screen.pause().stop().destroy();
        }
        game.pause().stop();      // the app goes to the back
        game.restart().resume();  // and to the front: a session of the LINE user starts
        waitFor("Growthy's start log", () -> growthyLogs().contains("start"));
        game.pause().stop();      // and to the back again: the session stops
        waitFor("Growthy's stop log", () -> growthyLogs().contains("stop"));

        // Exactly two logs, in this order; a second start or a missing stop fails.
        assertEquals(List.of("start", "stop"), growthyLogs());
        for (JSONObject log : growthyLog()) {
            assertEquals("U7f3e9a1c", log.getString("user_id"));
            assertEquals("LINE_LOGIN", log.getString("login_type"));
            assertEquals("growthy-app-7", log.getString("app_id"));
        }
    }

    /** the launcher starts the game with its props, its DOMAIN on the stand-in, which enables these login types */
    private ActivityController<GameActivity> startGame(Bundle props, String... loginTypes) {
        server.setLoginTypes(loginTypes);
        props.putString("DOMAIN", server.getUrl());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        return game;
    }

    /** the next activity mpay started (for result), shown; its controller kept, to take it down as Android does */
    @SuppressWarnings("unchecked")
    private Activity show() throws Exception {
        ShadowActivity.IntentForResult next = ThirdPartyLoginTest.nextStarted();
        assertTrue("no screen was opened", next != null);
        // The class comes from the started intent's component; the cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next.intent).setup();
        screens.add(screen);
        ThirdPartyLoginTest.settle();
        return screen.get();
    }

    /** the logs Growthy sent */
    private List<JSONObject> growthyLog() {
        List<JSONObject> logs = new ArrayList<>();
        synchronized (received) {
            for (String request : received) {
                // The trailing space limits the match to the /growthy path exactly.
                if (request.startsWith("/growthy ")) {
                    try {
                        logs.add(new JSONObject(request.substring("/growthy ".length())));
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return logs;
    }

    /** the events of the logs Growthy sent */
    private List<String> growthyLogs() {
        List<String> events = new ArrayList<>();
        for (JSONObject log : growthyLog()) {
            events.add(log.optString("event"));
        }
        return events;
    }

    /** the events mcount uploaded to /record (their payload is the Base64 of a JSON array) */
    private List<JSONObject> uploaded() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        synchronized (received) {
            for (String request : received) {
                if (request.startsWith("/record ")) {
                    // The events field is Base64 with no line breaks, hence NO_WRAP.
                    String payload = new JSONObject(request.substring("/record ".length())).getString("events");
                    JSONArray array = new JSONArray(new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.length(); i++) {
                        events.add(array.getJSONObject(i));
                    }
                }
            }
        }
        return events;
    }

    private List<String> events() {
        List<String> keys = new ArrayList<>();
        try {
            for (JSONObject event : uploaded()) {
                keys.add(event.getString("key"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return keys;
    }

    private JSONObject event(String key) throws Exception {
        for (JSONObject event : uploaded()) {
            if (key.equals(event.getString("key"))) {
                return event;
            }
        }
        throw new AssertionError("no " + key + " in " + events());
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream (-1); with a non-empty buffer, read never returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** idles the main looper until the condition holds (bounded: 10 s) */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before idling, so one that already holds returns without moving
        // the looper.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("waited 10 s for " + what);
    }
}
