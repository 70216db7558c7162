/*
 * Holds settings per appKey/appSecret pair: fields set by the host app (channels, ids, debug
 * flags, endpoints) and a RemoteConfig that is loaded lazily. getRemoteConfig reads the JSON
 * string kept by PrefsStore on first use and falls back to defaults when that string cannot be
 * parsed. saveRemoteConfig replaces the cached object and writes it back as JSON, so the next
 * process start begins from the last saved config. The two static time bases are shared by every
 * instance and are set together by MCountAgent.setTimeOffsetSec.
 */
package com.netease.mcount;

import android.content.Context;

import com.netease.mcount.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    private static final Map<String, ConfigManager> instances = new ConcurrentHashMap<>();

    /**
     * 服务器时间戳
     */
    public static long serverTimeBase = 0l;

    /**
     * 服务器时间戳对应的开机时间
     */
    public static long elapsedTimeBase = -1;

    /**
     * 此处设置用于标识统计的APP
     */
    volatile String subAppKey;

    /**
     * 该APP的用户唯一值
     */
    volatile String appUniqueId;

    /**
     * 本APP的渠道
     */
    volatile String appChannel;

    /**
     * 本APP登录的渠道
     */
    volatile String loginChannel;

    /**
     * 是否为调试模式
     */
    public boolean debugMode = false;

    /**
     * 调试环境下使用<br/>
     * true=加密，其他=不加密
     * */
    public boolean mapFileEncryptInDebug = false;

    /**
     * 环境（默认为正式环境）
     */
    public int logMode = 0;

    /**
     * Release endpoint, picked by getEndpoint whenever logMode is not 1; MCountKeyData's
     * four-argument constructor can replace it.
     */
    public String endpointUrl = ServerUrls.releaseUrl;

    public String debugEndpointUrl = ServerUrls.debugUrl;

    /**
     * Null until the first getRemoteConfig or saveRemoteConfig call; after that it is never set
     * back to null.
     */
    private RemoteConfig remoteConfig = null;

    public String appKey;

    public String appSecret;

    /**
     * Creating an instance directly skips the instances map, so getInstance will not return it.
     */
    public ConfigManager(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Same double-checked per-key caching as the other singletons in this package.
     */
    public static ConfigManager getInstance(String appKey, String appSecret) {
        String key = SdkUtils.joinKey(appKey, appSecret);
        if (!instances.containsKey(key)) {
            synchronized (ConfigManager.instances) {
                if (!instances.containsKey(key)) {
                    ConfigManager instance = new ConfigManager(appKey, appSecret);
                    instances.put(key, instance);
                }
            }
        }

        return instances.get(key);
    }

    /**
     * Loaded at most once under the instance lock. A missing stored string, invalid JSON or a
     * missing required key all raise JSONException here, and the defaults are used instead.
     */
    public RemoteConfig getRemoteConfig(Context context) {
        if (this.remoteConfig == null) {
            synchronized (this) {
                if (this.remoteConfig == null) {
                    try {
                        PrefsStore prefsStore = new PrefsStore(context, appKey, appSecret);
                        this.remoteConfig = new RemoteConfig(new JSONObject(prefsStore.getConfigKey()));
                    } catch (JSONException e) {
                        SdkUtils.logWithTag(appKey, appSecret, "failed to load config from storage.\n" + e.getMessage());
                        this.remoteConfig = new RemoteConfig();
                    }
                }
            }
        }

        return this.remoteConfig;
    }

    public String getEndpoint() {
        // Only logMode 1 selects the debug endpoint; 0 and any other value select the release one.
        return (1 == logMode) ? debugEndpointUrl : endpointUrl;
    }

    /**
     * A null config is ignored and the cached config is kept. The cache is replaced before the
     * write, so if toJson fails the new values are still used in memory for this process.
     */
    public synchronized void saveRemoteConfig(Context context, RemoteConfig remoteConfig) {
        if (remoteConfig == null) {
            return;
        }

        this.remoteConfig = remoteConfig;
        try {
            PrefsStore prefsStore = new PrefsStore(context, appKey, appSecret);
            prefsStore.setConfigKey(remoteConfig.toJson().toString());
        } catch (JSONException e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * Upload policy that the server controls, stored locally as JSON under snake_case keys.
     */
    public static class RemoteConfig {

        // 是否启动上传（SDK级别）
        public boolean enabled = false;
        // 发送时间间隔
        public long uploadInterval = 600000l;
        // 是否只能在wifi下上传数据
        public boolean uploadOnlyWifi = true;
        // 上传数据一个批次的条目上限
        public int uploadBatch = 20;
        // 数据库最大可存储上限
        public int maxCacheItems = 1000;
        // 每次上传条数
        public int maxItemsPerRound = 100;
        // 数据过期时间（秒）
        public long expireTime = 86400l;
        // 交易ID前准
        public String baseTransactionId = "";
        // 不上传的key
        public List<String> excludeKeys;
        // 日志级别
        public String logLevel;
        // 配置时间
        public long configTime;

        /**
         * Defaults, also used when stored JSON is unreadable: uploads disabled, a 600000 ms (ten
         * minute) interval, wifi only, batches of 20, at most 1000 cached events and 100 per
         * round, expiry 86400 s (one day), and log level DISABLED.
         */
        public RemoteConfig() {
            this.enabled = false;
            this.uploadInterval = 600000l;
            this.uploadOnlyWifi = true;
            this.uploadBatch = 20;
            this.maxCacheItems = 1000;
            this.maxItemsPerRound = 100;
            this.expireTime = 86400l;
            this.excludeKeys = new ArrayList<>();
            this.baseTransactionId = "";
            this.logLevel = LogLevel.DISABLED.name();
            // Seconds, not milliseconds; MCountAgent.loadConfig subtracts local seconds from it to
            // get the time offset.
            this.configTime = System.currentTimeMillis() / 1000;
        }

        /**
         * Every key read with get* is required and throws JSONException when absent; only
         * exclude_keys and log_level are optional. upload_interval is read as an int even though
         * the field is long.
         */
        public RemoteConfig(JSONObject json) throws JSONException {
            this.enabled = json.getBoolean("enabled");
            this.uploadInterval = json.getInt("upload_interval");
            this.uploadOnlyWifi = json.getBoolean("upload_only_wifi");
            this.uploadBatch = json.getInt("upload_batch");
            this.maxCacheItems = json.getInt("max_cache_items");
            this.maxItemsPerRound = json.getInt("max_items_one_round");
            this.expireTime = json.getLong("expire_time");
            this.excludeKeys = new ArrayList<>();
            JSONArray jsonArray = json.optJSONArray("exclude_keys");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.excludeKeys.add(jsonArray.getString(i));
                }
            }
            this.baseTransactionId = json.getString("base_transaction_id");
            // An absent log_level falls back to DISABLED, so MCountAgent's
            // logError/logWarning/logInfo/logFatal helpers stay off unless the server names a
            // level.
            this.logLevel = json.optString("log_level", LogLevel.DISABLED.name());

            // configTime is not read from JSON; it records when this object was built on this
            // device.
            this.configTime = System.currentTimeMillis() / 1000;
        }

        /**
         * Writes every field except configTime, and uses the same keys the JSON constructor reads,
         * so a saved config parses back to the same values.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("enabled", this.enabled);
            json.put("upload_interval", this.uploadInterval);
            json.put("upload_only_wifi", this.uploadOnlyWifi);
            json.put("upload_batch", this.uploadBatch);
            json.put("max_cache_items", this.maxCacheItems);
            json.put("max_items_one_round", this.maxItemsPerRound);
            json.put("expire_time", this.expireTime);
            json.put("exclude_keys", new JSONArray(excludeKeys));
            json.put("base_transaction_id", this.baseTransactionId);
            json.put("log_level", this.logLevel);
            return json;
        }
    }

}
