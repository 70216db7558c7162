package com.netease.mpay.oversea.net;

public interface ApiCallback<T> {
    void onSuccess(T data);

    // code: the server's (or ApiClient's) code; error.code: the SDK's code
    void onError(int code, ErrorInfo error);
}
