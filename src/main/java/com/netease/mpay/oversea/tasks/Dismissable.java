package com.netease.mpay.oversea.tasks;

// a loading view a task shows while it runs
public interface Dismissable {
    /**
     * A task calls show when it starts and dismiss when it ends.
     */
    void showSafely();

    void dismissSafely();
}
