/*
 * Incremental hash: pass byte ranges to update in order, then read the result string from
 * getResult.
 */
package com.dev.downloader.hash;

public interface XxHashingInterface {

    void update(byte[] data, int offset, int length);

    String getResult();
}
