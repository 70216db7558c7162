/*
 * Loads the rule set from app storage into a map of compiled patterns keyed by rule id, preferring
 * the packed file and falling back to the plain one. A stamp made of path, modification time and
 * size decides whether the cached map is still current, so an unchanged file is not decoded again.
 * Loading also pushes the "settings" block into ReplaceSettings before the rules are compiled. The
 * method is synchronized, so concurrent callers share one load.
 */
package com.netease.environment.pattern;

import android.content.Context;

import com.netease.environment.convert.LogUtil2;
import com.netease.environment.convert.RC4Utils;
import com.netease.environment.core.ReplaceSettings;
import com.netease.environment.regex.Pattern;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 词库：files/environment/ 下的 regex.lzma（base64 -> rc4 -> lzma）或 regex.dat（base64 -> rc4），
 * 解出的 json 为 {"settings":{...},"regex":{"规则id":"正则",...}}；文件不变时沿用已编译的正则
 */
public class PatternLoader {
    private static final String TAG = "PatternLoader";
    public static final String KEY = "netease_environment";
    public static final String DIR = "environment";
    public static final String PACKED_LIST = "regex.lzma";
    public static final String PLAIN_LIST = "regex.dat";

    private static String sLoadedStamp;
    private static Map<String, Pattern> sPatterns = Collections.emptyMap();

    public static synchronized Map<String, Pattern> loadPatterns(Context context) {
        File packed = new File(new File(context.getFilesDir(), DIR), PACKED_LIST);
        File plain = new File(packed.getParentFile(), PLAIN_LIST);
        // The plain file is chosen whenever the packed one is absent, even if the plain one is
        // absent too.
        File list = packed.exists() ? packed : plain;
        // A missing file gives time 0 and size 0, so its stamp is still fixed and the empty result
        // is cached until a file appears.
        String stamp = list.getPath() + ":" + list.lastModified() + ":" + list.length();
        if (stamp.equals(sLoadedStamp)) {
            // The same map instance is handed to every caller until the stamp changes, so callers
            // share it.
            return sPatterns;
        }
        Map<String, Pattern> patterns = new LinkedHashMap<>();
        try {
            byte[] content = readFile(list);
            // Identity comparison with the packed File object picks the decoder that matches the
            // chosen file.
            String json = list == packed
                    ? RC4Utils.decryptAndDecompress(content, KEY)
                    : RC4Utils.decryptBase64String(content, KEY);
            JSONObject root = new JSONObject(json);
            // Settings are applied before "regex" is read, so a file without "regex" still updates
            // the settings but yields no patterns.
            ReplaceSettings.update(root.has("settings") ? root.getJSONObject("settings") : new JSONObject());
            JSONObject regex = root.getJSONObject("regex");
            Iterator<String> keys = regex.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A rule that fails to compile is skipped on its own and the rest still load;
                    // map order follows regex.keys().
                    patterns.put(key, Pattern.compile(regex.getString(key), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                } catch (Exception e) {
                    LogUtil2.logError(TAG, "bad regex " + key + ": " + e);
                }
            }
        } catch (Exception e) {
            LogUtil2.logError(TAG, "fail to load " + list + ": " + e);
        }
        LogUtil2.logInfo(TAG, "loaded " + patterns.size() + " patterns from " + list);
        // The stamp is recorded even after a failure, so a bad file is not retried until it
        // changes on disk.
        sLoadedStamp = stamp;
        sPatterns = patterns;
        return patterns;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
