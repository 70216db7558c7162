/*
 * Serializes a cache entry by putting its fields under the string keys "0" to "4" of a map and
 * encoding that map with ByteCipher. fromBytes reads the same keys back into a new entry, so the
 * two methods must agree on the key numbering.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;

import java.util.HashMap;

public class CacheEntry {
    public String key;
    public String value;
    public String extra;
    public long time = 0;
    public String version = "";

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", key);
        // time is stored as decimal text, and fromBytes parses it back with Long.valueOf.
        map.put("1", time + "");
        map.put("2", value);
        map.put("3", extra);
        map.put("4", version);

        return ByteCipher.encode(map);
    }

    @SuppressWarnings("unchecked")
    public static CacheEntry fromBytes(byte[] bytes) {
        HashMap<String, String> map;

        try {
            // A ClassCastException while decoding gives null instead of an entry.
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        CacheEntry entry = new CacheEntry();
        entry.key = map.remove("0");
        entry.value = map.remove("2");
        entry.extra = map.remove("3");
        String versionStr = map.remove("4");
        entry.version = versionStr != null ? versionStr : "";

        // A missing, empty or unparsable time falls back to the current clock, so a damaged entry
        // looks freshly written; for example, "abc" gives System.currentTimeMillis().
        String timeStr = map.remove("1");
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                entry.time = Long.valueOf(timeStr);
            } catch (NumberFormatException e) {
                entry.time = System.currentTimeMillis();
            }
        } else {
            entry.time = System.currentTimeMillis();
        }

        return entry;
    }
}
