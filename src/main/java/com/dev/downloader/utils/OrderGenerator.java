/*
 * The first call returns 1 and each later call returns one more, across all threads.
 */
package com.dev.downloader.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 先后顺序号，同优先级的任务按此先进先出
 */
public class OrderGenerator {

    private static final AtomicInteger order = new AtomicInteger(0);

    public static int incrementAndGet() {
        return order.incrementAndGet();
    }
}
