/*
 * Mirrors download progress into a notification bar through the notification kit. check()
 * initialises the kit and records Ready or NotReady. The first update() registers a listener keyed
 * by the constructor's id and time, and that listener returns the shared pgObject whenever the kit
 * asks for data. Each update() overwrites bytes and size in that same object, and finish() sets
 * code to 1 before unregistering. Kit failures are caught and only logged, so none of these calls
 * throw to the caller.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.netease.sdk.notificationkit.NotificationConfig;
import com.netease.sdk.notificationkit.NotificationKitManager;
import com.netease.sdk.notificationkit.NotificationListener;

import org.json.JSONObject;

public class NotificationProgress extends Plugin {
    /**
     * Shared payload with code (0 while running, 1 once finished), bytes and size; the listener
     * hands out this same instance, so later updates are seen without registering again.
     */
    private final JSONObject pgObject = new JSONObject();
    private final String id;
    private final long time;
    /**
     * Held as Object and cast to NotificationConfig where used; it stays null until the first
     * update(), and update() and finish() rely on that null check to know whether registration
     * happened.
     */
    private Object config;

    public NotificationProgress(String id, long time) {
        this.id = id;
        this.time = time;
    }

    @Override
    protected void check() {
        try {
            // Any Throwable here, including a missing kit class, leaves the plugin NotReady
            // instead of failing the download.
            NotificationKitManager.getInstance().initNotification(ContextRef.getInstance(null).get());
            state = PluginState.Ready;
        } catch (Throwable t) {
            LogUtil.i("NotificationProgress", "check: " + t);
            state = PluginState.NotReady;
        }
    }

    public void update(long count, long total) {
        try {
            if (config == null) {
                // Lazy registration: only the first call builds the config and listener, and
                // repeated updates reuse them.
                config = new NotificationConfig(1, time, id);
                NotificationKitManager.getInstance().registerNotificationBarListener((NotificationConfig) config, new NotificationListener() {
                    @Override
                    public JSONObject onReceiveData() {
                        LogUtil.i("NotificationProgress", "onReceiveData");
                        return pgObject;
                    }

                    @Override
                    public void onSendData(JSONObject jsonObject) {
                        LogUtil.i("NotificationProgress", "onSendData: " + jsonObject);
                    }
                });
                pgObject.putOpt("code", 0);
            }
            pgObject.putOpt("bytes", count);
            pgObject.putOpt("size", total);
        } catch (Throwable t) {
            LogUtil.i("NotificationProgress", "update: " + t);
        }
    }

    public void finish() {
        try {
            // Calling finish() before any update() does nothing, because nothing was registered
            // and code was never set.
            if (config != null) {
                pgObject.putOpt("code", 1);
                NotificationKitManager.getInstance().unregisterNotificationBarListener((NotificationConfig) config);
            }
        } catch (Throwable t) {
            LogUtil.i("NotificationProgress", "finish: " + t);
        }
    }

}
