/*
 * Hands out one shared OkHttp client, created lazily with double-checked locking, and up to three
 * lazily built backup clients. The backups share its dispatcher but use the backup DNS instance,
 * HTTP/1.1 only, an extra network interceptor and no cache. Each getClient call with a model first
 * adjusts the dispatcher's concurrency limits. It then rebuilds the primary client when the
 * model's timeouts or the global cache setting differ. destroy drops the singleton so the next
 * call builds a fresh one. clearQueue empties pending async calls through reflection.
 */
package com.dev.downloader;

import com.dev.downloader.interceptor.ExtraHttpDnsInterceptor;
import com.dev.downloader.interceptor.HeaderInterceptor;
import com.dev.downloader.interceptor.HostTakePlaceInterceptor;
import com.dev.downloader.interceptor.LoggingInterceptor;
import com.dev.downloader.interceptor.NetworkCheckInterceptor;
import com.dev.downloader.interceptor.OrbitClientBackupDns;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.DlThreadPoolExecutor;
import com.dev.downloader.utils.OkClientSslSettings;
import com.dev.downloader.utils.Untitles;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DownloadClient {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed object.
     */
    private static volatile DownloadClient instance;
    private OkHttpClient okHttpClient;

    /**
     * Static, so it outlives destroy: a rebuilt client's dispatcher starts at OkHttp's default of
     * 64 and, since this stays true, a later threadnum of 4 leaves it at 64.
     */
    private static boolean didSetCnt;

    /**
     * The model only matters on the call that creates the instance; later calls ignore it here.
     */
    private static DownloadClient getInstance(BaseModel model) {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient(model);
                }
            }
        }

        return instance;
    }

    public static OkHttpClient getClient(BaseModel model) {
        return getInstance(model).checkClient(model);
    }

    private OkHttpClient[] backupOkHttpClients = null;
    private static final short MAX_BACKUP = 3;

    public static OkHttpClient getBackupClient(BaseModel model, short whichBackup) {
        return getInstance(model).checkBackup(model, whichBackup);
    }

    private DownloadClient(BaseModel model) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new NetworkCheckInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new HostTakePlaceInterceptor())
                .dispatcher(new Dispatcher(new DlThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), Untitles.threadFactory("OkHttp Dispatcher"))))
                .dns(OrbitClientDns.instance)
                .protocols(GlobalOptions.getProtocols())
                .cache(GlobalOptions.getCache());
        OkClientSslSettings.process(builder);
        // With a null model, OkHttp's default timeouts stay in place.
        if (model != null) {
            builder
                    .connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
        }

        okHttpClient = builder.build();
    }



    private void setCnt(int cnt) {
        Dispatcher dispatcher = okHttpClient.dispatcher();
        if (didSetCnt) {
            // Limits only grow once set: if the current maximum is 8 and threadnum is 4, it stays
            // 8.
            cnt = Math.max(dispatcher.getMaxRequests(), cnt);
        }
        // For example, threadnum 0 gives 1 request and 10 per host, and threadnum 16 gives 16 and
        // 16.
        dispatcher.setMaxRequests(Math.max(1, cnt));
        dispatcher.setMaxRequestsPerHost(Math.max(10, cnt));
        didSetCnt = true;
    }

    private OkHttpClient checkClient(BaseModel model) {
        if (model != null) {
            setCnt(model.threadnum);
            if (shouldChange(model)) {
                // newBuilder keeps the interceptors, DNS and this same dispatcher, so the limits
                // set just above carry over to the rebuilt client.
                OkHttpClient.Builder builder = okHttpClient.newBuilder();
                builder
                        .connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
                builder.cache(GlobalOptions.getCache());
                okHttpClient = builder.build();
            }
        }
        return okHttpClient;
    }

    private boolean shouldChange(BaseModel model) {
        // Both sides are in milliseconds because the timeouts were set with TimeUnit.MILLISECONDS.
        return okHttpClient.connectTimeoutMillis() != model.connectTimeout ||
                okHttpClient.readTimeoutMillis() != model.readTimeout ||
                GlobalOptions.isCacheChanged();
    }

    private OkHttpClient checkBackup(BaseModel model, short whichBackup) {
        if (backupOkHttpClients == null) backupOkHttpClients = new OkHttpClient[MAX_BACKUP];
        // Maps the requested slot onto the array, so whichBackup 4 uses slot 1.
        whichBackup %= backupOkHttpClients.length;
        // Once built, a slot is reused as is, and timeouts from later models do not change it.
        if (backupOkHttpClients[whichBackup] == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new NetworkCheckInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addNetworkInterceptor(new ExtraHttpDnsInterceptor())
                    .dispatcher(okHttpClient.dispatcher())
                    .dns(OrbitClientBackupDns.getInstance())
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .cache(null);
            if (model != null) {
                builder
                        .connectTimeout(model.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(model.readTimeout, TimeUnit.MILLISECONDS);
            }

            OkClientSslSettings.process(builder);

            backupOkHttpClients[whichBackup] = builder.build();
        }
        return backupOkHttpClients[whichBackup];
    }

    public static void destroy() {
        if (instance != null) {
            // The instance is non-null here, so getInstance(null) returns it without building a
            // new one.
            getInstance(null).okHttpClient = null;
            getInstance(null).backupOkHttpClients = null;
            instance = null;
        }
    }

    public static void clearQueue() {
        try {
            // getClient(null) creates the singleton if it is absent, leaving its limits unchanged.
            Dispatcher dispatcher = getClient(null).dispatcher();
            // Reads OkHttp's private deque of enqueued async calls that have not started; calls
            // already running are left alone.
            Field field = Dispatcher.class.getDeclaredField("readyAsyncCalls");
            field.setAccessible(true);
            Deque deque = (Deque) field.get(dispatcher);
            if (deque != null) {
                // Locks on the dispatcher, the same monitor OkHttp uses when it moves calls out of
                // this deque.
                synchronized (dispatcher) {
                    deque.clear();
                }
            }
        } catch (Throwable t) {
            // Any reflection failure, for example a missing field, is printed and otherwise
            // ignored.
            t.printStackTrace();
        }
    }
}
