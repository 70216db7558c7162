/*
 * Package-private Runnable whose run method does nothing.
 */
package com.netease.mpay.oversea.event;

class Task2 implements Runnable {
    @Override
    public void run() {
    }
}
