/*
 * Measures how long the app takes to come to the foreground and publishes the durations as integer
 * SDK properties. onAttachBaseContext must run first: it stamps the start time, sets up the
 * preferences and the pending-value map, and registers a process-wide lifecycle observer. The
 * observer feeds ON_START and ON_RESUME into onLifecycleStart and onLifecycleResume, while
 * onRestart is called from outside. The first resume reports the cold-launch time once, and later
 * resumes report background-to-foreground time. Values that arrive while SdkMgr has no instance
 * are queued and replayed on the next successful write.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashMap;
import java.util.Map;

public class ExtendStartupRecord {
    /**
     * Property values that could not be written yet, keyed by property name; a repeated key keeps
     * only its latest value until the map is flushed.
     */
    private static HashMap<String, Integer> unsetMap;
    /**
     * True only when the IS_FIRST preference had never been written, i.e. on the first launch with
     * fresh app data.
     */
    private static boolean isFirst;
    private static final String TAG = "ExtendStartupRecord";

    private static final String KEY_IS_FIRST = "IS_FIRST";
    private static final String KEY_FIRST_MS = "FIRST_MS";
    private static final String APP_TIME_INTERVAL_FIRST_LAUNCH_MS = "APP_TIME_INTERVAL_FIRST_LAUNCH_MS";
    private static final String APP_TIME_INTERVAL_CURRENT_LAUNCH_MS = "APP_TIME_INTERVAL_CURRENT_LAUNCH_MS";
    private static final String APP_TIME_INTERVAL_BG_TO_FG_MS = "APP_TIME_INTERVAL_BG_TO_FG_MS";
    private static SharedPreferences sharedPreferences;

    /**
     * Timestamp from onAttachBaseContext; it is reset to 0 after the first resume so that the cold
     * launch is measured only once.
     */
    private static long time1;
    /**
     * time2_1 is stamped by onRestart and time2_2 by onLifecycleStart; onLifecycleResume clears
     * both after using them.
     */
    private static long time2_1;
    private static long time2_2;

    /**
     * Registered with ProcessLifecycleOwner, so its events describe the whole app process going to
     * the foreground, not a single activity; only ON_START and ON_RESUME do work.
     */
    private static class ExtAppObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        private void onAny() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        private void onCreate() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            Log.i(TAG, "ON_START, "+ System.currentTimeMillis());
            onLifecycleStart();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            Log.i(TAG, "ON_RESUME, "+ System.currentTimeMillis());
            onLifecycleResume();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() {
        }
    }

    static void onAttachBaseContext(Context context) {
        time1 = System.currentTimeMillis();
        Log.i(TAG, "onAttachBaseContext, "+ time1);
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.addObserver(new ExtAppObserver());
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        isFirst = sharedPreferences.getBoolean(KEY_IS_FIRST, true);
        // Writes false at once, so every later launch reads false even if this launch never
        // reaches a resume.
        sharedPreferences.edit().putBoolean(KEY_IS_FIRST, false).apply();
        unsetMap = new HashMap<String, Integer>();
        Log.i(TAG, "onAttachBaseContext-end, "+ (System.currentTimeMillis() - time1));
    }

    /**
     * On success, also replays every queued value. For example, if two keys were queued while the
     * instance was missing, one call after it appears writes its own key and then both queued
     * keys.
     */
    static void setPropInt(String key, int val) {
        if (null != SdkMgr.getInst()) {
            SdkMgr.getInst().setPropInt(key, val);
            if (null != unsetMap && !unsetMap.isEmpty()) {
                for (Map.Entry<String, Integer> e : unsetMap.entrySet()) {
                    SdkMgr.getInst().setPropInt(e.getKey(), e.getValue());
                }
                unsetMap.clear();
            }
        } else {
            Log.e(TAG, "null == SdkMgr.getInst()");
            unsetMap.put(key, val);
        }
    }

    static void rewrite() {
        if (null != unsetMap && !unsetMap.isEmpty()) {
            for (Map.Entry<String, Integer> e : unsetMap.entrySet()) {
                SdkMgr.getInst().setPropInt(e.getKey(), e.getValue());
            }
            unsetMap.clear();
        }
    }

    static void onLifecycleResume() {
        long time_here = System.currentTimeMillis();
        Log.i(TAG, "onLifecycleResume, "+ time_here);
        long dur;
        // The cold-launch branch is checked first, so the onLifecycleStart stamp taken during the
        // first launch is ignored here and cleared below.
        if (0 < time1) {
            // Clamped to at least 1 ms, so a zero or negative gap (for example after a clock
            // change) is still reported as a positive value.
            dur = Math.max(1, time_here - time1);
            time1 = 0;
            // The first launch stores its duration; later launches report that stored value again
            // as the first-launch figure, or 0 if it was never stored.
            if (isFirst) {
                Log.i(TAG, dur +" | 0");
                sharedPreferences.edit().putLong(KEY_FIRST_MS, dur).apply();
                setPropInt(APP_TIME_INTERVAL_FIRST_LAUNCH_MS, (int) dur);
            } else {
                Log.i(TAG, dur +" | 1");
                long first = sharedPreferences.getLong(KEY_FIRST_MS, 0);
                setPropInt(APP_TIME_INTERVAL_FIRST_LAUNCH_MS, (int) (first));
            }
            setPropInt(APP_TIME_INTERVAL_CURRENT_LAUNCH_MS, (int) dur);
        } else if (0 < time2_1 || 0 < time2_2) {
            long t = time2_2;
            // When both stamps are set, the earlier one is used. For example, restart at 1000 and
            // start at 1050 with resume at 1300 give 300 ms; with only start at 1050, the result
            // is 250 ms.
            if (0 < time2_1 && time2_1 <= time2_2) {
                t = time2_1;
            }
            dur = Math.max(1, time_here - t);
            time2_1 = 0;
            time2_2 = 0;
            Log.i(TAG, dur +" | 2");
            setPropInt(APP_TIME_INTERVAL_BG_TO_FG_MS, (int) dur);
        }
    }
    static void onLifecycleStart() {
        time2_2 = System.currentTimeMillis();
        Log.i(TAG, "onLifecycleStart, "+ time2_2);
    }
    static void onRestart() {
        time2_1 = System.currentTimeMillis();
        Log.i(TAG, "onRestart, "+ time2_1);
    }
}
