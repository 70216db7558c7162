/*
 * Preferences cache using the "com.netease.mpay." file prefix that also keeps the path
 * PrefsUtil.getPath derives from the key.
 */
package com.netease.mpay.oversea.cache;

import android.content.Context;

import com.netease.mpay.oversea.storage.PrefsUtil;

public class KeyedStore extends PrefsCache {

    protected final String cachePath;

    protected KeyedStore(Context appContext, String key) {
        super(appContext, key, "com.netease.mpay.");
        cachePath = PrefsUtil.getPath(appContext, key);
    }

}
