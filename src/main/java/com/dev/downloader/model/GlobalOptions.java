/*
 * Holds process-wide download settings in static fields: bandwidth limit, speed mode, HTTP/2
 * toggle, an optional OkHttp response cache, host-to-IP overrides and the background-alive flag.
 * init reads the app's directories, where a marker file disables HTTP/2, and sets the default
 * cache path, so it should run before set. set applies the "options" JSON object, and getProtocols
 * and getCache feed HTTP client setup. cacheChanged signals that the cache object was replaced or
 * dropped, and getCache clears it, so callers check isCacheChanged before fetching.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.kas.DaemonUtil;
import okhttp3.Cache;
import okhttp3.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalOptions {
    private static final String TAG = "GlobalOptions";
    /**
     * At init the marker file only disables HTTP/2; any later set() reassigns h2Enable from the
     * options, defaulting to true.
     */
    private static final String H2CloseFileName = "orbit_h2_close";

    /**
     * Holds either 0 or a value of at least MIN_NETLIMIR; print logs a warning whenever it is
     * positive.
     */
    public static int netlimit;

    public static Mode mode = Mode.Default;
    private static boolean h2Enable = true;

    /**
     * 524288 (512 × 1024).
     */
    private static final int MIN_NETLIMIR = (1024 * 512);

    public enum Mode {
        None("none"),
        Low("low"),
        Default("default"),
        High("high"),
        Extreme("extreme");

        public String value;

        Mode(String v) {
            value = v;
        }
    }

    /**
     * Listing HTTP_2 first advertises it as preferred, with HTTP/1.1 as fallback.
     */
    private static final List<Protocol> both = Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1);
    private static final List<Protocol> h1_1 = Collections.singletonList(Protocol.HTTP_1_1);

    private static boolean cacheChanged = false;
    private static Cache cacheInternal = null;
    private static String defaultCacheFolderPath = null;
    public static boolean kasEnable = false;

    public static void init(Context context) {
        //存在h2关闭文件时关闭h2功能
        File h2CloseFile = new File(context.getExternalFilesDir(null), H2CloseFileName);
        if (h2CloseFile.exists()) {
            h2Enable = false;
        }
        defaultCacheFolderPath = new File(context.getExternalCacheDir(), "orbit.response.cache").getPath();
    }

    public static void set(JSONObject obj) throws JSONException {
        JSONObject opt = obj.optJSONObject("options");
        if (opt == null) {
            return;
        }

        // -999 marks an absent key and leaves netlimit unchanged; any other value below the
        // minimum, negatives included, becomes 0 (e.g. 100000 → 0, 600000 kept).
        int t = opt.optInt("netlimit", -999);
        if (-999 != t) {
            //非0且小于最小值时重置为0
            if (0 == t) {
                netlimit = t;
            } else if (MIN_NETLIMIR > t) {
                LogUtil.w(TAG, "netlimit should not be less than " + MIN_NETLIMIR + ", but passed " + t + ". netlimit reset to 0 now");
                netlimit = 0;
            } else {
                netlimit = t;
            }
        }

        // Matching ignores case; "none" or an unknown name leaves mode unchanged, and
        // Worker.changeMode is called for every valid value, even an unchanged one.
        String m = opt.optString("mode").toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(m)) {
            Mode temp = Mode.None;
            for (Mode e : Mode.values()) {
                if (TextUtils.equals(e.value, m)) {
                    temp = e;
                }
            }
            if (Mode.None != temp) {
                mode = temp;
                Worker.changeMode(mode);
            }
        }

        // An absent key resets HTTP/2 to enabled.
        h2Enable = opt.optBoolean("h2", true);

        JSONObject cache = opt.optJSONObject("cache");
        if (cache != null) {
            long capacity = cache.optLong("capacity");
            // Enabling requires a positive capacity; with capacity 0, "enable" acts as disable.
            boolean enable = cache.optBoolean("enable") && capacity > 0;
            boolean clean = cache.optBoolean("clean");
            File cacheFolder = new File(cache.optString("path", defaultCacheFolderPath));
            // Enabling may replace the cache. Disabling an active cache optionally evicts it,
            // drops it and flags the change. With no cache, "clean" opens a throwaway 1-byte Cache
            // on the folder just to evict its entries.
            if (enable) {
                changeIfNeed(cacheFolder, capacity, clean);
            } else if (cacheInternal != null) {
                if (clean) {
                    cleanCache(cacheInternal);
                }
                cacheInternal = null;
                cacheChanged = true;
            } else if (clean) {
                Cache c = new Cache(cacheFolder, 1);
                cleanCache(c);
            }
        }

        JSONObject resolve = opt.optJSONObject("resolve");
        if (resolve != null) {
            // Each host maps to exactly one IP through HttpDnsModel2.update.
            for (Iterator<String> it = resolve.keys(); it.hasNext(); ) {
                String host = it.next();
                String ip = resolve.optString(host);
                HttpDnsModel2.update(host, new String[]{ip});
            }
        }

        if (opt.has("backgroundalive")) {
            boolean state = opt.optBoolean("backgroundalive");
            // The daemon is only started or stopped when the value actually changes.
            if (kasEnable != state) {
                kasEnable = state;
                if (kasEnable) {
                    DaemonUtil.init(ContextRef.getInstance(null).get());
                } else {
                    DaemonUtil.disable();
                }
            }
        }
        print();
    }

    /**
     * Replaces the cache when there is none, when the directory differs (case-insensitive) or when
     * the capacity differs; for example, the same folder going from 10 MB to 20 MB builds a new
     * Cache. "clean" evicts the old cache before replacing it and the new one after.
     */
    private static void changeIfNeed(File cacheFolder, long capacity, boolean clean) {
        if (clean && cacheInternal != null) {
            cleanCache(cacheInternal);
        }
        if (cacheInternal == null || !cacheInternal.directory().getPath().equalsIgnoreCase(cacheFolder.getPath())
                || cacheInternal.maxSize() != capacity) {
            cacheInternal = new Cache(cacheFolder, capacity);
            if (clean) {
                cleanCache(cacheInternal);
            }
            cacheChanged = true;
        }
    }

    /**
     * Eviction failures are logged and swallowed, so set() continues.
     */
    private static void cleanCache(Cache c) {
        try {
            if (c != null) {
                c.evictAll();
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "cache.evict: " + e);
        }
    }

    /**
     * Reports fixed identity fields plus only netlimit and mode; a null result is ignored.
     */
    public static void get(JSONObject result) throws JSONException {
        if (result == null) {
            return;
        }
        result.putOpt("filename", "__DOWNLOAD_OPTIONS__");
        result.putOpt("filepath", "__DOWNLOAD_OPTIONS__");
        result.putOpt("type", "global");
        result.putOpt("code", 0);
        result.putOpt("version", "3.4.7");
        result.putOpt("error", "");
        JSONObject opt = new JSONObject();
        opt.putOpt("netlimit", netlimit);
        opt.putOpt("mode", mode.value);
        result.putOpt("options", opt);
    }

    public static void print() {
        String o = "netlimit: " + netlimit + ", mode: " + mode
                + ", h2: " + h2Enable + ", version: 3.4.7"
                + ", cache: " + cache2String() + ", backgroundalive: " + kasEnable;
        if (netlimit > 0) {
            LogUtil.w(TAG, o);
        } else {
            LogUtil.i(TAG, o);
        }
        LogUtil.i(TAG, "UA: " + Version.UA);
    }

    public static List<Protocol> getProtocols() {
        return h2Enable ? both : h1_1;
    }

    public static String cache2String() {
        if (cacheInternal == null) {
            // The format is "true#<maxSize>#<directory>", or "false##" when no cache is set.
            return "false##";
        } else {
            return "true#" + cacheInternal.maxSize() + "#" + cacheInternal.directory();
        }
    }

    public static Cache getCache() {
        // Reading clears the change flag, so only the first caller after a change sees
        // isCacheChanged() true.
        cacheChanged = false;
        return cacheInternal;
    }

    public static boolean isCacheChanged() {
        return cacheChanged;
    }
}
