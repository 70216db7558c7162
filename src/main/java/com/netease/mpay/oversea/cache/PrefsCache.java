/*
 * Base for caches backed by a private SharedPreferences file, named by a prefix plus the hex MD5
 * of the key. encrypt and decrypt pass straight through to CipherUtil with a caller-given key.
 */
package com.netease.mpay.oversea.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.storage.CipherUtil;

public abstract class PrefsCache extends CacheBase {

    protected SharedPreferences prefs;

    protected PrefsCache(Context appContext, String key, String prefsPrefix) {
        super(key);

        prefs = appContext.getSharedPreferences(prefsName(key, prefsPrefix), Context.MODE_PRIVATE);
    }

    /**
     * Hashing maps the same key to the same file name every time, whatever characters the key
     * contains.
     */
    protected static String prefsName(String key, String prefsPrefix) {
        return prefsPrefix + ByteCodec.toHex(ByteCodec.md5(key.getBytes()));
    }

    protected byte[] decrypt(String key, byte[] encrypted) {
        return CipherUtil.decrypt(encrypted, key);
    }

    protected byte[] encrypt(String key, byte[] value) {
        return CipherUtil.encrypt(value, key);
    }

}
