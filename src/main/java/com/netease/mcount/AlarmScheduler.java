/*
 * Runs periodic event uploads for each appKey/appSecret pair on one shared scheduled thread pool.
 * getInstance caches one scheduler per joined key. startAlarmTask fires at once and then repeats
 * at the remote uploadInterval, while setAlarmTask waits one full delay before its first run. Each
 * tick checks the event queue: an empty queue cancels the task, otherwise it uploads and calls
 * setAlarmTask. alarmTask is the only mutable state, and the synchronized methods keep at most one
 * task per instance; cancelling sets it back to null so a later start or set can schedule again.
 */
package com.netease.mcount;

import android.content.Context;

import com.netease.mcount.util.SdkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 定时任务调起类
 */
public class AlarmScheduler {

    /**
     * Pool size 1, so ticks for different keys run one after another on the same thread and never
     * in parallel.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Keyed by SdkUtils.joinKey(appKey, appSecret), so the same pair always maps to the same
     * scheduler.
     */
    private static final Map<String, AlarmScheduler> instances = new ConcurrentHashMap<>();
    private final String appKey;
    private final String appSecret;

    /**
     * Null means nothing is scheduled; both start and set return early while it holds a task,
     * which prevents a second periodic task for this key.
     */
    private volatile Future<?> alarmTask;

    private AlarmScheduler(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static AlarmScheduler getInstance(String appKey, String appSecret) {
        String key = SdkUtils.joinKey(appKey, appSecret);
        // Double-checked creation: the lock makes two threads asking for a new key end up sharing
        // one instance, and the unlocked check skips the lock on later calls.
        if (!instances.containsKey(key)) {
            synchronized (AlarmScheduler.instances) {
                if (!instances.containsKey(key)) {
                    AlarmScheduler instance = new AlarmScheduler(appKey, appSecret);
                    instances.put(key, instance);
                }
            }
        }

        return instances.get(key);
    }

    private void runAlarmTask(final Context context) {
        SdkUtils.logWithTag(appKey, appSecret, "onHandleAlarmerTask is called! ");
        // Both values come from the cached RemoteConfig, so a config saved after startup is used
        // from the next tick on.
        boolean uploadOnlyWifi = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).uploadOnlyWifi;
        long uploadInterval = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).uploadInterval;
        // 当日志为空时，停掉当前任务
        if (EventUploader.isQueueEmpty(context, appKey, appSecret)) {
            // Stops the periodic task from inside its own tick; once the queue is empty, a later
            // scheduleUpload has to start it again.
            getInstance(appKey, appSecret).cancelAlarmTask(context);
        } else {
            EventUploader.uploadEvents(context, appKey, appSecret, uploadOnlyWifi);
            // While the periodic task is alive, alarmTask is non-null, so this call returns at
            // once and the existing fixed-rate schedule keeps running.
            getInstance(appKey, appSecret).setAlarmTask(context, uploadInterval);
        }
    }

    /**
     * 取消定时任务
     *
     * @param context 上下文
     */
    public synchronized void cancelAlarmTask(Context context) {
        SdkUtils.logWithTag(appKey, appSecret, "cancelAlarmTask is called! ");
        try {
            if (alarmTask != null) {
                // cancel(true) also interrupts a tick that is running at that moment.
                alarmTask.cancel(true);
                alarmTask = null;
            }
        } catch (Throwable e) {
            SdkUtils.handleError(e);
        }
    }

    public synchronized void startAlarmTask(final Context context) {
        // Already scheduled, so repeated scheduleUpload calls after each saved event do not stack
        // extra tasks.
        if (alarmTask != null) {
            return;
        }
        SdkUtils.logWithTag(appKey, appSecret, "startAlarmTask is called! ");
        try {
            final long time = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).uploadInterval;
            // Initial delay 0 and period uploadInterval: with the default 600000 ms, the first
            // tick runs now and then every ten minutes. A non-positive interval makes
            // scheduleAtFixedRate throw, which the catch below handles, and alarmTask stays null.
            alarmTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    runAlarmTask(context);
                }
            }, 0, time, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * 设置定时任务
     *
     * @param context 上下文
     * @param delay   延迟时间
     */
    public synchronized void setAlarmTask(final Context context, final long delay) {
        if (alarmTask != null) {
            return;
        }
        SdkUtils.logWithTag(appKey, appSecret, "setAlarmTask is called! ");
        try {
            // The same value is used for the first delay and for the period, so nothing runs until
            // a full delay has passed.
            alarmTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    runAlarmTask(context);
                }
            }, delay, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            SdkUtils.handleError(e);
        }
    }
}
