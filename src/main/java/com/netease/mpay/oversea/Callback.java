/*
 * Generic one-method callback that delivers a result of type T.
 */
package com.netease.mpay.oversea;

public interface Callback<T> {

    void onFinish(T result);
}
