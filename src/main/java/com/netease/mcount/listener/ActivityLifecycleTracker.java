/*
 * Hooks the view tree of each resumed activity whose tracker helper matches this tracker's appKey
 * and libTag and is not ignored. On resume it attaches a global-layout listener to the decor view.
 * That listener asks the shared ViewEventHooker to wrap event listeners throughout the tree, and
 * pausing removes it. The constructor registers the interceptor with the hooker under the same
 * pair, because hookView finds its interceptor by that key.
 */
package com.netease.mcount.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.netease.mcount.TrackerManager;
import com.netease.mcount.util.SdkUtils;

import java.util.HashMap;

/**
 * @see Application.ActivityLifecycleCallbacks
 */

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private String appKey;
    private String libTag;
    /**
     * Holds the listener added on resume for each activity, so pause can remove that exact
     * instance from the observer.
     */
    private HashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener> globalLayoutListeners;

    public ActivityLifecycleTracker(String appKey, String libTag, CombinedEventInterceptor interceptor){
        this.appKey = appKey;
        this.libTag = libTag;
        this.globalLayoutListeners = new HashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>();
        // Registration has to happen before any layout callback runs, because hookView looks up
        // the interceptor by the joined key and returns early when it finds none.
        ViewEventHooker.getInstance().registerTracker(appKey, libTag, interceptor);
    }

    private void attachLayoutListener(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass and re-walks the whole decor tree each time; the
                // hooker's instanceof checks keep listeners that are already wrapped from being
                // wrapped again.
                ViewEventHooker.getInstance().hookView(appKey, libTag, decorView);
            }
        };
        globalLayoutListeners.put(activity, listener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void detachLayoutListener(Activity activity) {
        // remove returns null for an activity that never passed the resume filters, so pausing it
        // does nothing.
        ViewTreeObserver.OnGlobalLayoutListener listener = globalLayoutListeners.remove(activity);
        if (listener == null) {
            return;
        }
        try {
            ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            // Below API 16 only the older removeGlobalOnLayoutListener name exists; from API 16
            // on, the renamed method is used.
            if (Build.VERSION.SDK_INT >= 16) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(listener);
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ITrackerHelper helper = TrackerManager.getInstance().getHelper(activity);
        if (helper == null){
            return;
        }
        // Both appKey and libTag must equal the helper's values exactly; if either field of this
        // tracker is null, every activity is rejected.
        if(appKey == null || !appKey.equals(helper.getAppKey())){
            return;
        }
        if(libTag == null || !libTag.equals(helper.getLibTag())){
            return;
        }
        if (helper.isIgnored()){
            return;
        }
        SdkUtils.logWithTag(appKey, libTag, "onResume: pageName = " + helper.getTrackName(activity));
        attachLayoutListener(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Called for every activity, including ones that never had a listener attached;
        // detachLayoutListener handles those.
        detachLayoutListener(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
