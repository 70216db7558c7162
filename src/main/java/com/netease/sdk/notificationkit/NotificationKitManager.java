/*
 * Singleton that needs a context from initNotification before any registration. Registering posts
 * a refresher Runnable on the main looper. Each run asks the listener for data through show, posts
 * or updates the notification for that id, and sends the shown state back through onSendData. The
 * refresher then reschedules after config.interval until the data reports done. The refreshers
 * map, guarded by the instance lock, holds the live refresher for each id, and a refresher
 * reschedules only while it is still that entry.
 */
package com.netease.sdk.notificationkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows caller-driven entries in the notification bar. A registered entry is refreshed every
 * {@link NotificationConfig#interval} ms from its listener's data until the data says done or it is unregistered.
 */
public class NotificationKitManager {

    private static final String CHANNEL_ID = "notificationkit";
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private static volatile NotificationKitManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One refresher per id; it is replaced on re-register and removed when done or unregistered.
     */
    private final Map<String, Runnable> refreshers = new HashMap<>();
    private Context context;
    private NotificationManager manager;

    public static NotificationKitManager getInstance() {
        if (instance == null) {
            synchronized (NotificationKitManager.class) {
                if (instance == null) {
                    instance = new NotificationKitManager();
                }
            }
        }
        return instance;
    }

    public synchronized void initNotification(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Later calls return early, so the first context and channel are kept.
        if (manager != null) {
            return;
        }
        // The application context is preferred, so an activity passed here is not held.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            throw new IllegalStateException("no notification service");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps repeated progress updates silent.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Progress", NotificationManager.IMPORTANCE_LOW));
        }
        // Assigned last, so a failed init leaves manager null and can be retried.
        manager = nm;
    }

    public synchronized void registerNotificationBarListener(final NotificationConfig config, final NotificationListener listener) {
        if (manager == null) {
            throw new IllegalStateException("initNotification first");
        }
        Runnable refresher = new Runnable() {
            @Override
            public void run() {
                // show runs outside the lock, so listener callbacks do not block register or
                // unregister.
                boolean done = show(config, listener);
                synchronized (NotificationKitManager.this) {
                    // The identity check stops a replaced or unregistered refresher from
                    // rescheduling; for example, after id A is registered again, the old runnable
                    // finds the new one in the map and stops.
                    if (!done && refreshers.get(config.id) == this) {
                        handler.postDelayed(this, config.interval);
                    } else if (refreshers.get(config.id) == this) {
                        // When done, the entry is removed only if it is still this refresher, so a
                        // newer registration stays in place.
                        refreshers.remove(config.id);
                    }
                }
            }
        };
        // Registering the same id again replaces the previous refresher and cancels its pending
        // run.
        Runnable old = refreshers.put(config.id, refresher);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        // The first refresh runs on the main thread when the queue reaches it.
        handler.post(refresher);
    }

    public synchronized void unregisterNotificationBarListener(NotificationConfig config) {
        // An unknown id does nothing.
        Runnable refresher = refreshers.remove(config.id);
        if (refresher != null) {
            // The final run finds its id gone, so it shows once and does not reschedule.
            handler.removeCallbacks(refresher);
            // one last refresh shows the final state
            handler.post(refresher);
        }
    }

    private boolean show(NotificationConfig config, NotificationListener listener) {
        JSONObject data = listener.onReceiveData();
        if (data == null) {
            // No data skips this round without touching the notification and counts as not done,
            // so polling continues.
            return false;
        }
        long bytes = data.optLong("bytes"), size = data.optLong("size");
        boolean done = 1 == data.optInt("code");
        // The percentage is capped at 100 and is 0 when size is unknown; for example, 300 bytes of
        // 1200 gives 25.
        int progress = size > 0 ? (int) Math.min(100, bytes * 100 / size) : 0;

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(done ? "100%" : progress + "%")
                .setOngoing(!done)
                .setAutoCancel(done)
                .setOnlyAlertOnce(true);
        // A done entry has no progress bar, and an unknown size shows an indeterminate bar.
        if (!done && NotificationConfig.TYPE_PROGRESS == config.type) {
            builder.setProgress(100, progress, size <= 0);
        }
        // Tagged by id and numbered by type, so later runs for the same id update one entry in
        // place.
        manager.notify(config.id, config.type, builder.build());
        // Any exception from building the reply or from the listener is swallowed, so refreshing
        // continues.
        try {
            JSONObject sent = new JSONObject();
            // Done always reports 100, whatever the byte counts are.
            sent.put("id", config.id).put("progress", done ? 100 : progress).put("done", done);
            listener.onSendData(sent);
        } catch (Exception ignored) {
        }
        // The refresher uses this value to decide whether to reschedule.
        return done;
    }
}
