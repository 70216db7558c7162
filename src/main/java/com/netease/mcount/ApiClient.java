/*
 * Talks to the remote statistics endpoint in three ways: it fetches the remote configuration, it
 * posts encrypted device details, and it posts encrypted batches of events. Each call reads the
 * endpoint and channel fields from the ConfigManager instance for this key pair at call time. The
 * two posts share the identity fields from addCommonParams, the form content-type header and the
 * same response handling. A response counts as success only when the HTTP status is 200 or 201 and
 * the JSON body's "code" is 0. Network and parse failures become ApiException2, but a JSON error
 * while building a post body is only logged, and the method then returns quietly.
 */
package com.netease.mcount;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.event.Event;
import com.netease.mcount.init.HttpParam;
import com.netease.mcount.init.NameValue;
import com.netease.mcount.init.NetworkRequests;
import com.netease.mcount.init.RequestConfig;
import com.netease.mcount.util.DataCipher;
import com.netease.mcount.util.DeviceIdUtil;
import com.netease.mcount.util.DeviceInfo2;
import com.netease.mcount.util.SdkUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one app's key pair and the device id, which is read once in the constructor; everything
 * else a request needs comes from ConfigManager on each call, so a change there applies to the
 * next request.
 */
public class ApiClient {

    /**
     * Failure text is kept in the public message field, not passed to Exception. It stays empty
     * for an HTTP status failure and is filled from the server's "description" or from a caught
     * exception's message.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ApiException2 extends Exception {
        public String message = "";

        public ApiException2() {
        }

        public ApiException2(String message) {
            this.message = message;
        }
    }


    private Context context;
    private String appKey;
    private String appSecret;
    private String deviceId;

    public ApiClient(Context context,String appKey,String appSecret) {
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.deviceId = DeviceIdUtil.getDeviceId(context);
    }

    /**
     * Adds the fields that both POST bodies share. Optional ids are skipped only when null, so an
     * empty string is still sent here, while fetchConfig drops empty values through
     * TextUtils.isEmpty.
     */
    private void addCommonParams(JSONObject json) throws JSONException {
        json.put("api_ver", 2);
        json.put("app_key", appKey);
        json.put("device_id", deviceId);
        ConfigManager configManager = ConfigManager.getInstance(appKey,appSecret);
        if (configManager.appUniqueId != null) {
            json.put("app_unique_id", configManager.appUniqueId);
        }
        if (configManager.appChannel != null) {
            json.put("app_channel", configManager.appChannel);
        }
        if (configManager.loginChannel != null) {
            json.put("login_channel", configManager.loginChannel);
        }
        // The same version literal is sent as a query parameter in fetchConfig, so both places
        // must change together.
        json.put("sdk_version", "a1.4.0");
    }


    /**
     * Accepts an event only if it is non-null, has a key that is not blank after trimming and has
     * a timestamp above zero; for example the key "  " or a timestamp of 0 makes the event
     * invalid.
     */
    private static boolean isValidEvent(Event event)  {
        boolean isValid = event != null && event.getEventKey() != null && !event.getEventKey().trim().equals("")
                && event.getTimestamp() > 0;
        return isValid;
    }

    /**
     * Maps the server's "config" object onto a RemoteConfig. Fields read with get* are required,
     * and a missing one throws JSONException, which fetchConfig turns into ApiException2. Only
     * exclude_keys, log_level and timestamp are optional.
     */
    private static ConfigManager.RemoteConfig parseConfig(JSONObject json) throws JSONException {
        ConfigManager.RemoteConfig config = new ConfigManager.RemoteConfig();
        config.enabled = json.getBoolean("enabled");
        // The server value is multiplied by 1000, so 60 becomes 60000. The product is an int.
        config.uploadInterval = json.getInt("upload_interval") * 1000;
        config.uploadOnlyWifi = json.getBoolean("upload_only_wifi");
        config.uploadBatch = json.getInt("upload_batch");
        config.maxCacheItems = json.getInt("max_cache_items");
        config.maxItemsPerRound = json.getInt("max_items_one_round");
        config.expireTime = json.getLong("expire_time");
        config.excludeKeys = new ArrayList<>();
        // When exclude_keys is missing, the list stays empty rather than null.
        JSONArray keys = json.optJSONArray("exclude_keys");
        if (keys != null) {
            for (int i = 0; i < keys.length(); ++i) {
                config.excludeKeys.add(keys.getString(i));
            }
        }
        config.baseTransactionId = json.getString("base_transaction_id");
        config.logLevel = json.optString("log_level", LogLevel.DISABLED.name());
        // The default is the current epoch time in whole seconds, for example 1700000000123 ms
        // becomes 1700000000.
        config.configTime = json.optLong("timestamp", System.currentTimeMillis() / 1000L);
        return config;
    }

    /**
     * A fresh map is built for each post, so callers can change it without affecting later
     * requests.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Null or empty input gives an empty array. Events that fail isValidEvent are dropped without
     * a log, so the array can be shorter than the list.
     */
    private JSONArray toEventJsonArray(List<Event> events) {
        if (events == null || events.size() < 1) {
            return new JSONArray();
        }
        JSONArray jsonArray = new JSONArray();
        for (Event item : events) {
            if (isValidEvent(item)) {
                jsonArray.put(toEventJson(item));
            }
        }
        return jsonArray;
    }

    /**
     * Any exception while filling the object is passed to handleError, and the fields put so far
     * are still returned, so an event can be sent with some fields missing.
     */
    private JSONObject toEventJson(Event event)   {
        JSONObject json = new JSONObject();
        try {
            json.put("key", event.getEventKey());
            json.put("timestamp", event.getTimestamp());
            json.put("carrier", event.getCarrier());
            json.put("network_type", event.getNetworkType());
            json.put("vpn", event.getVpn());
            // The install time is divided by 1000 with integer division, so 1700000000999 is sent
            // as 1700000000.
            json.put("install_time", event.getInstallTime()/1000L);
            // With no segmentation the event is returned without a "segmentation" key at all,
            // rather than with a null value.
            if (event.segmentation == null) {
                return json;
            }
            json.put("segmentation", event.getSegmentation());
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return json;
    }

    /**
     * Builds the query as a name/value list and sends it through a RequestConfig with 30000 ms
     * connect and read timeouts. It then checks the HTTP status, then the body "code", and finally
     * parses the "config" object. It returns only after the response has been read.
     */
    public ConfigManager.RemoteConfig fetchConfig() throws ApiException2 {
        ConfigManager config = ConfigManager.getInstance(appKey,appSecret);
        String url = config.getEndpoint() + "/config";

        ArrayList<NameValue> params = new ArrayList<>();
        params.add(new HttpParam("api_ver", String.valueOf(2)));
        params.add(new HttpParam("app_key", appKey));
        // Optional values that are null or empty are left out, so the server never gets an empty
        // parameter from this request.
        if (!TextUtils.isEmpty(config.subAppKey)) {
            params.add(new HttpParam("sub_app_key", config.subAppKey));
        }
        params.add(new HttpParam("sdk_version", "a1.4.0"));
        params.add(new HttpParam("device_id", deviceId));

        if (!TextUtils.isEmpty(config.appUniqueId)) {
            params.add(new HttpParam("app_unique_id", config.appUniqueId));
        }
        if (!TextUtils.isEmpty(config.appChannel)) {
            params.add(new HttpParam("app_channel", config.appChannel));
        }
        if (!TextUtils.isEmpty(config.loginChannel)) {
            params.add(new HttpParam("login_channel", config.loginChannel));
        }
        params.add(new HttpParam("gdpr", String.valueOf(0)));

        try {
            SdkUtils.logWithTag(appKey,appSecret, "fetch: " + url);
            RequestConfig requestConfig = new RequestConfig(0, url, null, params).setConnectTimeout(30000).setReadTimeout(30000);
            NetworkRequests.Response2 resp = NetworkRequests.request(requestConfig);
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp: " + new String(resp.content));
            // Only 200 and 201 pass; any other status, such as 204 or 304, throws with an empty
            // message even when the body has details.
            if (resp.statusCode != HttpURLConnection.HTTP_OK && resp.statusCode != HttpURLConnection.HTTP_CREATED) {
                throw new ApiException2();
            }
            JSONObject json = new JSONObject(new String(resp.content));
            int status = json.getInt("code");
            // A well-formed reply can still report failure: a non-zero code throws with the
            // server's description, or "" when it has none.
            if (status != 0) {
                String message = json.optString("description");
                throw new ApiException2(message);
            }
            JSONObject configJson = json.getJSONObject("config");
            return parseConfig(configJson);

        } catch (NetworkRequests.RequestException e) {
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp failed: " + e.getErrorMessage());
            throw new ApiException2(e.getMessage());
        } catch (JSONException e) {
            throw new ApiException2(e.getMessage());
        }
    }

    /**
     * 上传客户端信息
     */
    public void postClientInfo(String userAgent) throws ApiException2 {


        // Sends device details as one encrypted string under "client_info", next to the plain
        // common fields. The plain details are logged before encryption. It returns normally on
        // success and throws ApiException2 under the same status and code rules as fetchConfig.
        String url = ConfigManager.getInstance(appKey,appSecret).getEndpoint() + "/client_info";

        JSONObject jsonParams = new JSONObject();
        try {
            addCommonParams(jsonParams);
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("os", DeviceInfo2.getOs());
            clientInfo.put("os_version", DeviceInfo2.getOsVersion());
            clientInfo.put("resolution", DeviceInfo2.getResolution(context));
            clientInfo.put("brand", DeviceInfo2.getBrand());
            clientInfo.put("device_model", DeviceInfo2.getDeviceModel());
            clientInfo.put("root", DeviceInfo2.getRoot());
            clientInfo.put("os_language", DeviceInfo2.getOsLanguage());
            clientInfo.put("app_language", DeviceInfo2.getAppLanguage());
            clientInfo.put("font", DeviceInfo2.getFont(context));
            clientInfo.put("font_size", DeviceInfo2.getFontSize());
            clientInfo.put("ua", userAgent);
            clientInfo.put("dpi", DeviceInfo2.getDpi(context));
            SdkUtils.logWithTag(appKey,appSecret, "postClientInfo : clientInfo = " + clientInfo);
            String clientInfoJson = clientInfo.toString();
            String encryptClientInfoJson = DataCipher.encrypt(clientInfoJson);
            jsonParams.put("client_info", encryptClientInfoJson);
        } catch (JSONException e) {
            SdkUtils.handleError(e);
            return;
        }

        try {
            SdkUtils.logWithTag(appKey,appSecret, "fetch: " + url + "\n" + jsonParams);
            NetworkRequests.Response2 resp = NetworkRequests.request(url,
                    buildHeaders(), jsonParams, 30000, 30000);
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp: " + new String(resp.content));

            if (resp.statusCode != HttpURLConnection.HTTP_OK && resp.statusCode != HttpURLConnection.HTTP_CREATED) {
                throw new ApiException2();
            }
            JSONObject json = new JSONObject(new String(resp.content));
            int status = json.getInt("code");
            if (status != 0) {
                String message = json.optString("description");
                throw new ApiException2(message);
            }

        } catch (NetworkRequests.RequestException e) {
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp failed: " + e.getErrorMessage());
            throw new ApiException2(e.getMessage());
        } catch (JSONException e) {
            throw new ApiException2(e.getMessage());
        }
    }

    /**
     * Converts the events and returns before any request when none is valid. Otherwise it encrypts
     * the whole event array as a single string under "events" and checks the reply like the other
     * posts.
     */
    public void postEvents(List<Event> appEvents) throws ApiException2 {
        String url = ConfigManager.getInstance(appKey,appSecret).getEndpoint() + "/record";

        JSONArray events = toEventJsonArray(appEvents);
        if (events.length() < 1) {
            return;
        }
        JSONObject jsonParams = new JSONObject();
        try {
            addCommonParams(jsonParams);
            SdkUtils.logWithTag(appKey,appSecret, "postEvents : size = " + events.length() + "; events = " + events);
            // The array is turned into JSON text first and then encrypted as one value, so the
            // server receives no event fields in plain form.
            String encryptedEvents = DataCipher.encrypt(events.toString());
            jsonParams.put("events", encryptedEvents);
        } catch (JSONException e) {
            SdkUtils.handleError(e);
            return;
        }

        try {
            SdkUtils.logWithTag(appKey,appSecret, "fetch: " + url + "\n" + jsonParams);
            NetworkRequests.Response2 resp = NetworkRequests.request(url,
                    buildHeaders(), jsonParams, 30000, 30000);
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp: " + new String(resp.content));

            if (resp.statusCode != HttpURLConnection.HTTP_OK && resp.statusCode != HttpURLConnection.HTTP_CREATED) {
                throw new ApiException2();
            }
            JSONObject json = new JSONObject(new String(resp.content));
            int status = json.getInt("code");
            if (status != 0) {
                String message = json.optString("description");
                throw new ApiException2(message);
            }

        } catch (NetworkRequests.RequestException e) {
            SdkUtils.logWithTag(appKey,appSecret, "fetch resp failed: " + e.getErrorMessage());
            throw new ApiException2();
        } catch (JSONException e) {
            throw new ApiException2(e.getMessage());
        }
    }
}
