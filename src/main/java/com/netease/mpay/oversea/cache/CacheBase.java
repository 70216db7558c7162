/*
 * Base class holding the key string each cache subclass passes up.
 */
package com.netease.mpay.oversea.cache;

public abstract class CacheBase {

    public String key;

    protected CacheBase(String key) {
        this.key = key;
    }

}
