package com.netease.mpay.oversea.callback;

import com.netease.mpay.oversea.common.ResultWrapper;

public interface Callback2<T> {
    void accept(ResultWrapper<T> wrapper);
}
