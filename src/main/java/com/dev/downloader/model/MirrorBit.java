/*
 * Synchronized set of mirror indices already used; set ignores negative indices and get reports
 * false for them.
 */
package com.dev.downloader.model;

import java.util.BitSet;

/**
 * 记录已经用过的镜像下标
 */
public class MirrorBit {

    private final BitSet bits = new BitSet();

    public MirrorBit() {
    }

    public synchronized void set(int index) {
        if (index >= 0) {
            bits.set(index);
        }
    }

    public synchronized boolean get(int index) {
        return index >= 0 && bits.get(index);
    }
}
