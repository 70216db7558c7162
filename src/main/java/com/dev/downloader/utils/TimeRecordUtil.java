/*
 * Measures elapsed time per key: mark stores the current time under any object, and the read
 * methods subtract it from the current time. The concurrent map lets marks and reads come from
 * different threads.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class TimeRecordUtil {

    private final static String TAG = "TimeRecord";

    private static final ConcurrentHashMap<Object, Long> timeMap = new ConcurrentHashMap();

    public static void mark(Object index) {
        timeMap.put(index, System.currentTimeMillis());
    }

    public static void markIfNotExist(Object index) {
        if (!timeMap.containsKey(index)) {
            mark(index);
        }
    }

    /**
     * Reading through get removes the mark, so a second print of the same key shows None until the
     * key is marked again.
     */
    public static String get(Object index) {
        long start = getConsumedMilSec(index);
        if (start < 0) {
            return "None";
        } else if (start > 10 * 1000) {
            return start / 1000 + "s";
        } else {
            return start + "ms";
        }
    }

    public static long getConsumedMilSec(Object index, boolean rm) {
        // Returns -1 when the key has no mark.
        Long start = (rm ? timeMap.remove(index) : timeMap.get(index));
        if (start == null) {
            return -1;
        }
        return System.currentTimeMillis() - start;
    }

    public static long getConsumedMilSec(Object index) {
        return getConsumedMilSec(index, true);
    }

    public static void print(Object index) {
        print(index, null);
    }

    public static void print(Object index, String mark) {
        if (TextUtils.isEmpty(mark)) {
            LogUtil.i(TAG, index + " consume: " + get(index));
        } else {
            LogUtil.i(TAG, index + " " + mark + ": " + get(index));
        }
    }
}
