/*
 * Runs one download end to end through DownloadProxy against a local MockWebServer. A first call
 * sets resolve options, a second submits a job for one file, and the test collects onFinish events
 * until the end marker. Whenever no event is ready, the main looper is idled by 50 ms, so work
 * posted to Robolectric's paused looper can run. Afterwards it checks the per-file task event, the
 * bytes on disk and the request path.
 */
package com.netease.download.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.netease.download.listener.DownloadListener;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The legacy (orbit v2) entry: a job given to DownloadProxy runs in the downloader and its events reach the DownloadListener. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProxyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadFuncDownloadsTheFileAndCallsTheListener() throws Exception {
        byte[] data = new byte[30000];
        // A seeded random fill gives a fixed 30000-byte body, so a truncated or reordered write
        // fails the array comparison.
        new Random(7).nextBytes(data);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // registerStats(path, blockCount, freeBlocks, availableBlocks) with 1 << 20 each, so any
        // space lookup on the data directory sees 1048576 free and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        final BlockingQueue<JSONObject> finishes = new LinkedBlockingQueue<>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onProgress(JSONObject progressInfo) {
            }

            @Override
            public void onFinish(JSONObject finishInfo) {
                finishes.add(finishInfo);
            }
        };
        // A separate downloadFunc call with methodId downloadsetoptions, sent ahead of the job; it
        // maps a host name to 127.0.0.1.
        JSONObject options = new JSONObject("{\"methodId\":\"downloadsetoptions\",\"options\":{\"resolve\":{\"report.service.example\":\"127.0.0.1\"}}}");
        // rootpath joined with each downfile filepath gives the target file, which the task event
        // later reports as its filename.
        JSONObject job = new JSONObject()
                .put("methodId", "download")
                .put("projectid", "test")
                .put("downloadid", "proxy")
                .put("type", "other")
                .put("rootpath", folder.getRoot().getPath())
                .put("downfile", new JSONArray().put(new JSONObject()
                        .put("targeturl", server.url("/p.bin").toString())
                        .put("filepath", "p.bin")));

        DownloadProxy.getInstance().downloadFunc(RuntimeEnvironment.getApplication(), options, listener);
        DownloadProxy.getInstance().downloadFunc(RuntimeEnvironment.getApplication(), job, listener);

        JSONObject task = null;
        long deadline = System.currentTimeMillis() + 30000;
        // Loops until the __DOWNLOAD_END__ event. A null poll checks the 30-second deadline and
        // advances the main looper. Events of type task are kept for the checks after the loop,
        // and any other event is ignored.
        while (true) {
            JSONObject event = finishes.poll(50, TimeUnit.MILLISECONDS);
            if (event == null) {
                assertTrue("no __DOWNLOAD_END__ in time", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else if ("task".equals(event.getString("type"))) {
                task = event;
            } else if ("__DOWNLOAD_END__".equals(event.getString("filename"))) {
                assertEquals(0, event.getInt("code"));
                break;
            }
        }
        server.shutdown();
        // task is still null if no task event came before the end, and getInt then throws
        // NullPointerException.
        assertEquals(0, task.getInt("code"));
        assertEquals(new File(folder.getRoot(), "p.bin").getPath(), task.getString("filename"));
        assertArrayEquals(data, Files.readAllBytes(new File(folder.getRoot(), "p.bin").toPath()));
        // The single recorded request shows the downloader fetched the path given in targeturl.
        assertEquals("/p.bin", server.takeRequest().getPath());
    }
}
