/*
 * A one-method callback that delivers a result of type T. The page uses it for the date picker's
 * selection.
 */
package com.netease.mpay.oversea.protection.ui;

public interface ResultCallback<T> {
    void onSuccess(T data);
}
