/*
 * Thin wrapper over a private SharedPreferences file; before init every read returns its default
 * and every write is dropped.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化的键值（汇报缓存、config 的 ETag 等）
 */
public class SpUtil {

    private static final String NAME = "orbit_sp";
    private static SharedPreferences sp;

    public static void init(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }

    public static String getString(String key, String defValue) {
        if (sp == null) {
            return defValue;
        }
        return sp.getString(key, defValue);
    }

    /**
     * 成对写入 key, value, key, value...；value 为 null 时删除该 key
     */
    public static void append(String... kv) {
        if (sp == null || kv == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Arguments are read as key and value pairs; an odd trailing key with no value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == null) {
                editor.remove(kv[i]);
            } else {
                editor.putString(kv[i], kv[i + 1]);
            }
        }
        // commit writes synchronously, so the values are stored when append returns.
        editor.commit();
    }
}
