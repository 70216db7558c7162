/*
 * Holds one error for the request layer: a numeric code, the message to show, how to show it, and,
 * for a server error, the raw answer object. The answer's login_types array is copied into
 * loginTypes when the object is built. The flag methods read booleans from that same stored
 * answer.
 */
package com.netease.mpay.oversea.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// code: mpay's own error ids (LoginException.mapErrorCode), where 10004 is a lost connection
public class ErrorInfo {
    public static final int CODE_ERROR = 10001;
    public static final int CODE_NETWORK = 10004;

    public int code;
    public String message;
    public AlertType alertType;
    public String label;
    public ArrayList<Integer> loginTypes = new ArrayList<Integer>();
    private JSONObject data;

    public ErrorInfo() {
        this(CODE_ERROR, null);
    }

    public ErrorInfo(String message) {
        this(CODE_ERROR, message);
    }

    public ErrorInfo(int code, String message) {
        this(code, message, AlertType.DIALOG, null, null);
    }

    public ErrorInfo(int code, String message, AlertType alertType, String label, JSONObject data) {
        this.code = code;
        this.message = message;
        // A null alertType falls back to DIALOG, so callers such as BaseRequestTask can compare it
        // without a null check.
        this.alertType = alertType != null ? alertType : AlertType.DIALOG;
        this.label = label;
        this.data = data;
        // Array items that are not numbers become 0 through optInt, so the list length always
        // matches the array.
        JSONArray types = data != null ? data.optJSONArray("login_types") : null;
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                loginTypes.add(types.optInt(i));
            }
        }
    }

    // the whole error answer of the server (see ApiClient), null for a local error
    public JSONObject getData() {
        return data;
    }

    /**
     * BaseRequestTask checks this to decide whether to offer the retry dialog instead of showing
     * the error.
     */
    public boolean isNetworkError() {
        return CODE_NETWORK == code;
    }

    /**
     * This flag and isBindPassport are both false when there is no answer object or the key is
     * missing.
     */
    public boolean isForceBindEmail() {
        return data != null && data.optBoolean("force_bind_email", false);
    }

    public boolean isBindPassport() {
        return data != null && data.optBoolean("bind_passport", false);
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + ", alertType=" + alertType + "}";
    }
}
