/*
 * Counter whose methods both lock the instance, so increments from several callback threads are
 * not lost.
 */
package com.netease.ntunisdk.util;

/**
 * 回调次数计数（一次查询的回调被调用了几次）
 */
public class Count {
    private int times = 0;

    public synchronized void plusTimes() {
        times++;
    }

    public synchronized int getTimes() {
        return times;
    }
}
