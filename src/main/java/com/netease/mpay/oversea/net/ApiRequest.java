/*
 * Describes one server call: a subclass fixes the HTTP method and path, adds its own params
 * through buildParams, and turns a successful JSON answer into T through parseResponse. getUrl
 * resolves the path against the base URL in the SdkContext settings. buildCommonParams puts the
 * shared params ahead of the request's own ones. The static get* helpers read answer fields and
 * throw IllegalStateException when a field is absent, null or the wrong shape, while the opt* and
 * read* helpers fall back to a default.
 */
package com.netease.mpay.oversea.net;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.DeviceInfo2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

// one call of the account server: method, path (relative to the base URL, or a full URL), params, answer parser
public abstract class ApiRequest<T> {
    /**
     * These are the only two values getMethod can return, and the method is fixed when the request
     * is built.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    public static final String SDK_VERSION = "4.10.0";

    private final int method;
    private final String path;

    public ApiRequest(int method, String path) {
        this.method = method;
        this.path = path;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String baseUrl = SdkContext.getSettings().getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return path;
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return path.startsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }

    /**
     * The default adds nothing. A subclass overrides it to add its own params, which
     * buildCommonParams appends after the shared ones.
     */
    protected ArrayList<RequestParam> buildParams(Context context) {
        return new ArrayList<RequestParam>();
    }

    // the answer of a successful call; the answer's fields sit at its top level next to "code"
    protected T parseResponse(Context context, JSONObject response) throws JSONException {
        return null;
    }

    /**
     * Adds one header, whose name and value come from the device's system info param, only when
     * SdkContext has a device info object. Otherwise the map is empty.
     */
    public HashMap<String, String> buildHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        DeviceInfo2 deviceInfo = SdkContext.getInstance().getActivityHelper();
        if (deviceInfo != null) {
            RequestParam systemInfo = deviceInfo.buildSystemInfo();
            headers.put(systemInfo.getName(), systemInfo.getValue());
        }
        return headers;
    }

    protected boolean isMockEnabled() {
        return false;
    }

    // the params every call sends (game, channel, SDK, language), then the request's own ones
    protected ArrayList<RequestParam> buildCommonParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        SdkContext sdk = SdkContext.getInstance();
        params.add(new KeyValueParam("game_id", sdk.getGameId()));
        params.add(new KeyValueParam("app_channel", sdk.getAppChannel()));
        params.add(new KeyValueParam("platform", "a"));
        params.add(new KeyValueParam("sv", SDK_VERSION));
        // lang and gv are added only when the language and the device info are present. So the
        // shared part holds 4 to 6 params before the request's own ones.
        if (sdk.getLanguage() != null) {
            params.add(new KeyValueParam("lang", sdk.getLanguage().getLanguage()));
        }
        DeviceInfo2 deviceInfo = sdk.getActivityHelper();
        if (deviceInfo != null) {
            params.add(new KeyValueParam("gv", deviceInfo.getVersionCode()));
        }
        // A null list from an overriding buildParams is tolerated and adds nothing.
        ArrayList<RequestParam> own = buildParams(context);
        if (own != null) {
            params.addAll(own);
        }
        return params;
    }

    /**
     * A null or empty ticket gives an empty list, so callers can addAll the result without
     * checking it.
     */
    protected ArrayList<RequestParam> buildTicketParams(Context context, String ticket) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        if (!TextUtils.isEmpty(ticket)) {
            params.add(new KeyValueParam("ticket", ticket));
        }
        return params;
    }

    /**
     * Same rule as buildTicketParams: a null or empty userId gives an empty list.
     */
    protected ArrayList<RequestParam> buildUserParams(Context context, String userId) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        if (!TextUtils.isEmpty(userId)) {
            params.add(new KeyValueParam("user_id", userId));
        }
        return params;
    }

    // get*: a field the answer must have (a malformed answer fails the call, see ApiClient); opt*/read*: may lack
    public static String getString(JSONObject object, String key) {
        return require(object, key).optString(key);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return require(object, key).optBoolean(key);
    }

    /**
     * optJSONArray returns null when the value exists but is not an array. This second check turns
     * a wrong type into the same IllegalStateException that a missing field raises.
     */
    public static JSONArray getArray(JSONObject object, String key) {
        JSONArray array = require(object, key).optJSONArray(key);
        if (array == null) {
            throw new IllegalStateException("answer field is no array: " + key);
        }
        return array;
    }

    public static JSONObject getObject(JSONObject object, String key) {
        JSONObject value = require(object, key).optJSONObject(key);
        if (value == null) {
            throw new IllegalStateException("answer field is no object: " + key);
        }
        return value;
    }

    /**
     * A key mapped to JSON null counts as missing. Without this, getString would return the text
     * "null" for such a key.
     */
    private static JSONObject require(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            throw new IllegalStateException("answer lacks field: " + key);
        }
        return object;
    }

    public static JSONObject optObject(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }

    public static String optString(JSONObject object, String key) {
        return readString(object, key, null);
    }

    public static boolean optBoolean(JSONObject object, String key) {
        return readBoolean(object, key, false);
    }

    /**
     * Uses the same missing-or-null rule as require, but returns defaultValue instead of throwing.
     * A present non-string value, such as the number 5, comes back in its string form "5".
     */
    public static String readString(JSONObject object, String key, String defaultValue) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return defaultValue;
        }
        return object.optString(key, defaultValue);
    }

    /**
     * optInt also returns defaultValue when the key is absent or the value can't be read as a
     * number.
     */
    public static int readInt(JSONObject object, String key, int defaultValue) {
        return object == null ? defaultValue : object.optInt(key, defaultValue);
    }

    public static boolean readBoolean(JSONObject object, String key, boolean defaultValue) {
        return object == null ? defaultValue : object.optBoolean(key, defaultValue);
    }
}
