/*
 * Starts DaemonService only while none of the app's activities is visible, and stops it when one
 * comes back. A lifecycle callback registered on the Application counts started and stopped
 * activities. When the count reaches zero and stays there for one second, the service starts; the
 * next activity start stops it. init must run first, with an Activity or Application context held
 * weakly. enable and disable register and unregister the callback, and disable also stops the
 * service. All state is static and shared, and the delayed start runs on the main looper.
 */
package com.netease.ntunisdk.kas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DaemonUtil {
    private static final String TAG = DaemonUtil.class.getSimpleName();
    /**
     * Used by DaemonService for its notification and reused here as the permission request code.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());
    private static final String CHANNEL_ID = "orbit-kas";

    private static NotificationChannel channel;
    private static WeakReference<Context> ctxRef;
    private static KasLifecycleCallbacks lifecycleCallbacks;
    private static Handler mainHandler;

    /**
     * Starts at 1 because init is expected to run from an activity that has already started, so
     * its onActivityStarted was never counted; its first stop then brings the count to 0.
     */
    private static int layerCnt = 1; // 默认按已有一个界面计数
    /**
     * Set when the delayed runnable starts the service, so only the first activity start
     * afterwards calls stop.
     */
    private static boolean didCallService = false;
    /**
     * Set once the init activity is destroyed and never reset, which blocks every later delayed
     * start.
     */
    private static boolean destroyed = false;
    private static boolean enable = false;

    /**
     * 两个条件：
     * （1）由于registerLc的参数要求，这里的ctx必须是activity/application的context，不能是service或者其他
     * （2）这里的ctx还需要能够弹授权框
     */
    public static void init(Context ctx) {
        // Only the first call stores a context; later calls skip setup and only re-enable, so a
        // disable followed by init registers the callback again.
        if (ctxRef == null) {
            Log.i(TAG, "init: " + ctx);
            ctxRef = new WeakReference<>(ctx);
            mainHandler = new Handler(Looper.getMainLooper());
            lifecycleCallbacks = new KasLifecycleCallbacks();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity) ctx).requestPermissions(new String[]{
                                Manifest.permission.POST_NOTIFICATIONS}
                        , NOTICE_ID);
            }
            createNotificationChannel(ctx);
        }

        enable();
    }

    static void enable() {
        // If the weakly held context has been collected, enable silently does nothing.
        if (inited() && !enable && ctxRef.get() != null) {
            Log.i(TAG, "enable");
            registerLc(ctxRef.get());
            enable = true;
        }
    }

    public static void disable() {
        if (inited() && enable && ctxRef.get() != null) {
            Log.i(TAG, "disable");
            unregisterLc(ctxRef.get());
            stop(ctxRef.get());
            enable = false;
        }
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    static String createNotificationChannel(Context ctx) {
        // The channel is cached for the process; below O nothing is created, but the id is still
        // returned.
        if (channel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    // 资源按名称在运行时查找
    static int getResId(Context ctx, String name, String defType) {
        return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    static String getTextWithAppName(Context ctx, String key) {
        String result = "";
        String appname = "";
        // getResId returns 0 when the name is not found, so a missing app_name leaves an empty
        // string.
        int appnameResid = getResId(ctx, "app_name", "string");
        if (appnameResid > 0) {
            appname = ctx.getString(appnameResid);
        }
        int resid = getResId(ctx, key, "string");
        if (resid > 0) {
            // The app name is passed as a format argument, so a placeholder in the string resource
            // is filled with it.
            result = ctx.getString(resid, appname);
        }
        return result;
    }

    static String getText(Context ctx, String key) {
        String result = "";
        int resid = getResId(ctx, key, "string");
        if (resid > 0) {
            result = ctx.getString(resid);
        }
        return result;
    }

    public static void start(Context ctx) {
        Intent it = new Intent(ctx, DaemonService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(it);
        } else {
            ctx.startService(it);
        }
    }

    public static void stop(Context ctx) {
        Intent it = new Intent(ctx, DaemonService.class);
        ctx.stopService(it);
    }

    private static void registerLc(Context ctx) {
        // Contexts that are neither Application nor Activity are not registered.
        if (ctx instanceof Application) {
            Application application = (Application) ctx;
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else if (ctx instanceof Activity) {
            Application application = ((Activity) ctx).getApplication();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private static void unregisterLc(Context ctx) {
        if (ctx instanceof Application) {
            Application application = (Application) ctx;
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        } else if (ctx instanceof Activity) {
            Application application = ((Activity) ctx).getApplication();
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * @apiNote 根据当前Activity计数，0->1停止播放音频 1->0开始播放音频
     */
    private static final class KasLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            layerCnt++;
            Log.i(TAG, "onActivityStarted(" + layerCnt + "), " + activity);
            if (didCallService) {
                Log.i(TAG, "to stop service");
                stop(activity);
                didCallService = false;
                return;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Example: with one visible activity the count goes from 1 to 0 and a start is posted.
            // If an activity starts within one second, the count returns to 1 and the runnable
            // does nothing.
            layerCnt--;
            Log.i(TAG, "onActivityStopped(" + layerCnt + "), " + activity);
            if (layerCnt <= 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The count is checked again after the delay, so a quick return to the app
                        // cancels the start.
                        if (!destroyed && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            start(activity);
                            didCallService = true;
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            // Only the activity passed to init triggers the stop; other activities are ignored
            // here.
            if (ctxRef == null || ctxRef.get() != activity) {
                return;
            }

            stop(activity);
            destroyed = true;
        }

        // ignore others
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }
    }
}
