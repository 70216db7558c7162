/*
 * Reports a link attempt as succeeded, failed with code and message, or skipped.
 */
package com.netease.mpay.oversea.link;

public interface LinkCallback<T> {
    void onSuccess(T response);

    void onFailed(int errorCode, String errorMSG);

    void onSkipped();
}
