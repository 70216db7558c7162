/*
 * Wraps one value of any type and hands it back through getValue.
 */
package com.netease.mpay.oversea.history;

public class Snapshot<T> {

    private T value;

    public Snapshot(String pageClass, String physicalPageTile, T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
