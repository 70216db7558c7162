/*
 * Holds the event-mapping tables read from an asset file, one EventMapping for each app key and
 * secret. loadConfig and reloadConfig read the file, decrypt it unless debug mode allows plain
 * text, and store it as track name mapped to event type mapped to the list of config entries.
 * ViewClickProxy reads the "click" entries through getEventConfigs to name clicked views. Parse
 * failures are logged and leave whatever was stored before the failure.
 */
package com.netease.mcount;

import android.content.Context;

import com.netease.mcount.util.Base64Coder;
import com.netease.mcount.util.DataCipher;
import com.netease.mcount.util.SdkUtils;
import com.netease.mcount.util.StreamUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMapping {

    /**
     * Keyed by SdkUtils.joinKey of key and secret, so each key pair gets its own tables.
     */
    private static final Map<String, EventMapping> instances = new ConcurrentHashMap<>();
    private String appKey;
    private String appSecret;
    /**
     * Shape: track name, then event type, then entries. For example "MainActivity" → "click" →
     * [{"viewPath":…, "clickName":…}]. The getter returns this live map, not a copy.
     */
    private Map<String, Map<String, JSONArray>> eventConfigs = new HashMap<>();
    public Map<String, Map<String, JSONArray>> getEventConfigs() {
        return eventConfigs;
    }

    public EventMapping(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * The check is repeated inside the lock so that two threads asking for a new key at once
     * cannot create two instances; later calls read the concurrent map without locking.
     */
    public static EventMapping getInstance(String appKey, String appSecret) {
        String appKeyAndSecret = SdkUtils.joinKey(appKey, appSecret);
        if (!instances.containsKey(appKeyAndSecret)) {
            synchronized (instances) {
                if (!instances.containsKey(appKeyAndSecret)) {
                    EventMapping instance = new EventMapping(appKey, appSecret);
                    instances.put(appKeyAndSecret, instance);
                }
            }
        }
        return instances.get(appKeyAndSecret);
    }

    /**
     * Buckets entries by "eventType" and keeps file order:
     * [{eventType:"click"},{eventType:"page"},{eventType:"click"}] gives click → [e0, e2] and page
     * → [e1]. An entry that is not an object or has no eventType is printed and skipped.
     */
    private static Map<String, JSONArray> groupByEventType(JSONArray elements) {
        Map<String, JSONArray> group = new HashMap<>();
        for (int i = 0; i < elements.length(); ++i) {
            try {
                JSONObject element = elements.getJSONObject(i);
                String eventType = element.getString("eventType");
                JSONArray items = group.get(eventType);
                if (items != null) {
                    items.put(element);
                } else {
                    items = new JSONArray();
                    items.put(element);
                    group.put(eventType, items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return group;
    }

    /**
     * Load event config from assets.
     */
    static void loadConfig(Context context, String appKey, String appSecret, String mappingFile) {
        // Loading without clearing merges: a track name in the file replaces that name's earlier
        // groups, and other names stay.
        EventMapping eventMapping = EventMapping.getInstance(appKey, appSecret);
        parseConfigInto(context, appKey, appSecret, mappingFile, eventMapping.eventConfigs);
    }

    /**
     * A missing asset, bad decoding or bad JSON is caught as a whole and passed to handleError.
     * Track names already put before the failure remain in the map.
     */
    private static void parseConfigInto(Context context, String appKey, String appSecret, String mappingFile, Map<String, Map<String, JSONArray>> config) {
        try {
            InputStream inputStream = context.getAssets().open(mappingFile);
            String mapFile = StreamUtil.readToString(inputStream);
            // The file is decoded and decrypted with the app key unless debug mode is on and
            // mapFileEncryptInDebug is off; only that debug case reads it as plain JSON and logs a
            // warning.
            if (!ConfigManager.getInstance(appKey, appSecret).debugMode || ConfigManager.getInstance(appKey, appSecret).mapFileEncryptInDebug) {
                byte[] slat = Base64Coder.decode(mapFile, 0);
                mapFile = new String(DataCipher.decrypt(slat, appKey)); // 解密
            } else {
                SdkUtils.logWithTag(appKey, appSecret, "当前映射文件未加密，发布时请将" + mappingFile + "文件内容为进行加密~");
            }
            JSONObject json = new JSONObject(mapFile);
            Iterator<String> keyIt = json.keys();
            while (keyIt.hasNext()) {
                String trackName = keyIt.next();
                JSONArray jsonConfig = json.getJSONArray(trackName);
                config.put(trackName, groupByEventType(jsonConfig));
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * Clears first, so names missing from the new file disappear; if parsing then fails, the map
     * can be left empty or partly filled.
     */
    static void reloadConfig(Context context, String appKey, String appSecret, String mappingFile) {
        EventMapping eventMapping = EventMapping.getInstance(appKey, appSecret);
        eventMapping.eventConfigs.clear();
        parseConfigInto(context, appKey, appSecret, mappingFile, eventMapping.eventConfigs);
    }
}
