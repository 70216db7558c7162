package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginConstant;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description Dynamic language downloads and then loads management
 * */

public class TextCache {
    
    /**
     * Keeps the merged text map, a per-URL-key switch and region, and runs downloads on a small
     * thread pool.
     */
    private static final String TAG = "TextCache";

    /**
     * double detection 单例
     * */
    private static volatile TextCache instance;

    public interface Callback {
        void onFinish(String urlKey, boolean result, PluginCallback callback);
    }

    private SharedPreferences sharedPreferences = null;

    private String textDir = "";

    /**
     * Shared by every registered URL and region. Loading only adds or replaces entries, so keys
     * from an earlier pack remain after a region change.
     */
    public ConcurrentHashMap<String, String> textHashMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, TextInput> switchHashMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, String> regionHashMap = new ConcurrentHashMap<>();

    /**
     * With an unbounded queue the pool never grows past its 5 core threads. allowCoreThreadTimeOut
     * lets even those exit after 3 s idle.
     */
    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private final Callback callback;

    private TextCache() {
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        callback = new Callback() {
            @Override
            public void onFinish(String urlKey, boolean result, PluginCallback callback) {
                // The server prefix is stripped so the key matches the bare URL key stored by
                // register. This only holds if getServerUrl returns the same value at both times.
                urlKey = urlKey.replace(DynamicTextUtils.getServerUrl(), "");
                switchHashMap.put(urlKey, new TextInput(result));
                PluginLogger.detail("TextCache TextCache init success: " + result + " switchHashMap put url: " + urlKey);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
    }

    /**
     *
     * @param context
     * @Description removed all files
     */
    public void removeAllTextFile(Context context) {
        // Must build the same path as initConfig.
        File textFileDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + CLASS_NAME);
        boolean result = DynamicTextUtils.deleteDirectory(textFileDir);
        PluginLogger.detail("TextCache removeAllTextFile result: " + result);
    }

    /**
     * Set configuration
     * */
    public void initConfig(Context context) {
        // Must run before register or download. Until then textDir is "" and sharedPreferences is
        // null, so no hash is read or saved.
        textDir = context.getFilesDir().getAbsolutePath() + File.separator + CLASS_NAME;
        File textFileDir = new File(textDir);
        if (!textFileDir.exists()) {
            boolean ret = textFileDir.mkdirs();
            if (ret) {
                PluginLogger.detail("TextCache dynamic text folder created successfully: " + textFileDir);
            } else {
                PluginLogger.detail("TextCache dynamic text folder creation failed: " + textFileDir);
            }
        }
        sharedPreferences = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        PluginLogger.d("TextCache init the dynamic text configuration");
    }

    public static TextCache getInstance() {
        if (instance == null) {
            synchronized (TextCache.class) {
                if (instance == null) {
                    instance = new TextCache();
                }
            }
        }
        return instance;
    }

    /**
     * Download the dynamic text pack
     * */
    public void register(boolean enable, String url, String region, PluginCallback callback) {
        // The switch and region are recorded before the "-1" check, so isEnable and region lookups
        // work even when downloading is turned off.
        PluginLogger.detail("TextCache register enable: " + enable + " switchHashMap put urlKey: " + url);
        // The key is the URL and the value is the enable switch
        switchHashMap.put(url, new TextInput(enable, callback));
        // Brazilian Portuguese uses the pt-pt text
        if (region.equals(BR)) {
            // pt-br is stored as pt-pt, so a pt-br registration loads pt-pt.txt. A null region
            // throws here.
            regionHashMap.put(url, PT);
        } else {
            regionHashMap.put(url, region);
        }
        // Flag "-1" turns off all network downloads for register.
        if (PluginConstant.TEXT_SERVER_FLAG.equals("-1")) {
            return;
        }
        if (!TextUtils.isEmpty(DynamicTextUtils.getServerUrl()) && !TextUtils.isEmpty(url)) {
            // url stays the bare key in the maps; only the download gets the server prefix.
            url = DynamicTextUtils.getServerUrl() + url;
            String finalUrl = url;
            threadPoolExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    PluginLogger.detail("TextCache The downloaded url is " + finalUrl + "The current language type is " + region);
                    download(finalUrl, callback);
                }
            });
        }
    }

    /**
     * Load the text packages of all languages
     * */
    public void registerAll() {
        // Re-downloads every registered URL key with its stored region. No PluginCallback is
        // passed, so only the internal switch is updated.
        for (Map.Entry<String, String> entry : regionHashMap.entrySet()) {
            if (entry != null) {
                String urlKey = entry.getKey();
                String region = entry.getValue();
                if (!TextUtils.isEmpty(urlKey) && !TextUtils.isEmpty(region)) {
                    String url = DynamicTextUtils.getServerUrl() + urlKey;
                    threadPoolExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            PluginLogger.detail("TextCache The downloaded url is " + url + "The current language type is " + region);
                            download(url, null);
                        }
                    });
                }
            }
        }
    }

    /**
     *
     * Language type changed
     * @param region the latest language
     * Download the language pack of the corresponding language
     * Refresh the contents of the textHashMap
     * */
    public void updateRegion(String urlKey, String region) {
        // Reloads from the local cache under the saved hash only; no network request is made.
        PluginLogger.d("TextCache The language is reset. the latest language type is  " + region);
        updateRegionValue(urlKey, region);
        updateTextHashMap(urlKey);
    }

    /**
     * Update in memory
     * */
    private void updateTextHashMap(String urlKey) {
        String region = regionHashMap.get(urlKey);
        String cacheKey = loadLocalHash(urlKey);
        loadDynamicText(cacheKey, region);
        PluginLogger.detail("TextCache The text is dynamically executed to update the HashMap. The current language is" + region);
    }

    public void disable(String urlKey) {
        switchHashMap.put(urlKey, new TextInput(false));
    }

    /**
     * Download Parse Memory First Install
     * */
    private void download(final String url, PluginCallback callback) {
        // If the remote hash is unchanged or empty, the cache on disk is reused; otherwise the
        // pack is downloaded again. If that fails, a full download is tried once more. The
        // internal callback always runs, including on exceptions.
        boolean ret = false;
        String oldHash = loadLocalHash(url);
        try {
            List<String> remoteHashUrlList = DynamicTextUtils.loadRemoteHash(url);
            // Fewer than two entries means the server code was not 200.
            if (remoteHashUrlList.size() < 2 && this.callback != null) {
                //If the key is not returned, the download fails
                this.callback.onFinish(url, false, callback);
                return;
            }
            String newHash = remoteHashUrlList.get(0);
            String newUrl = remoteHashUrlList.get(1);
            // An empty remote hash is treated as unchanged and loads from the directory named by
            // the empty hash.
            if (TextUtils.isEmpty(newHash) || newHash.equals(oldHash)) {
                PluginLogger.detail("TextCache The hash does not change. the original cache file is used");
                ret = flushText(newHash, url);
                PluginLogger.detail("TextCache The hash remains unchanged. and the result of running the original cache file is: " + ret);
            } else {
                PluginLogger.detail("TextCache hash changed. reset download Url as: " + url);
                //Re-download
                ret = downloadAndLoading(url, newUrl, newHash, oldHash);
                PluginLogger.detail("TextCache the hash is changed. and the result of re-downloading is: " + ret);
            }
            boolean operationAfterFail = false;
            if (!ret) {
                //oldHash may not exist
                PluginLogger.d("TextCache failed to load for the first time. reload " + url);
                // The retry always downloads, even when the hash is unchanged. This recovers after
                // parserCachedFile has deleted a broken cache directory.
                operationAfterFail = downloadAndLoading(url, newUrl, newHash, oldHash);
                PluginLogger.d("TextCache the first load fails, and the result of the reload is " + operationAfterFail);
            }
            if (this.callback != null) {
                this.callback.onFinish(url, ret || operationAfterFail, callback);
            }
        } catch (Exception e) {
            //Fall back to the local cache copy only when a local hash exists
            if (oldHash != null && !TextUtils.isEmpty(oldHash)) {
                PluginLogger.detail("TextCache the remote copy fails to load. the hash value exists. and the local cache copy is used");
                //Use the local cache copy
                ret = getInstance().flushText(oldHash, url);
                if (ret) {
                    PluginLogger.detail("TextCache the remote copy failed to load, but the local cache was used successfully");
                } else {
                    PluginLogger.detail("TextCache failed to load remote copy, failed to use local cache");
                }
            }
            if (this.callback != null) {
                this.callback.onFinish(url, ret, callback);
            }
        }
    }

    /**
     * Download, parse and refresh to memory
     * */
    public boolean downloadAndLoading(String urlKey, String newUrl, String newHash, String oldHash) {
        // Order is download, then load into memory, then save the hash. The hash is saved only
        // after a successful load, so a failed update keeps the old hash and is retried next time.
        boolean ret = fetchDynamicText(newUrl, newHash, oldHash);
        if (ret) {
            ret = flushText(newHash, urlKey);
        }
        if (ret) {
            fetchLocalHash(urlKey, newHash);
        }
        return ret;
    }

    /**
     * The name of the text copy is specified
     * @param hash The name of the text copy is specified
     * @remark key Concatenate from the url
     * */
    public boolean flushText(String hash, String urlKey) {
        boolean ret;
        // Accepts either a full URL or a bare key, because the server prefix is removed first.
        urlKey = urlKey.replace(DynamicTextUtils.getServerUrl(), "");

        //Using key gets the region corresponding to the url
        String region = regionHashMap.get(urlKey);
        // An unregistered key has no region and fails without touching disk.
        if (region == null || TextUtils.isEmpty(region)) {
            ret = false;
        } else {
            ret = loadDynamicText(hash, region);
        }
        return ret;
    }

    /**
     * @param region The location tag of the downloaded language text package
     * */
    private void updateRegionValue(String urlKey, String region) {
        if (region.equals(BR)) {
            regionHashMap.put(urlKey, PT);
        } else {
            regionHashMap.put(urlKey, region);
        }
    }

    /**
     * @param hashValue The hash file mark corresponding to hashValue
     * @param region  The mark of the language corresponding to the region
     * @return Parse succeeded or failed
     * */
    public boolean loadDynamicText(String hashValue, String region) {
        // Returns false when the hash resolves outside textDir.
        String textHashDirPath = hashDirPath(hashValue);
        if (textHashDirPath == null) {
            return false;
        }
        return DynamicTextUtils.parserCachedFile(region, textHashDirPath);
    }

    /**
     * @return the directory path for the hash, or null if it lies outside textDir
     * */
    private String hashDirPath(String hashValue) {
        // Example: textDir "/d/ngplugin" and hash "../x" give "/d/x", which is not under
        // "/d/ngplugin/", so null is returned. An empty hash resolves to textDir itself and is
        // accepted.
        String textHashDirPath = textDir + File.separator + hashValue;
        try {
            String basePath = new File(textDir + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            String targetPath = new File(textHashDirPath).getCanonicalPath();
            if ((targetPath + File.separator).startsWith(basePath)) {
                return textHashDirPath;
            }
        } catch (IOException e) {
            PluginLogger.detail("TextCache resolve hash dir failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * @param strURL    The url of the download language text pack
     *                  hashValue   The mark of the downloaded file
     * @return      Download succeeded or failed
     */
    private boolean fetchDynamicText(String strURL, String hashValue, String oldHash) {
        String textHashDirPath = hashDirPath(hashValue);
        if (textHashDirPath == null) {
            return false;
        }
        // A non-empty old hash passes its directory for deletion after a successful download. If
        // that directory resolves outside textDir it is null and nothing is deleted.
        if (!TextUtils.isEmpty(oldHash)) {
            //When a new hash is used as the file name, the oldHash file name is removed
            String textHashOldDirPath = hashDirPath(oldHash);
            return DynamicTextUtils.downloadAndUpdateCache(strURL, hashValue, textHashDirPath, textHashOldDirPath);
        } else {
            //Overwrites the file path
            return DynamicTextUtils.downloadAndUpdateCache(strURL, hashValue, textHashDirPath, null);
        }
    }

    /**
     * Check whether the switch of the category dynamic language pack is open
     * */
    public final boolean isEnable(String key) {
        // Unknown or empty keys count as disabled.
        if (!TextUtils.isEmpty(key) && switchHashMap.get(key) != null) {
            return switchHashMap.get(key).isEnable();
        } else {
            return false;
        }
    }


    /**
     * The preference key is the bare URL key plus "hash". The result is "" before initConfig or
     * for an empty url.
     */
    public String loadLocalHash(String url) {
        String cache = "";
        if (sharedPreferences != null && !TextUtils.isEmpty(url)) {
            url = url.replace(DynamicTextUtils.getServerUrl(), "");
            String key = url + HASH;
            cache = sharedPreferences.getString(key, "");
        }
        return cache;
    }

    /**
     * Save the current hash to the Preferences
     * */
    private void fetchLocalHash(String url, String newHash) {
        if (sharedPreferences != null && !TextUtils.isEmpty(url)) {
            url = url.replace(DynamicTextUtils.getServerUrl(), "");
            String key = url + HASH;
            // apply writes asynchronously. A process killed right after may keep the old hash,
            // which only causes a later re-download.
            sharedPreferences.edit().putString(key, newHash).apply();
        }
    }

    private static final String DATA = "data";

    private final static String HASH = "hash";

    private final static String CLASS_NAME = "ngplugin";

    private static final String BR = "pt-br";

    private static final String PT = "pt-pt";

}
