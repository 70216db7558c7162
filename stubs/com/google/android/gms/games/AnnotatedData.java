// Stands in for Play Games Services v1's AnnotatedData (play-services-games, not served): a loaded result.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
