/*
 * Throttles repeated actions by caller. isRepeatedCall takes the calling method's name from a
 * fresh stack trace and asks a lazily created, synchronized singleton whether that name was
 * accepted less than 2000 ms ago. Timestamps live in one shared map keyed only by method name, and
 * resetCache empties it.
 */
package com.netease.mpay.oversea.config2;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;

public class ClickGuard {
    private static ClickGuard instance;
    private HashMap<String, Long> lastCallTimes = new HashMap<>();
    private static final int MIN_REPEAT_INTERVAL = 2000;

    private ClickGuard(){

    }

    public static void resetCache(){
        getInstance().clearCache();
    }

    private static synchronized ClickGuard getInstance() {
        if (instance == null) {
            instance = new ClickGuard();
        }
        return instance;
    }

    public static boolean isRepeatedCall () {
        String methodName = null;
        try {
            // Frame 1 is the method that called isRepeatedCall; if this throws, the name stays
            // null and the call is never treated as repeated.
            methodName = new Exception().getStackTrace()[1].getMethodName();
        } catch (Throwable e) {}
        return getInstance().isRecentlyCalled(methodName);
    }

    public synchronized void clearCache () {
        if (lastCallTimes != null) {
            lastCallTimes.clear();
        } else {
            lastCallTimes = new HashMap<String, Long>();
        }
    }

    public synchronized boolean isRecentlyCalled(String methodName) {
        if (TextUtils.isEmpty(methodName)) return false;
        final Long lastCallTime = lastCallTimes.get(methodName);
        // A blocked call does not refresh the timestamp, so calls at 0, 1500 and 2100 ms return
        // false, true, false.
        if (lastCallTime != null && SystemClock.elapsedRealtime() - lastCallTime < MIN_REPEAT_INTERVAL) {
            return true;
        }
        lastCallTimes.put(methodName, SystemClock.elapsedRealtime());
        return false;
    }
}
