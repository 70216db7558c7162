/*
 * Tracks retries for one task through three counters: a write-retry budget of one, restored by
 * reset; a retry-state counter that rises with each markRetryState until markRetryFailState pins
 * it at -1; and a resolve-mode counter that only grows.
 */
package com.dev.downloader.model;

public class RetryModel {

    public static final long WRITE_RETRY_DELAY = 2000;// 写失败重试间隔（毫秒）
    private static final short WRITE_RETRY_CNT = 1;// 写失败重试次数

    private short writeRetryLeft;// 写失败剩余重试次数
    private short retryState = RETRY_STATE_NONE;
    private short resolveModeRetry = 0;

    public RetryModel() {
        reset();
    }

    public void reset() {
        writeRetryLeft = WRITE_RETRY_CNT;
    }

    /**
     * The first call after reset returns true and later calls return false; the counter keeps
     * going down below zero.
     */
    public boolean writeRetry() {
        boolean retry = (writeRetryLeft > 0);
        writeRetryLeft--;
        return retry;
    }

    private static final short RETRY_STATE_FAIL = -1;
    private static final short RETRY_STATE_NONE = 0;

    public void markRetryState() {
        // Once the state is -1, no method here changes it again, so inRetryState stays false.
        if (retryState >= 0) ++retryState;
    }

    public void markRetryFailState() {
        retryState = RETRY_STATE_FAIL;
    }

    public boolean inRetryState() {
        return (retryState > 0);
    }

    public short retryState() {
        return retryState;
    }

    public boolean isResolveMode() {
        return (resolveModeRetry > 0);
    }

    public short resolveModeRetry() {
        return resolveModeRetry;
    }

    public void markResolveMode() {
        ++resolveModeRetry;
    }
}
