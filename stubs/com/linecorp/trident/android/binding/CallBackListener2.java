// Stands in for LINE Game SDK (Trident)'s CallBackListener2 (not served): the result of an asynchronous call.
package com.linecorp.trident.android.binding;

public interface CallBackListener2<T, E> {
    void onCallback(T result, E error);
}
