/*
 * Callback that receives the outcome of a request, wrapped in a ResultWrapper of type T.
 */
package com.netease.mpay.oversea.callback;

import com.netease.mpay.oversea.callback.ResultWrapper;

public interface Callback2<T> {
    void accept(ResultWrapper<T> wrapper);
}
