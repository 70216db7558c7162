/*
 * Thin subclass that opens a named encrypted preferences store, passing a fixed true flag to its
 * base.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.cache.EncryptedPrefsBase;

public class EncryptedPrefsStore extends EncryptedPrefsBase {

    public EncryptedPrefsStore(Context context, String prefsName) {
        super(context, prefsName,true);
    }
}
