/*
 * Loads images by URL through one background download queue, saves each as a file named by the hex
 * MD5 of its URL, and keeps small decoded bitmaps in a weak in-memory map. init must run once,
 * before loadAsync is used, to pick the directory and build the queue. loadAsync queues a
 * DownloadTask. Its result passes first through the queue's wrapper and then through this class's
 * wrapper, which records either the bitmap or the failed URL and posts the listener call to the
 * main thread. getBitmap reads synchronously: it checks the memory map first, then decodes the
 * disk file and rotates it by the angle ExifUtil reports.
 */
package com.netease.mpay.oversea.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mpay.oversea.h.system.ExifUtil;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache2 {

    private static BitmapCache2 instance;
    private String cacheDir;
    private boolean initialized;
    /**
     * Stays true unless init finds no usable cache directory; when false, DownloadTask skips
     * writing files.
     */
    private boolean diskCacheEnabled;
    /**
     * Created by init and null before it, so loadAsync needs init to have run.
     */
    private DownloadQueue loader;

    /**
     * Keyed by the hex MD5 of the URL and kept in access order (third constructor argument).
     * Values are weak, so the GC can clear a bitmap while its entry stays, and getBitmap then
     * falls back to disk. The map has no size cap of its own.
     */
    private LinkedHashMap<String, WeakReference<Bitmap>> memoryCache;
    /**
     * URLs whose download failed; loadAsync refuses them, and nothing in this class removes them.
     */
    private ArrayList<String> failedUrls;

    private BitmapCache2() {
        cacheDir = null;
        initialized = false;
        diskCacheEnabled = true;
        memoryCache = new LinkedHashMap<String, WeakReference<Bitmap>>(15, 1.5f, true);
        failedUrls = new ArrayList<String>();
    }

    /**
     * Synchronized and one-shot: later calls are ignored, even when they pass a different
     * cacheName.
     */
    public synchronized void init(Context context, String cacheName) {
        if (initialized) {
            return;
        }
        cacheDir = resolveCacheDir(context, cacheName);
        if (TextUtils.isEmpty(cacheDir)) {
            diskCacheEnabled = false;
        }
        loader = new DownloadQueue(cacheDir, diskCacheEnabled);
        initialized = true;
    }

    /**
     * Lazily creates the single shared instance under the class lock.
     */
    public static BitmapCache2 getInstance() {
        synchronized (BitmapCache2.class) {
            if (instance == null) {
                instance = new BitmapCache2();
            }
        }
        return instance;
    }

    /**
     * Decodes from the disk file only, with no network access; returns null for an empty URL or a
     * missing file.
     */
    private Bitmap loadBitmap(String url, int requestWidth, int requestHeight) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String key = ByteCodec.toHex(ByteCodec.md5(url.getBytes()));

        Bitmap bitmap = null;
        File cacheFile = new File(cacheDir, key);
        // Downsamples only when both sizes are positive; otherwise the full image is decoded.
        if (requestHeight > 0 && requestWidth > 0) {
            bitmap = decodeSampled(cacheFile, requestWidth, requestHeight);
        } else {
            bitmap = decodeFile(cacheFile);
        }
        if (null != bitmap) {
            long size = byteSize(bitmap);
            System.out.println("bitmap size :" + size);
            // Only bitmaps under 20480 bytes go into memory; for example, a 100x100 ARGB_8888
            // image takes 40000 bytes and is not cached.
            if (size < (1024 * 20)) {
                WeakReference<Bitmap> weakRef = new WeakReference<Bitmap>(bitmap);
                synchronized (this) {
                    memoryCache.put(key, weakRef);
                }
            }
        }

        return bitmap;

    }

    /**
     * Returns false for an empty URL, for a URL that failed before, or for one already waiting in
     * the queue, and true once the URL is queued. The wrapper runs on the download thread, so it
     * updates the shared collections under this object's lock and posts the listener call to the
     * main looper.
     */
    public boolean loadAsync(final String url, final LoadListener listener) {
        synchronized (this) {
            if (TextUtils.isEmpty(url) || failedUrls.contains(url)) {
                return false;
            }
        }
        return loader.enqueue(url, new LoadListener() {
            @Override
            public void onLoaded(final boolean succeeded, final String key, final Bitmap bitmap) {
                if (succeeded) {
                    long size = byteSize(bitmap);
                    System.out.println("bitmap size :" + size);
                    if (size < (1024 * 20)) {
                        WeakReference<Bitmap> weakRef = new WeakReference<Bitmap>(bitmap);
                        synchronized (BitmapCache2.this) {
                            memoryCache.put(key, weakRef);
                        }
                    }
                } else {
                    synchronized (BitmapCache2.this) {
                        failedUrls.add(url);
                    }
                }
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(succeeded, key, bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Prefetch without a listener; the result still fills the memory map or the failed list.
     */
    public boolean loadAsync(String url) {
        return loadAsync(url, null);
    }

    /**
     * Checks the weak map first and otherwise decodes from disk synchronously on the caller's
     * thread.
     */
    public Bitmap getBitmap(String url, int reqWidth, int reqHeight) {
        String key = ByteCodec.toHex(ByteCodec.md5(url.getBytes()));
        WeakReference<Bitmap> weakRef;
        synchronized (this) {
            weakRef = memoryCache.get(key);
        }
        if (null != weakRef && null != weakRef.get()) {
            return weakRef.get();
        } else {
            return loadBitmap(url, reqWidth, reqHeight);
        }

    }

    /**
     * Reads the whole file into memory so that the orientation lookup and the decode work from the
     * same bytes; a nonzero angle yields a rotated, filtered copy.
     */
    private Bitmap decodeFile(File file) {

        if (null == file || !file.exists()) {
            return null;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] temData = ByteCodec.readBytes(inputStream);
            if (null == temData) {
                return null;
            }

            int orientation = ExifUtil.getOrientation(temData);
            Bitmap bm = BitmapFactory.decodeByteArray(temData, 0, temData.length);
            if (orientation == 0 || bm == null) {
                return bm;
            }

            Matrix m = new Matrix();
            m.setRotate(orientation);

            Bitmap temp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Makes two passes: the first reads only the image bounds, the second decodes at a
     * power-of-two sample size.
     */
    private Bitmap decodeSampled(File file, int requestWidth, int requestHeight) {
        Bitmap bitmap;
        FileInputStream inputStream = null;
        if (null == file || !file.exists()) {
            return null;
        }

        try {
            int orientation = ExifUtil.getFileOrientation(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;
            // Halves while both halves still exceed the request. For a 1000x800 file with a
            // 200x150 request: 500x400 gives 2, 250x200 gives 4, then 125 is not above 200, so it
            // decodes at 4, about 250x200.
            while ((width / 2) > requestWidth && (height / 2) > requestHeight) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = inSampleSize;
            inputStream = new FileInputStream(file);

            bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            if (bitmap == null) {
                return null;
            }

            Matrix m = new Matrix();
            m.setRotate(orientation);
            // Rotation runs after sampling, so it works on the smaller bitmap.
            if (orientation != 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;

    }

    /**
     * Prefers external cache storage and falls back to the internal cache. It returns null when
     * the mpay/<cacheDirName> folder cannot be made, and init then turns off disk caching.
     */
    private String resolveCacheDir(Context context, String cacheDirName) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File bitmapCacheDir = new File(cacheDir, "mpay" + File.separator + cacheDirName);
        if (!bitmapCacheDir.exists() && !bitmapCacheDir.mkdirs()) {
            return null;
        }
        return bitmapCacheDir.getAbsolutePath();
    }

    // Runs downloads one at a time; each finished task starts the next queued one.
    private static class DownloadQueue {
        /**
         * Tasks not yet started; enqueue checks for duplicates only against this deque, not
         * against the running task.
         */
        final ArrayDeque<DownloadTask> pending;
        final ExecutorService executor;
        private String dir;
        /**
         * The task last handed to the executor, or null when idle; null tells enqueue to start the
         * new task at once.
         */
        private DownloadTask current;
        private boolean cacheToDisk;

        public DownloadQueue(String dir, boolean cacheToDisk) {
            this.executor = Executors.newSingleThreadExecutor();
            pending = new ArrayDeque<BitmapCache2.DownloadTask>();
            this.dir = dir;
            this.cacheToDisk = cacheToDisk;
        }

        public synchronized boolean enqueue(String url, final LoadListener listener) {
            for (DownloadTask task : pending) {
                if (TextUtils.equals(task.url, url)) {
                    return false;
                }
            }
            pending.offer(new DownloadTask(dir, url, cacheToDisk, new LoadListener() {
                @Override
                public void onLoaded(boolean succeeded, String key, Bitmap bitmap) {
                    if (listener != null) {
                        listener.onLoaded(succeeded, key, bitmap);
                    }
                    synchronized (DownloadQueue.this) {
                        current = pending.poll();
                        if (current != null) {
                            executor.submit(current);
                        }
                    }
                }
            }));
            // Starts work only when nothing is running; otherwise the running task's wrapper picks
            // this one up later.
            if (current == null) {
                current = pending.poll();
                if (current != null) {
                    executor.submit(current);
                }
            }
            return true;
        }
    }

    private static class DownloadTask implements Runnable {

        private String url;
        private String dir;
        private boolean cacheToDisk;
        private LoadListener callback;

        public DownloadTask(String dir, String url, boolean cacheToDisk, LoadListener callback) {
            this.dir = dir;
            this.url = url;
            this.cacheToDisk = cacheToDisk;
            this.callback = callback;
        }

        /**
         * Picks the re-encode format from a Content-Type substring; any other type returns null,
         * which download treats as a failure.
         */
        Bitmap.CompressFormat formatFor(String type) {
            if (type.contains("image/jpeg")) {
                return Bitmap.CompressFormat.JPEG;
            }
            if (type.contains("image/png")) {
                return Bitmap.CompressFormat.PNG;
            }
            if (type.contains("image/webp")) {
                return Bitmap.CompressFormat.WEBP;
            }
            return null;
        }

        @Override
        public void run() {
            // Uses the same hex MD5 key as loadBitmap, so getBitmap later finds the saved file.
            String key = ByteCodec.toHex(ByteCodec.md5(url.getBytes()));
            Bitmap bitmap = download(url, key);
            if (bitmap != null) {
                callback.onLoaded(true, key, bitmap);
            } else {
                callback.onLoaded(false, key, null);
            }
        }

        public Bitmap download(String urlString, String key) {
            if (TextUtils.isEmpty(urlString)) {
                return null;
            }
            File file = new File(dir, key);
            // A file already on disk is decoded directly, without network access.
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            Bitmap bitmap = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                inputStream = conn.getInputStream();
                // A null content type makes formatFor throw, and the catch below turns that into a
                // failure.
                Bitmap.CompressFormat format = formatFor(conn.getContentType());
                if (format == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (cacheToDisk) {
                    outputStream = new FileOutputStream(file);
                    // The decoded bitmap is re-encoded at quality 100 in the detected format, so
                    // the disk copy is not the downloaded bytes.
                    bitmap.compress(format, 100, outputStream);
                    outputStream.flush();
                }

            } catch (Exception e) {
                Logger.log(e);
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e2) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e2) {
                    }
                }
            }

            return bitmap;

        }
    }

    /**
     * From API 19 it reports the allocation size, below API 14 row bytes times height, and in
     * between getByteCount.
     */
    private int byteSize(Bitmap bitmap) {
        final int version = Build.VERSION.SDK_INT;
        if (Build.VERSION_CODES.KITKAT <= version) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > version) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        return bitmap.getByteCount();
    }

    /**
     * succeeded false comes with a null bitmap; key is the hex MD5 of the URL.
     */
    public interface LoadListener {
        void onLoaded(boolean succeeded, String key, Bitmap bitmap);
    }
}
