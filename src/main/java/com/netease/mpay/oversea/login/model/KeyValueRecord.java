/*
 * Stores a key and a device id under "0" and "1" of a string map, together with any extra pairs,
 * and encodes the map with ByteCipher; fromBytes reverses this.
 */
package com.netease.mpay.oversea.login.model;

import com.netease.mpay.oversea.storage.ByteCipher;

import java.util.HashMap;

public class KeyValueRecord {
    public String key;
    public String deviceId;
    public HashMap<String, String> extras;

    public byte[] toBytes() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", key);
        map.put("1", deviceId);
        if (extras != null) {
            // Extras are merged after "0" and "1", so an extra named "0" or "1" overwrites key or
            // deviceId.
            map.putAll(extras);
        }

        return ByteCipher.encode(map);
    }

    @SuppressWarnings("unchecked")
    public static KeyValueRecord fromBytes(byte[] bytes) {
        HashMap<String, String> map;

        try {
            map = (HashMap<String, String>) ByteCipher.decodeTyped((HashMap<String, Object>) ByteCipher.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            // A failed cast or an empty map gives an empty record rather than null, so callers
            // always get an object back.
            return new KeyValueRecord();
        }

        if (map == null || map.isEmpty()) {
            return new KeyValueRecord();
        }

        KeyValueRecord record = new KeyValueRecord();
        record.key = map.remove("0");
        record.deviceId = map.remove("1");
        // Whatever remains after "0" and "1" are removed becomes extras, which lets extras written
        // by toBytes survive a round trip.
        record.extras = map;

        return record;
    }
}
