/*
 * Runs MCountAgent against a MockWebServer that serves both the config and the record endpoints.
 * Config requests get this test's config object, while each /record upload is base64-decoded into
 * an event array and queued, then answered with recordCode. Each test starts an agent under its
 * own app key, waits for the fetched config, logs events or clicks, and takes uploads from the
 * queue. The tests cover batching by uploadLog, keeping events after a failed upload, server-side
 * exclusion and log level, and click tracking in popups and activities.
 */
package com.netease.mcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.storage.EventDatabase;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MCountAgentTest {
    /**
     * Used as the secret for the agent, key data, config manager and database, and returned as the
     * lib tag by both tracker helpers.
     */
    private static final String SECRET = "mpay_oversea";

    /**
     * Filled on the server's dispatcher thread and drained by takeRecord.
     */
    private final BlockingQueue<JSONArray> records = new LinkedBlockingQueue<>();
    /**
     * JUnit makes a new instance for each test, so a test may change this before start() without
     * affecting others. The dispatcher serves it as it stands on every config request.
     */
    private final JSONObject config = new JSONObject();
    /**
     * volatile because the dispatcher thread reads it while the test thread changes it between
     * uploads.
     */
    private volatile int recordCode = 200;
    private MockWebServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // enabled true is what start() waits for. The batch and cache limits lie well above the
        // few events any test logs.
        config.put("enabled", true).put("upload_interval", 3600).put("upload_only_wifi", false)
                .put("upload_batch", 20).put("max_cache_items", 1000).put("max_items_one_round", 100)
                .put("expire_time", 86400).put("base_transaction_id", "tx").put("log_level", "INFO");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Matched by prefix because the config request carries a query string.
                    if (request.getPath().startsWith("/config?")) {
                        return new MockResponse().setBody(new JSONObject().put("code", 0).put("config", config).toString());
                    }
                    if (request.getPath().equals("/record")) {
                        // The body is JSON whose events field holds base64 of the event array.
                        String events = new JSONObject(request.getBody().readUtf8()).getString("events");
                        // Read before records.add, because adding wakes the test, which may set
                        // recordCode to 200 at once. In the failed-upload test, this keeps the
                        // first answer a 500.
                        int code = recordCode;
                        records.add(new JSONArray(new String(Base64.getDecoder().decode(events), StandardCharsets.UTF_8)));
                        // A non-200 answer carries a body that is not JSON.
                        return new MockResponse().setResponseCode(code).setBody(code == 200 ? "{\"code\":0}" : "busy");
                    }
                    return new MockResponse().setBody("{\"code\":0}");
                } catch (Exception e) {
                    // Any parse failure in a request becomes a 400 answer.
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Does what MCountTracker.init2 does, then waits for the server's config to be in force. */
    private MCountAgent start(String appKey) throws Exception {
        // Each test passes a distinct app key, which also selects the database that
        // waitForEmptyQueue checks.
        MCountAgent agent = MCountAgent.getInstance(appKey, SECRET);
        String endpoint = "http://127.0.0.1:" + server.getPort();
        // The new object is not kept; both endpoint arguments point at the mock server.
        new MCountKeyData(appKey, SECRET, endpoint, endpoint);
        agent.init(app, 0, "mcount_mpay_oversea.json");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to ten seconds, until the remote config reads enabled.
        while (!ConfigManager.getInstance(appKey, SECRET).getRemoteConfig(app).enabled) {
            assertTrue("config not fetched", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return agent;
    }

    private JSONArray takeRecord() throws InterruptedException {
        // Waits up to ten seconds for the next decoded upload; null means none came, and the test
        // fails with a message.
        JSONArray events = records.poll(10, TimeUnit.SECONDS);
        assertNotNull("no /record upload", events);
        return events;
    }

    private static List<String> keys(JSONArray events) throws Exception {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            keys.add(events.getJSONObject(i).getString("key"));
        }
        return keys;
    }

    /**
     * Polls the app key's event database until its count is zero, which shows that events were
     * removed after the server accepted them.
     */
    private void waitForEmptyQueue(String appKey) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (EventDatabase.getInstance(app, appKey, SECRET).getEventCount() > 0) {
            assertTrue("events not removed after upload", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first event with the key. If there is none, it throws AssertionError listing the
     * whole array.
     */
    private static JSONObject find(JSONArray events, String key) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            if (key.equals(events.getJSONObject(i).getString("key"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError(key + " not in " + events);
    }

    @Test
    public void loggedEventsAreUploadedTogetherByUploadLog() throws Exception {
        MCountAgent agent = start("mcount_job");
        // the first event starts the upload timer, which sends it at once; the next tick is an hour away
        agent.logEvent(app, "app_start");
        // The first upload holds only app_start.
        assertEquals(List.of("app_start"), keys(takeRecord()));
        waitForEmptyQueue("mcount_job");

        HashMap<String, Object> result = new HashMap<>();
        result.put("result", "ok");
        agent.logEvent(app, "login_start");
        agent.logEvent(app, "login_finish", result);
        agent.uploadLog(app);

        JSONArray events = takeRecord();
        // uploadLog sends both queued events in one request.
        assertEquals(2, events.length());
        find(events, "login_start");
        assertEquals("ok", find(events, "login_finish").getJSONObject("segmentation").getString("result"));
        waitForEmptyQueue("mcount_job");
    }

    @Test
    public void failedUploadKeepsEventsForTheNextUpload() throws Exception {
        // Set before start so the first upload is refused with 500.
        recordCode = 500;
        MCountAgent agent = start("mcount_fail");
        agent.logEvent(app, "pay_start");
        // The refused upload still reaches the queue, because the dispatcher records before it
        // answers.
        assertEquals(List.of("pay_start"), keys(takeRecord()));

        recordCode = 200;
        agent.uploadLog(app);
        // The same event is sent again, so it was kept after the failure. Only the 200 answer lets
        // the database empty.
        assertEquals(List.of("pay_start"), keys(takeRecord()));
        waitForEmptyQueue("mcount_fail");
    }

    @Test
    public void excludedKeysAndLevelsAboveTheServersLogLevelAreNotRecorded() throws Exception {
        // The server config excludes debug_only and raises log_level to WARNING. The info log is
        // dropped too, so only the error is uploaded, under key app_log_error with its text in
        // segmentation desc.
        config.put("exclude_keys", new JSONArray().put("debug_only")).put("log_level", "WARNING");
        MCountAgent agent = start("mcount_rules");
        agent.logEvent(app, "debug_only");
        agent.logInfo(app, "info");
        agent.logError(app, "broken");

        JSONArray events = takeRecord();
        assertEquals(List.of("app_log_error"), keys(events));
        assertEquals("broken", events.getJSONObject(0).getJSONObject("segmentation").getString("desc"));
    }

    @Test
    public void clickOnHookedPopupViewIsRecorded() throws Exception {
        MCountAgent agent = start("mcount_click");
        // setup() runs the activity through create and resume, so its decor view can anchor the
        // popup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper returns app key mcount_click, matching the agent, and the page name
        // login_page that the click later carries.
        agent.registerActivityTracker(activity, new ITrackerHelper() {
            public String getAppKey() { return "mcount_click"; }
            public String getLibTag() { return SECRET; }
            public boolean isIgnored() { return false; }
            public String getTrackName(Context context) { return "login_page"; }
            public Map<String, Object> getTrackProperties(Context context) { return null; }
        });
        final AtomicBoolean handled = new AtomicBoolean();
        Button button = new Button(activity);
        button.setOnClickListener(v -> handled.set(true));
        LinearLayout content = new LinearLayout(activity);
        content.addView(button);
        // Names the button confirm for tracking; the click event reports it as button_name.
        agent.trackViewClicked(button, "confirm");
        PopupWindow popup = new PopupWindow(content, 200, 100);
        // Hooked before the popup is shown, on the popup whose content view holds the button.
        agent.hookPopupWindowViewsClicked(popup);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Runs the work that showing the popup queued on the paused main looper, before the click.
        shadowOf(Looper.getMainLooper()).idle();

        button.performClick();

        // The button's own listener still runs alongside the recording.
        assertTrue(handled.get());
        JSONObject click = find(takeRecord(), "click").getJSONObject("segmentation");
        assertEquals("login_page", click.getString("page_name"));
        assertEquals("confirm", click.getString("button_name"));
    }

    /**
     * A tracked activity that is its own ITrackerHelper under app key mcount_page, with a tagged
     * button and extra track properties.
     */
    public static class LoginActivity extends Activity implements ITrackerHelper {
        Button login;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            login = new Button(this);
            // The expected button_name is login, so the click reports the tag without its mcount_
            // prefix.
            login.setTag("mcount_login");
            login.setOnClickListener(v -> { });
            setContentView(login);
        }

        public String getAppKey() { return "mcount_page"; }
        public String getLibTag() { return SECRET; }
        public boolean isIgnored() { return false; }
        public String getTrackName(Context context) { return "login_page"; }
        /**
         * These properties end up in the click's segmentation, where the test reads channel.
         */
        public Map<String, Object> getTrackProperties(Context context) { return Map.of("channel", "google"); }
    }

    @Test
    public void clickInResumedTrackedActivityIsRecorded() throws Exception {
        // Unlike the popup test, registerActivityTracker is never called here; the activity itself
        // implements ITrackerHelper.
        start("mcount_page");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.login.performClick();

        JSONObject click = find(takeRecord(), "click").getJSONObject("segmentation");
        assertEquals("login", click.getString("button_name"));
        assertEquals("google", click.getString("channel"));
    }
}
