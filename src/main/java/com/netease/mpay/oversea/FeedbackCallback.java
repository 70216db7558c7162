/*
 * Two no-argument outcomes, success or failure, with no detail carried.
 */
package com.netease.mpay.oversea;

public interface FeedbackCallback {

    void onSuccess();

    void onFailure();
}
