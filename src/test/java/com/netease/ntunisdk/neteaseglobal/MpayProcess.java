package com.netease.ntunisdk.neteaseglobal;

import android.content.Context;
import android.os.Environment;

import com.netease.mcount.AlarmScheduler;
import com.netease.mcount.ConfigManager;
import com.netease.mcount.MCountAgent;
import com.netease.mcount.storage.EventDatabase;
import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.config2.ClickGuard;
import com.netease.mpay.oversea.guest.GuestManager;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.storage.LoginInfoStore;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** What a new app process starts without, for tests that start the app again in the same JVM. */
final class MpayProcess {
    private MpayProcess() {
    }

    /**
     * The tests share one JVM, where mpay's statics outlive each test's app: a new app process starts without its
     * context, its guards against repeated calls and taps, and the stores it kept open on the last app's files.
     * What the app stored stays on the device.
     */
    static void start() throws Exception {
        for (Class<?> single : new Class<?>[]{SdkContext.class, LinkAccount.class, ClickGuard.class, GuestManager.class,
                DeviceStore.class, LoginInfoStore.class, SdkConfigStore.class, AccountHistory.class}) {
            // Each listed class must keep its singleton in a static field named instance; a
            // renamed field throws NoSuchFieldException and fails the test's setup.
            setStatic(single, "instance", null);
        }
        // With 0 as the last click time, the first tap in the new app is never taken for a repeat.
        setStatic(SafeClickListener.class, "lastClickTime", 0L);
        setStatic(ViewUtil.DebouncedClickListener.class, "lastClickTime", 0L);
        // its analytics: mpay's mcount tracker and the mcount library's agents, settings, event stores and upload timers
        setStatic(MCountTracker.class, "instance", null);
        // Cancels the upload alarms before the maps are cleared; once cleared, those schedulers
        // can no longer be reached to stop them.
        for (Object alarm : instances(AlarmScheduler.class).values()) {
            ((AlarmScheduler) alarm).cancelAlarmTask(null);
        }
        for (Class<?> keyed : new Class<?>[]{MCountAgent.class, ConfigManager.class, EventDatabase.class, AlarmScheduler.class}) {
            instances(keyed).clear();
        }
        // LINE Growthy's tracker: the app's start bound its lifecycle to the one instance, which starts with no user
        set(GrowthyTracker.getInstance(), "started", false);
        set(GrowthyTracker.getInstance(), "growthyUserId", null);
    }

    /** another phone: a new app process with none of the first device's stored data */
    static void newDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // listFiles is null when the directory does not exist, which means nothing is stored yet.
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File pref : prefs == null ? new File[0] : prefs) {
            // Clears through SharedPreferences with a synchronous commit instead of deleting the
            // file, since a deleted file would leave its values in any SharedPreferences object
            // already loaded.
            app.getSharedPreferences(pref.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // getExternalCacheDir and getExternalFilesDir can be null; delete accepts null.
        for (File dir : new File[]{app.getFilesDir(), app.getCacheDir(), app.getExternalCacheDir(), app.getExternalFilesDir(null),
                new File(Environment.getExternalStorageDirectory(), "netease")}) {
            delete(dir);
        }
        start();
    }

    /**
     * Deletes children before the parent, since File.delete fails on a non-empty directory;
     * failures are ignored.
     */
    private static void delete(File file) {
        File[] children = file == null ? null : file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        if (file != null) {
            file.delete();
        }
    }

    /**
     * The owner must declare a static Map named instances; get(null) reads the static field.
     */
    private static Map<?, ?> instances(Class<?> owner) throws Exception {
        Field field = owner.getDeclaredField("instances");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField only looks at the owner's own class, so an inherited field is not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
