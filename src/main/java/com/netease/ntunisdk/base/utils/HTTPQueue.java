/*
 * Keeps one HTTPQueue per name and sends each added QueueItem from a single worker thread, so one
 * queue's requests go out one at a time, in the order they reach the worker. init must come first:
 * it picks the store file and callback and starts the worker, and addItem drops items until then.
 * An item with bSync is written to the store file before it is queued, and it is removed from the
 * file by id once the server answers 2xx. After every attempt the callback gets the answer text,
 * or null, together with the item's transParam.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A queue of http requests sent one after another on its own thread. Items with bSync are kept in a file until
 * the server took them, and checkResend sends what is left of an earlier run.
 */
public class HTTPQueue {
    private static final String TAG = "UniSDK HTTPQueue";
    /**
     * Queues by name; nothing here removes an entry, so a name maps to the same queue from its
     * first getInstance on.
     */
    private static final Map<String, HTTPQueue> queues = new HashMap<String, HTTPQueue>();

    public static class QueueItem {
        public String method = "GET";
        public String url;
        public boolean bSync;
        public String transParam;
        /**
         * Random for each new item; load restores the stored id, so a resent item still matches
         * its own entry when send removes it from the store file.
         */
        String id = UUID.randomUUID().toString();
        byte[] body;

        public void setBody(String body) {
            this.body = body == null ? null : body.getBytes(java.nio.charset.Charset.forName("UTF-8"));
        }
    }

    /**
     * Synchronized on the class, so two threads asking for a new name at once get one shared
     * queue, not two.
     */
    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue q = queues.get(name);
        if (q == null) {
            q = new HTTPQueue(name);
            queues.put(name, q);
        }
        return q;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    private final String name;
    private File store;
    private HTTPCallback callback;
    private ExecutorService worker;

    private HTTPQueue(String name) {
        this.name = name;
    }

    public synchronized void init(Context ctx, HTTPCallback callback) {
        // Characters other than letters, digits and underscore become underscores, e.g. name
        // "pay.log-1" gives unisdk_httpqueue_pay_log_1 in the app's files directory.
        this.store = new File(ctx.getFilesDir(), "unisdk_httpqueue_" + name.replaceAll("[^A-Za-z0-9_]", "_"));
        this.callback = callback;
        // A repeated init swaps store and callback but keeps the running worker; after close, the
        // next init makes a new single-thread executor.
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public void addItem(final QueueItem item) {
        if (item == null || item.url == null) {
            return;
        }
        synchronized (this) {
            if (worker == null) {
                UniSdkUtils.e(TAG, name + ": addItem before init");
                return;
            }
            // The item is in the file before its send is queued, so it outlives a process exit
            // that comes before the send finishes.
            if (item.bSync) {
                List<QueueItem> kept = load();
                kept.add(item);
                save(kept);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    send(item);
                }
            });
        }
    }

    /** sends the kept items of an earlier run again */
    public void checkResend() {
        List<QueueItem> kept;
        synchronized (this) {
            if (worker == null) {
                return;
            }
            kept = load();
        }
        for (final QueueItem item : kept) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    send(item);
                }
            });
        }
    }

    public synchronized void close() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    private void send(QueueItem item) {
        String result = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(item.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(item.method);
            // A body goes out only for methods other than GET, and it is always labelled as UTF-8
            // JSON.
            if (item.body != null && !"GET".equalsIgnoreCase(item.method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(item.body);
                os.close();
            }
            int code = conn.getResponseCode();
            // Only a 2xx answer counts as delivered; other codes and exceptions leave result null
            // and keep a bSync item in the file for a later checkResend.
            if (code >= 200 && code < 300) {
                result = read(conn.getInputStream());
                if (item.bSync) {
                    // Locked so this read-modify-write of the file cannot interleave with
                    // addItem's; the loop runs backwards, so removing index i does not shift the
                    // entries still to be checked.
                    synchronized (this) {
                        List<QueueItem> kept = load();
                        for (int i = kept.size() - 1; i >= 0; i--) {
                            if (kept.get(i).id.equals(item.id)) {
                                kept.remove(i);
                            }
                        }
                        save(kept);
                    }
                }
            } else {
                UniSdkUtils.w(TAG, name + ": " + item.url + " answered " + code);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, name + ": " + item.url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Read once into a local, so the value checked for null is the same one that is called.
        HTTPCallback cb = callback;
        if (cb != null) {
            cb.processResult(result, item.transParam);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private List<QueueItem> load() {
        List<QueueItem> items = new ArrayList<QueueItem>();
        // With no store or no file there are no kept items; a file that fails to parse yields only
        // the items read before the error.
        if (store == null || !store.exists()) {
            return items;
        }
        try {
            FileInputStream in = new FileInputStream(store);
            JSONArray arr = new JSONArray(read(in));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                QueueItem item = new QueueItem();
                item.id = o.optString("id", item.id);
                item.method = o.optString("method", "GET");
                item.url = o.optString("url");
                item.transParam = o.optString("transParam", null);
                // Every stored entry was kept because of bSync, so it is marked again and send
                // removes it after a success.
                item.bSync = true;
                if (o.has("body")) {
                    item.setBody(o.optString("body"));
                }
                items.add(item);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, name + ": kept items unreadable: " + e);
        }
        return items;
    }

    private void save(List<QueueItem> items) {
        try {
            JSONArray arr = new JSONArray();
            for (QueueItem item : items) {
                JSONObject o = new JSONObject();
                o.put("id", item.id);
                o.put("method", item.method);
                o.put("url", item.url);
                // JSONObject.put with a null value drops the key, and load's optString with a null
                // fallback turns the absent key back into null.
                o.put("transParam", item.transParam);
                if (item.body != null) {
                    o.put("body", new String(item.body, "UTF-8"));
                }
                arr.put(o);
            }
            FileOutputStream out = new FileOutputStream(store);
            out.write(arr.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            UniSdkUtils.w(TAG, name + ": keep items: " + e);
        }
    }
}
