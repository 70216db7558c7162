/*
 * A process-wide registry that finds the ITrackerHelper for a screen's Context. An Activity that
 * implements ITrackerHelper serves itself, and other activities are looked up among helpers added
 * with registerHelper. ViewClickProxy asks it for the track name and properties on every
 * intercepted click.
 */
package com.netease.mcount;

import android.app.Activity;
import android.content.Context;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.util.SdkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerManager {
    /**
     * volatile together with the locked second null check in getInstance lets every thread see a
     * fully built instance.
     */
    private static volatile TrackerManager instance;
    /**
     * Keyed by the activity's hashCode. An entry stays until removeHelper is called for the same
     * activity, so callers should remove it when the activity ends.
     */
    private final Map<Integer, ITrackerHelper> helpers = new ConcurrentHashMap<>();

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        if (instance == null) {
            synchronized (TrackerManager.class) {
                if (instance == null) {
                    instance = new TrackerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获使用{@link ITrackerHelper}接口的Activity实例
     */
    public ITrackerHelper getHelper(Context context) {
        // Only a non-finishing Activity can have a helper; a Context that is not an Activity or an
        // activity that is finishing gives null.
        if (!(context instanceof Activity)) {
            return null;
        }

        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return null;
        }

        // An activity that implements the interface is used directly and any registered helper for
        // it is ignored.
        if (activity instanceof ITrackerHelper) {
            return (ITrackerHelper) activity;
        } else {
            int id = activity.hashCode();
            return helpers.get(id);
        }
    }

    void removeHelper(Activity activity) {
        if (activity == null) {
            return;
        }
        Integer key = activity.hashCode();
        if (helpers.remove(key) != null) {
            SdkUtils.logMessage("ITrackerManager: removed: " + activity.getClass().getSimpleName() + " " + key);
        } else {
            SdkUtils.logMessage("ITrackerManager: not existed: " + activity.getClass().getSimpleName() + " " + key);
        }
    }

    /**
     * A finishing activity or a null helper is ignored. A second call for the same activity
     * replaces the earlier helper and logs "updated".
     */
    void registerHelper(Activity activity, ITrackerHelper helper) {
        if (activity == null || activity.isFinishing() || helper == null) {
            return;
        }
        Integer key = activity.hashCode();
        if (helpers.containsKey(key)) {
            SdkUtils.logMessage("ITrackerManager: updated: " + activity.getClass().getSimpleName() + " " + key);
        } else {
            SdkUtils.logMessage("ITrackerManager: new: " + activity.getClass().getSimpleName() + " " + key);
        }
        helpers.put(key, helper);
    }
}
