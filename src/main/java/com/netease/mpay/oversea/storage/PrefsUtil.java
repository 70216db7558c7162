/*
 * Keeps app-wide values in one private SharedPreferences file: a random install id made on the
 * first request, and the last saved game id. getPath instead derives a key string from the given
 * key alone, without reading storage.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PrefsUtil {

    private static final String PREFS_NAME = "com.netease.mpay.oversea.common";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_GAME_ID = "game_id";

    /** The key string a store encrypts its records with; the same for every install of one game key. */
    public static String getPath(Context context, String key) {
        // The context is not used, and a null key hashes the same source as an empty one. The
        // result is always 32 lower-case hex characters.
        String source = "com.netease.mpay.oversea/" + (key == null ? "" : key);
        try {
            return ByteCodec.toHex(ByteCodec.md5(source.getBytes("UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            return ByteCodec.toHex(ByteCodec.md5(source.getBytes()));
        }
    }

    /**
     * Synchronized so that two first calls don't each make and store a different id. apply writes
     * to disk later, but later reads in this process already see the new value.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = prefs(context);
        String uuid = prefs.getString(KEY_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static void saveGameId(Context context, String gameId) {
        // Null contexts and empty ids are ignored, so this call never clears a game id saved
        // earlier.
        if (context == null || TextUtils.isEmpty(gameId)) {
            return;
        }
        prefs(context).edit().putString(KEY_GAME_ID, gameId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
