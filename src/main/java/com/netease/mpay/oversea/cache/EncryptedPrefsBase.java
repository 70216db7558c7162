/*
 * Preferences cache using the "com.netease.mpay.extra." file prefix; global instances also call
 * PrefsUtil.getPath with the key.
 */
package com.netease.mpay.oversea.cache;

import android.content.Context;

import com.netease.mpay.oversea.storage.PrefsUtil;

public class EncryptedPrefsBase extends PrefsCache {

    protected EncryptedPrefsBase(Context appContext, String key, boolean isGlobal) {
        super(appContext, key, "com.netease.mpay.extra.");
        if (isGlobal) {
            PrefsUtil.getPath(appContext, key);
        }
    }
}
