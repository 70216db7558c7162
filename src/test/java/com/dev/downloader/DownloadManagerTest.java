package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dev.downloader.callback.DownloadJobCallback;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jpountz.xxhash.XXHashFactory;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Download jobs started as a game does, through DownloadManager.process, against a loopback file server
 * that answers HEAD and Range. The report host is resolved to 127.0.0.1 through downloadsetoptions.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> cutOnce = ConcurrentHashMap.newKeySet();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final BlockingQueue<JSONObject> finishes = new LinkedBlockingQueue<>();
    private MockWebServer server;

    private final DownloadJobCallback callback = new DownloadJobCallback() {
        @Override
        public void onProgress(JSONObject jsonObject) {
        }

        @Override
        public void onFinish(JSONObject jsonObject) {
            finishes.add(jsonObject);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                byte[] data = files.get(request.getPath());
                if (data == null) {
                    return new MockResponse().setResponseCode(404);
                }
                int from = 0, to = data.length - 1, code = 200;
                String range = request.getHeader("Range");
                if (range != null) {
                    String[] ends = range.substring("bytes=".length()).split("-", -1);
                    from = Integer.parseInt(ends[0]);
                    to = ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
                    if (from > to) {
                        return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + data.length);
                    }
                    code = 206;
                }
                MockResponse response = new MockResponse().setResponseCode(code).setHeader("Accept-Ranges", "bytes");
                if (code == 206) {
                    response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
                if ("HEAD".equals(request.getMethod())) {
                    return response.setHeader("Content-Length", to - from + 1);
                }
                if (cutOnce.remove(request.getPath())) {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return response.setBody(new Buffer().write(data, from, to - from + 1));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        DownloadManager.init(RuntimeEnvironment.getApplication());
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"resolve\":{\"report.service.example\":\"127.0.0.1\"}}}", null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void jobWithTwoFilesCompletesAndHashesCheck() throws Exception {
        byte[] a = serve("/a.bin", 150000), b = serve("/dir/b.bin", 4097);

        start("two", "xxhash64", file("/a.bin", "a.bin", xxhash64(a)), file("/dir/b.bin", "sub/b.bin", xxhash64(b)));

        List<JSONObject> tasks = new ArrayList<>();
        JSONObject end = awaitEnd(tasks);
        assertEquals(0, end.getInt("code"));
        assertTrue(end.getBoolean("finished"));
        assertEquals(2, tasks.size());
        for (JSONObject task : tasks) {
            assertEquals(0, task.getInt("code"));
            assertEquals("network", task.getString("via"));
        }
        assertArrayEquals(a, Files.readAllBytes(new File(folder.getRoot(), "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(folder.getRoot(), "sub/b.bin").toPath()));
    }

    @Test
    public void wrongHashEndsInHashErrorAndLeavesNoFile() throws Exception {
        byte[] c = serve("/c.bin", 20000);
        c[0]++; // the caller expects other bytes than the server has

        start("bad", "md5", file("/c.bin", "c.bin", digest("MD5", c)));

        List<JSONObject> tasks = new ArrayList<>();
        JSONObject end = awaitEnd(tasks);
        assertEquals(1, end.getInt("code"));
        assertFalse(end.getBoolean("finished"));
        assertEquals(1, tasks.size());
        assertEquals(3, tasks.get(0).getInt("code"));
        assertEquals("md5 or hash error", tasks.get(0).getString("error"));
        assertFalse(new File(folder.getRoot(), "c.bin").exists());
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void interruptedFileResumesFromItsTempFile() throws Exception {
        byte[] d = serve("/d.bin", 300001);
        cutOnce.add("/d.bin"); // the first answer breaks off halfway through the body

        start("resume", "sha256", file("/d.bin", "d.bin", digest("SHA-256", d)));

        List<JSONObject> tasks = new ArrayList<>();
        JSONObject end = awaitEnd(tasks);
        assertEquals(0, end.getInt("code"));
        List<String> ranges = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                ranges.add(request.getPath() + " " + request.getHeader("Range"));
            }
        }
        assertEquals(2, ranges.size());
        assertEquals("/d.bin null", ranges.get(0));
        assertEquals("/d.bin bytes=" + (d.length - d.length / 2) + "-", ranges.get(1));
        assertArrayEquals(d, Files.readAllBytes(new File(folder.getRoot(), "d.bin").toPath()));
        assertEquals(1, folder.getRoot().list().length); // the temp file became d.bin
    }

    @Test
    public void aQueuedJobThatFailsItsCheckDoesNotHoldUpTheJobsBehindIt() throws Exception {
        byte[] e = serve("/e.bin", 200000), f = serve("/f.bin", 3000);

        start("first", "md5", file("/e.bin", "e.bin", digest("MD5", e)));
        start("no-files", "md5");
        start("third", "md5", file("/f.bin", "f.bin", digest("MD5", f)));

        List<JSONObject> tasks = new ArrayList<>();
        while (!new File(folder.getRoot(), "f.bin").exists()) {
            awaitEnd(tasks);
        }
        assertArrayEquals(f, Files.readAllBytes(new File(folder.getRoot(), "f.bin").toPath()));
    }

    private byte[] serve(String path, int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        files.put(path, data);
        return data.clone();
    }

    private JSONObject file(String path, String filepath, String hash) throws Exception {
        return new JSONObject().put("targeturl", "http://127.0.0.1:" + server.getPort() + path).put("filepath", filepath).put("hash", hash);
    }

    private void start(String downloadid, String chf, JSONObject... downfiles) throws Exception {
        JSONObject job = new JSONObject()
                .put("methodId", "download")
                .put("projectid", "test")
                .put("downloadid", downloadid)
                .put("type", "other")
                .put("chf", chf)
                .put("rootpath", folder.getRoot().getPath())
                .put("available_space_left", 1L << 30)
                .put("downfile", new JSONArray(java.util.Arrays.asList(downfiles)));
        DownloadManager.process(job.toString(), callback);
    }

    /**
     * Collects the per-file results until the job's end event. Robolectric's clock only moves when told to:
     * it is moved along with the wall clock, so the downloader's delayed messages (retry after 2 s) come due.
     */
    private JSONObject awaitEnd(List<JSONObject> tasks) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            JSONObject event = finishes.poll(50, TimeUnit.MILLISECONDS);
            if (event == null) {
                assertTrue("no __DOWNLOAD_END__ in time", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                continue;
            }
            if ("task".equals(event.getString("type"))) {
                tasks.add(event);
            } else if ("__DOWNLOAD_END__".equals(event.getString("filename"))) {
                return event;
            }
        }
    }

    private static String digest(String algorithm, byte[] data) throws Exception {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(data);
        return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
    }

    private static String xxhash64(byte[] data) {
        return String.format("%016x", XXHashFactory.safeInstance().hash64().hash(data, 0, data.length, 0));
    }
}
