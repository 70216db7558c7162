/*
 * Packs a list of cache entries into bytes and unpacks them again, using three layers. Each entry
 * is first encoded on its own by CacheEntry.toBytes. The resulting byte arrays are then encoded as
 * one list, turned into a string by ByteCodec, and stored under key "0" of an outer map, which is
 * encoded once more. fromBytes removes these layers in reverse order and calls
 * CacheEntry.fromBytes on each item.
 */
package com.netease.mpay.oversea.login.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;
import com.netease.mpay.oversea.storage.ByteCodec;

import java.util.ArrayList;
import java.util.HashMap;

public class CacheEntryList {
    public ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

    public byte[] toBytes() {

        ArrayList<byte[]> list = new ArrayList<byte[]>();
        // A null entries list is written as an empty inner list rather than being left out.
        if (entries != null) {
            for (CacheEntry entry : entries) {
                byte[] encodedEntry = entry.toBytes();
                list.add(encodedEntry);
            }
        }

        HashMap<String, String> b = new HashMap<String, String>();
        // 整个结构再编码一次
        b.put("0", ByteCodec.encode(ByteCipher.encode(list)));

        return ByteCipher.encode(b);
    }

    @SuppressWarnings("unchecked")
    public static CacheEntryList fromBytes(byte[] bytes) {
        CacheEntryList ret = null;

        HashMap<String, String> map;

        try {
            // Any exception in the outer decode gives null, and so do an empty map and a missing
            // key "0".
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class,
                    String.class);
        } catch (Exception e) {
            return ret;
        }

        if (map == null || map.isEmpty()) {
            return ret;
        }

        String data = map.remove("0");
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        ArrayList<byte[]> list;
        try {
            // Inner layer: ByteCodec turns the string back into bytes, which must decode to a list
            // whose items are byte arrays.
            list = (ArrayList<byte[]>) ByteCipher.decodeTyped((ArrayList<Object>) ByteCipher.decode(ByteCodec.decode(data)), byte[].class);
        } catch (Exception e) {
            return ret;
        }

        ret = new CacheEntryList();
        if (list != null) {
            for (byte[] item : list) {
                CacheEntry entry = CacheEntry.fromBytes(item);
                // Items that fail to decode are dropped, so the result can hold fewer entries than
                // were written. If every item fails, the result is still an empty list, not null.
                if (entry != null) {
                    ret.entries.add(entry);
                }
            }
        }

        return ret;
    }
}
