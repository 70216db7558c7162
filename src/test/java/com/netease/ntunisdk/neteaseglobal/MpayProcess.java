package com.netease.ntunisdk.neteaseglobal;

import com.netease.mpay.oversea.config2.ClickGuard;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.storage.LoginInfoStore;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.lang.reflect.Field;

/** What a new app process starts without, for tests that start the app again in the same JVM. */
final class MpayProcess {
    private MpayProcess() {
    }

    /**
     * The tests share one JVM, where mpay's statics outlive each test's app: a new app process starts without its
     * guard against repeated calls, its last tap's time and the stores it kept open on the last app's files.
     */
    static void start() throws Exception {
        ClickGuard.resetCache();
        setStatic(SafeClickListener.class, "lastClickTime", 0L);
        for (Class<?> store : new Class<?>[]{DeviceStore.class, LoginInfoStore.class, SdkConfigStore.class, AccountHistory.class}) {
            setStatic(store, "instance", null);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
