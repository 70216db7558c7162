/*
 * Stores each record encrypted under "item_<id>" and keeps a JSON array of ids under "ids" to hold
 * their order, both in the preferences from PrefsCache. Writers change the array and the item in
 * one editor, so the two are written together. The mutating methods are synchronized, so their
 * read-modify-write of the id list does not interleave. Readers rebuild the order from the array,
 * and saving moves an id to the front.
 */
package com.netease.mpay.oversea.login.cache.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.cache.PrefsCache;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.storage.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps the JSON records of the quick-login history, newest first, encrypted in shared preferences.
 */
public class HistoryStore extends PrefsCache {

    private static final String KEY_IDS = "ids";
    private static final String KEY_ITEM = "item_";

    private final String secret;

    protected HistoryStore(Context context, String key, String prefsName) {
        // The application context is used when present.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, key, prefsName + ".");
        secret = PrefsUtil.getPath(context, key);
    }

    /** Returns the stored JSON records in history order. */
    public ArrayList<String> loadIds() {
        // Returns the decrypted JSON records, not ids; ids whose item is missing or empty are
        // skipped.
        ArrayList<String> result = new ArrayList<>();
        for (String id : readIds()) {
            String json = readItem(id);
            if (!TextUtils.isEmpty(json)) {
                result.add(json);
            }
        }
        return result;
    }

    /** Returns the ids of the stored records, newest first. */
    public ArrayList<String> getOrderedIds() {
        return readIds();
    }

    public synchronized boolean forget(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        ArrayList<String> ids = readIds();
        // The item and the list are rewritten even when the id was not listed; the result only
        // tells whether it was.
        boolean removed = ids.remove(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_ITEM + id);
        editor.putString(KEY_IDS, toJson(ids));
        editor.apply();
        return removed;
    }

    public synchronized void saveJson(String id, String json) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ArrayList<String> ids = readIds();
        ids.remove(id);
        // Moves the id to the front: ids [a, b, c] become [c, a, b] after saveJson("c", ...).
        ids.add(0, id);
        writeItem(ids, id, json);
    }

    public synchronized void updateJson(String id, String json) {
        // Behaves the same as saveJson, so an update also moves the record to the front.
        saveJson(id, json);
    }

    private void writeItem(ArrayList<String> ids, String id, String json) {
        // json.getBytes here and new String in readItem both use the default charset, so the pair
        // stays symmetric.
        byte[] data = json == null ? null : encrypt(secret, json.getBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ITEM + id, ByteCodec.encode(data));
        editor.putString(KEY_IDS, toJson(ids));
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        editor.apply();
    }

    private String readItem(String id) {
        byte[] data = decrypt(secret, ByteCodec.decode(prefs.getString(KEY_ITEM + id, null)));
        return data == null ? null : new String(data);
    }

    private ArrayList<String> readIds() {
        ArrayList<String> ids = new ArrayList<>();
        String stored = prefs.getString(KEY_IDS, null);
        if (TextUtils.isEmpty(stored)) {
            return ids;
        }
        try {
            // A malformed array throws here and leaves the list empty.
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i, null);
                // Empty and duplicate ids are dropped, so the list holds each id once.
                if (!TextUtils.isEmpty(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        } catch (JSONException ignored) {
        }
        return ids;
    }

    private static String toJson(ArrayList<String> ids) {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.put(id);
        }
        return array.toString();
    }
}
