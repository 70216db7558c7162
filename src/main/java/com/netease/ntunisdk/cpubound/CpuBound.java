package com.netease.ntunisdk.cpubound;

import android.os.Process;

/**
 * Moves the calling thread towards the slower or the faster cores. Without a native affinity call the
 * Java layer does it through the scheduler: a background priority lets the kernel keep the thread on the
 * little cores, a more favourable one makes it eligible for the big ones.
 */
public class CpuBound {

    public static boolean bindToLowerCpu() {
        return setPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static boolean bindToHigherCpu() {
        return setPriority(Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_MORE_FAVORABLE);
    }

    private static boolean setPriority(int priority) {
        try {
            Process.setThreadPriority(priority);
            return Process.getThreadPriority(Process.myTid()) == priority;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
