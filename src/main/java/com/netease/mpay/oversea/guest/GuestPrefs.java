/*
 * A thin static wrapper around one private SharedPreferences file, "GuestSp", that holds guest
 * strings by key.
 */
package com.netease.mpay.oversea.guest;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

class GuestPrefs {
    private static SharedPreferences preferences;

    static synchronized void init(Context context) {
        preferences = context.getSharedPreferences("GuestSp", Context.MODE_PRIVATE);
    }

    /**
     * init must run first, because preferences is used here without a null check. commit writes
     * synchronously on the calling thread.
     */
    static void put(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, value);
            editor.commit();
        } else {
            Logger.log("null editor");
        }
    }

    /**
     * Before init this logs and returns defaultValue.
     */
    static String get(String key, String defaultValue) {
        if (preferences != null) {
            return preferences.getString(key, defaultValue);
        }
        Logger.log("null preference");
        return defaultValue;
    }
}
