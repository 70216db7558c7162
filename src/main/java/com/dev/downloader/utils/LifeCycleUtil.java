/*
 * Detects when the app moves between foreground and background by counting started activities, and
 * sends message -205 to the client worker on each change. registerLifeCycle installs the callbacks
 * once, on the Application reached through the given context; only onActivityStarted and
 * onActivityStopped do any work.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

/**
 * 应用前后台切换时通知下载任务（-205，记入汇报的 app_switch）
 */
public class LifeCycleUtil {

    private static final String TAG = LifeCycleUtil.class.getSimpleName();
    private static boolean registered = false;
    /**
     * Number of activities currently between start and stop; 0 means the app is in the background.
     */
    private static int started = 0;

    public static void registerLifeCycle(Context context) {
        Context app = context.getApplicationContext();
        // Registration happens at most once, and is skipped when the application context is not an
        // Application.
        if (registered || !(app instanceof Application)) {
            return;
        }
        registered = true;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 fires, so moving between activities sends nothing,
                // because the next one starts before the previous one stops.
                if (started++ == 0) {
                    LogUtil.i(TAG, "foreground");
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going negative when a stop arrives for an
                // activity started before registration; only the step from 1 to 0 fires.
                if (started > 0 && --started == 0) {
                    LogUtil.i(TAG, "background");
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
