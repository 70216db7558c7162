package com.netease.sdk.notificationkit;

/**
 * One notification bar entry: its style (1 = progress), the refresh interval in ms and the caller's id.
 */
public class NotificationConfig {

    public static final int TYPE_PROGRESS = 1;

    final int type;
    final long interval;
    final String id;

    public NotificationConfig(int type, long interval, String id) {
        this.type = type;
        this.interval = Math.max(500, interval);
        this.id = id;
    }
}
