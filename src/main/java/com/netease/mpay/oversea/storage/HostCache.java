/*
 * Stores a list of host entries, one per key, as a single encoded string under "host" in the
 * preferences of an EncryptedPrefsBase. Each public method loads and decodes the whole list, edits
 * it and re-encodes it, so the stored list is the only shared state. Lookup and removal match
 * entries against the game id from SdkContext settings.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.CacheEntry;
import com.netease.mpay.oversea.login.model.CacheEntryList;
import com.netease.mpay.oversea.cache.EncryptedPrefsBase;

public class HostCache extends EncryptedPrefsBase {

    public HostCache(Context context, String key) {
        super(context, key, false);
    }


    private CacheEntryList parseConfig(String config) {
        // Any decode or parse failure yields an empty list, so this method never returns null.
        byte[] data = ByteCodec.decode(config);
        if (data == null) {
            return new CacheEntryList();
        }
        CacheEntryList entryList = CacheEntryList.fromBytes(data);
        if (entryList == null) {
            return new CacheEntryList();
        }
        return entryList;
    }

    private CacheEntryList loadConfig() {
        String config = prefs.getString("host", "");
        if (TextUtils.isEmpty(config)) {
            return new CacheEntryList();
        }
        return parseConfig(config);
    }

    public void saveHost(CacheEntry entry) {
        if (entry == null) {
            return;
        }

        CacheEntryList entries = loadConfig();
        if (entries == null) {
            entries = new CacheEntryList();
        }
        // replace any entry stored for the same game
        for (CacheEntry e1 : entries.entries) {
            if (e1.key.equals(entry.key)) {
                entries.entries.remove(e1);
                break;
            }
        }
        // Appended last, so an updated host moves to the end of the list.
        entries.entries.add(entry);

        saveConfig(entries);
    }


    public CacheEntry getCurrentHost() {
        CacheEntryList entries = loadConfig();
        if (entries == null) {
            entries = new CacheEntryList();
        }
        if (entries.entries.isEmpty()) {
            return null;
        }
        for (CacheEntry e1 : entries.entries) {
            // Returns the first entry whose key equals the current game id from settings, or null
            // when none matches.
            if (e1.key.equals(SdkContext.getSettings().gameId)) {
                return e1;
            }
        }
        return null;
    }

    public void removeCurrentHost() {
        CacheEntryList entries = loadConfig();
        if (entries == null) {
            entries = new CacheEntryList();
        }
        for (CacheEntry e1 : entries.entries) {
            if (e1.key.equals(SdkContext.getSettings().gameId)) {
                entries.entries.remove(e1);
                break;
            }
        }

        // Rewritten even when no entry matched, which also stamps the version again.
        saveConfig(entries);
    }

    private void saveConfig(CacheEntryList entries) {
        if (entries == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        // Encoded with ByteCodec directly; parseConfig reverses this with ByteCodec.decode and
        // CacheEntryList.fromBytes.
        editor.putString("host", ByteCodec.encode(entries.toBytes()));
        editor.apply();
    }
}
