/*
 * Runs the download channel's testOrbitV3 debug flow end to end against a MockWebServer on the
 * loopback address. setUp fills a 64 KiB payload, serves it for one exact proxy-style request line
 * only, points the http proxy properties at the server and gives the data directory a fixed amount
 * of free space, all before the game activity starts. Each test waits for its case file to be
 * copied, opens the dialog through ntExtendFunc, clicks entries with pick, then waits in awaitEnd
 * for the job's __DOWNLOAD_END__ event and checks its code and the saved file. Events go into a
 * blocking queue so the test thread can poll them with a timeout.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The game calls the download channel's testOrbitV3: the channel's init has copied the download cases of
 * assets/orbit to the app's files, the debug dialog lists them, and the picked case runs in the downloader.
 * The cases name http://orbit.test.example; the system proxy setting points at the loopback file server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort"};

    /**
     * 65536 bytes, filled in setUp and compared byte for byte with each downloaded file.
     */
    private final byte[] served = new byte[65536];
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final Map<String, String> savedProxy = new HashMap<>();
    private MockWebServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The values run 0 to 250 and then wrap, so byte 251 is 0 again; changing the pattern
        // changes the md5 the cases expect.
        for (int i = 0; i < served.length; i++) {
            served[i] = (byte) (i % 251); // the md5 in the cases is of these bytes
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // a request to a proxy names the whole url
                requested.add(request.getRequestLine());
                // Only this exact line, a GET of the full orbit.test.example url through the
                // proxy, gets the payload; anything else, including a direct GET of the path, gets
                // 404.
                if ("GET http://orbit.test.example/orbit/test_other.bin HTTP/1.1".equals(request.getRequestLine())) {
                    return new MockResponse().setBody(new Buffer().write(served));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        for (String key : PROXY_KEYS) {
            // Earlier values are kept, null when unset, so tearDown can restore or clear each key.
            savedProxy.put(key, System.getProperty(key));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The data directory reports 1,048,576 blocks as its total, free and available counts.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);

        // The activity is built only after the proxy and storage figures are set, so they are
        // already in place when the SDK first runs.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(json, e);
                }
            }
        });
        // the downloader's end-of-job report goes to 127.0.0.1 too
        SdkMgr.getDLInst().extendFunc("{\"methodId\":\"downloadsetoptions\",\"options\":{\"resolve\":{\"report.service.example\":\"127.0.0.1\"}}}");
    }

    @After
    public void tearDown() throws Exception {
        for (String key : PROXY_KEYS) {
            if (savedProxy.get(key) == null) {
                // A key with no earlier value is cleared, because System.setProperty does not
                // accept null.
                System.clearProperty(key);
            } else {
                System.setProperty(key, savedProxy.get(key));
            }
        }
        server.shutdown();
    }

    @Test
    public void testOrbitV3RunsTheCopiedCaseAndTheGameGetsTheResult() throws Exception {
        // The test waits until the case file has been copied before opening the dialog.
        awaitCopied("downfile_other");

        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
        pick("downfile_other");

        JSONObject end = awaitEnd("orbit_test_other");
        // The end event must carry code 0 and finished true, the saved file must equal the served
        // bytes, and the request log must show the proxy-form request.
        assertEquals(0, end.getInt("code"));
        assertTrue(end.getBoolean("finished"));
        File file = new File(game.getExternalFilesDir(null), "orbit_test/test_other.bin");
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(requested.toString(), requested.contains("GET http://orbit.test.example/orbit/test_other.bin HTTP/1.1"));
    }

    @Test
    public void aFolderOpensItsOwnListAndAnArrayCaseStartsEachJob() throws Exception {
        awaitCopied("other/downfile_two_jobs");

        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
        // "[other]" opens that folder's own list, and the case picked from it starts two jobs,
        // each with its own end event and its own file under orbit_test/a or orbit_test/b.
        pick("[other]");
        pick("downfile_two_jobs");

        assertEquals(0, awaitEnd("orbit_test_job_a").getInt("code"));
        assertEquals(0, awaitEnd("orbit_test_job_b").getInt("code"));
        for (String job : new String[]{"a", "b"}) {
            File file = new File(game.getExternalFilesDir(null), "orbit_test/" + job + "/test_other.bin");
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void anEmptyFolderShowsNoListButATip() throws Exception {
        awaitCopied("other/downfile_two_jobs");
        // The list folder exists but holds no case, so picking it keeps the first dialog as the
        // latest and shows a tip instead.
        assertTrue(new File(game.getExternalFilesDir(null), "orbit/list").isDirectory());

        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
        AlertDialog first = pick("[list]");

        // Idling runs whatever the click left on the main looper before the dialog and toast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("no download txt found", ShadowToast.getTextOfLatestToast());
    }

    private void awaitCopied(String name) throws Exception {
        File file = new File(game.getExternalFilesDir(null), "orbit/" + name);
        long deadline = System.currentTimeMillis() + 10000;
        // A missing file has length 0, so the loop waits until the file holds more than two bytes,
        // and it fails once ten seconds pass.
        while (file.length() <= 2) {
            assertTrue(name + " not copied in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** clicks the entry of the dialog testOrbitV3 shows (on the main thread) */
    private AlertDialog pick(String entry) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items must include the entry, which is then clicked by its index.
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertTrue(items + " has no " + entry, items.contains(entry));
        shadowOf(dialog).clickOnItem(items.indexOf(entry));
        // The dialog is returned so a caller can check that no newer dialog replaced it.
        return dialog;
    }

    /** the game's events until the job's end; the main looper's clock moves along with the wall clock */
    private JSONObject awaitEnd(String downloadid) throws Exception {
        // The deadline of 30 seconds is checked only when a poll comes back empty.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Each poll waits up to 50 ms; any event for another id, or any event other than the
            // end event, is dropped and not seen again.
            JSONObject event = received.poll(50, TimeUnit.MILLISECONDS);
            if (event == null) {
                assertTrue("no __DOWNLOAD_END__ of " + downloadid + " in time", System.currentTimeMillis() < deadline);
                // When nothing arrives, the main looper's clock moves 50 ms ahead, so work posted
                // with delays keeps pace with the wall clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else if (downloadid.equals(event.optString("downloadid")) && "__DOWNLOAD_END__".equals(event.optString("filename"))) {
                return event;
            }
        }
    }
}
