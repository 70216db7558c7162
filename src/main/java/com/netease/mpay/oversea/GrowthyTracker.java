/*
 * Singleton that drives the GrowthyManager tracking library for the LINE_GAME login type.
 * startLineGameApi initialises and starts the library once, and only when that type is enabled and
 * allowed and a Growthy app id exists. trackLineUser then sets the tracked user id, and
 * disableTrackUser resets it to "0". The started flag gates every library call, so before start
 * these methods change only the local id. bindLifecycle adds activity callbacks that stop the
 * library in the background, restart it in the foreground and recheck LINE auth while a user is
 * tracked.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.GrowthyManager;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.thirdapi.LineGameLoginProvider;
import com.netease.mpay.oversea.widget.LogUtil2;

public class GrowthyTracker {

    /**
     * Null, empty and "0" all mean no tracked user, as isTracking checks.
     */
    private String growthyUserId;
    private static GrowthyTracker instance;
    private boolean started = false;
    private ActivityTracker lifecycleTracker;

    /**
     * The local id becomes "0" even when the library was never started. The catch also sets "0" if
     * the library call throws.
     */
    public synchronized void disableTrackUser() {
        LogUtil2.Logger.log("GrowthyImpl disableTrackUser");
        try {
            growthyUserId = "0";
            if (!started) {
                return;
            }
            GrowthyManager.setUserId("0", GrowthyManager.LoginType.OTHER_LOGIN);
            LogUtil2.Logger.log("GrowthyImpl[success] disableTrackUser");
        } catch (Throwable e) {
            growthyUserId = "0";
        }
    }

    /**
     * Creates the instance lazily while holding the class lock, so concurrent first calls get one
     * instance.
     */
    public static GrowthyTracker getInstance() {
        synchronized (GrowthyTracker.class) {
            if (instance == null) {
                instance = new GrowthyTracker();
            }
            return instance;
        }
    }

    private GrowthyTracker() {
    }

    public String getUserId() {
        return growthyUserId;
    }

    public boolean isTracking() {
        return !TextUtils.isEmpty(growthyUserId) && !growthyUserId.equals("0");
    }

    /**
     * onExit unregisters whatever tracker the lifecycleTracker field holds when the last created
     * activity is destroyed.
     */
    public void bindLifecycle(final Application application) {
        lifecycleTracker = new ActivityTracker() {
            @Override
            synchronized void onEnterFront(final Activity activity) {
                LogUtil2.Logger.log("LINEGAME GrowthyImpl onEnterFront :" + growthyUserId);
                // Passing false makes setGrowthyRunning call GrowthyManager.start, so the library
                // resumes on return to the foreground.
                setGrowthyRunning(false);
                if (!isTracking() || !started) {
                    return;
                }
                // The auth check result is only logged; tracking state is not changed here.
                new LineGameLoginProvider().checkAuth(activity, null, new CheckApiAuthCallback() {
                    @Override
                    public void isAuthValid(int errorCode, boolean isValid) {
                        LogUtil2.Logger.log("GrowthyImpl onEnterFront #isAuthValid:" + isValid);
                    }
                });
            }

            @Override
            synchronized void onExit() {
                LogUtil2.Logger.log("GrowthyImpl onExit");
                lifecycleTracker.unregister(application);
            }

            @Override
            synchronized void onEnterBackground() {
                LogUtil2.Logger.log("GrowthyImpl onEnterBackground");
                setGrowthyRunning(true);
            }
        };
        lifecycleTracker.register(application);
    }


    /**
     * The started check sits inside the eligibility test, so a repeat call after success returns
     * early. A missing app id leaves started false, so a later call can try again.
     */
    public synchronized void startLineGameApi(Context context) {
        try {
            LogUtil2.Logger.log("GrowthyImpl startLineGameGrowthyApi ");
            if (SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE_GAME) && SdkContext.getInstance().isChannelAllowed(LoginType.LINE_GAME.getCode())) {
                if (started) {
                    return;
                }
                String appId = PlatformSupport.getGrowthyAppId(context);
                if (TextUtils.isEmpty(appId)) {
                    return;
                }
                GrowthyManager.enableDebuggingLog(SdkContext.getInstance().isDebug());
                GrowthyManager.init(context, appId, false, GrowthyManager.GrowthyLoggingOption.DEFAULT);
                GrowthyManager.start();
                started = true;
                LogUtil2.Logger.log("GrowthyImpl[success] startLineGameGrowthyApi : true");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * An uid equal to the current one returns without calling the library. Any exception resets
     * the id to "0" and calls disableTrackUser, which also tries setUserId("0").
     */
    public synchronized void trackLineUser(String uid) {
        LogUtil2.Logger.log("GrowthyImpl[start] trackLineUser");
        try {
            if (!started) {
                return;
            }
            if (SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE_GAME) && SdkContext.getInstance().isChannelAllowed(LoginType.LINE_GAME.getCode())) {
                if (!TextUtils.isEmpty(uid) && uid.equals(this.growthyUserId)) {
                    LogUtil2.Logger.log("GrowthyImpl[success] tracking :" + uid);
                    return;
                }
                LogUtil2.Logger.log("GrowthyImpl trackLineUser :" + uid);
                GrowthyManager.setUserId(uid, GrowthyManager.LoginType.LINE_LOGIN);
                this.growthyUserId = uid;
                LogUtil2.Logger.log("GrowthyImpl[success] trackLineUser :" + uid);
            }
        } catch (Throwable throwable) {
            this.growthyUserId = "0";
            disableTrackUser();
        }
    }

    /**
     * The flag is inverted relative to the library call: true stops the library and false starts
     * it. Throwables are swallowed.
     */
    public void setGrowthyRunning(boolean active) {
        try {
            if (!started) {
                return;
            }
            if (active) {
                GrowthyManager.stop();
            } else {
                GrowthyManager.start();
            }
        } catch (Throwable th) {

        }
    }

    /**
     * Tracks app visibility by counting activities after register. The first start (0 to 1) fires
     * onEnterFront, and the last stop (1 to 0) fires onEnterBackground. When the created count
     * falls to 0 it fires onExit. Counts begin at registration, so activities created or started
     * earlier are not counted.
     */
    public abstract class ActivityTracker {
        private int startedCount = 0;
        private int createdCount = 0;

        private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                createdCount++;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                --createdCount;
                if (createdCount == 0) {
                    onExit();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1) {
                    onEnterFront(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0) {
                    onEnterBackground();
                }
            }
        };

        abstract void onEnterFront(Activity activity);

        abstract void onEnterBackground();

        abstract void onExit();

        void register(Application application) {
            if (application == null) return;
            application.registerActivityLifecycleCallbacks(callbacks);
        }

        void unregister(Application application) {
            if (application == null) return;
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
