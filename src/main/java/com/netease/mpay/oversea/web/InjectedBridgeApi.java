/*
 * Parses each alert text from the web page as JSON. When its "method" is one of the twelve bridge
 * names, dispatch calls the matching InjectedJsInterface method, with arguments read through
 * text(). The call goes through the activity's runOnUiThread, or runs on the caller's thread when
 * there is no activity, and dispatch reports true without waiting for it. getSdkConfig builds the
 * JSON settings object from the optional Config.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注入页面的 bridge 通过 alert(JSON.stringify({"method": ..., 参数})) 调用 SDK，这里把调用分发给 InjectedJsInterface
 */
public class InjectedBridgeApi {
    private final Activity activity;
    private final Config config;
    private final InjectedJsInterface jsInterface;

    public InjectedBridgeApi(Activity activity, Config config, InjectedJsInterface jsInterface) {
        this.activity = activity;
        this.config = config;
        this.jsInterface = jsInterface;
    }

    // 不是 bridge 调用的 alert 返回 false，交给页面自己处理
    public boolean dispatch(String message) {
        // Empty text or a missing interface falls back just like a non-bridge alert.
        if (TextUtils.isEmpty(message) || jsInterface == null) {
            return false;
        }
        final JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            // Plain alert text that is not JSON ends here, e.g. alert("hello").
            return false;
        }
        // optString gives "" for an absent key, which isBridgeMethod rejects.
        final String method = call.optString("method");
        if (!isBridgeMethod(method)) {
            return false;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                invoke(method, call);
            }
        };
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            task.run();
        }
        // True means only that the call was accepted; with an activity it may still be waiting for
        // the UI thread.
        return true;
    }

    /**
     * Must list the same names that invoke handles; a name present only in invoke is never
     * reached.
     */
    private static boolean isBridgeMethod(String method) {
        return "saveMigrateCode".equals(method) || "toast".equals(method) || "alert".equals(method)
                || "onReady".equals(method) || "closeWindow".equals(method) || "onError".equals(method)
                || "onVerify".equals(method) || "onPNLogin".equals(method) || "onUserLogin".equals(method)
                || "screenShot".equals(method) || "saveToClipboard".equals(method) || "getSDKToken".equals(method);
    }

    private void invoke(String method, JSONObject call) {
        if ("saveMigrateCode".equals(method)) {
            jsInterface.saveMigrateCode(text(call, "data"));
        } else if ("toast".equals(method)) {
            jsInterface.toast(text(call, "message"));
        } else if ("alert".equals(method)) {
            jsInterface.alert(text(call, "message"));
        } else if ("onReady".equals(method)) {
            jsInterface.onReady();
        } else if ("closeWindow".equals(method)) {
            jsInterface.closeWindow();
        } else if ("onError".equals(method)) {
            // A missing or non-numeric code becomes -1, e.g. {"method":"onError","desc":"x"} gives
            // onError(-1, "x").
            jsInterface.onError(call.optInt("code", -1), text(call, "desc"));
        } else if ("onVerify".equals(method)) {
            jsInterface.onVerify(text(call, "data"));
        } else if ("onPNLogin".equals(method)) {
            jsInterface.onPNLogin(text(call, "data"));
        } else if ("onUserLogin".equals(method)) {
            jsInterface.onUserLogin(text(call, "data"));
        } else if ("screenShot".equals(method)) {
            jsInterface.screenShot();
        } else if ("saveToClipboard".equals(method)) {
            jsInterface.saveToClipboard(text(call, "data"));
        } else if ("getSDKToken".equals(method)) {
            jsInterface.getSDKToken();
        }
    }

    // 参数可以是字符串，也可以是对象（按 JSON 文本传下去）
    private static String text(JSONObject call, String key) {
        Object value = call.opt(key);
        // Absent keys and JSON null both become "", so the interface never receives null.
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    // 替换 bridge 脚本里的 sdk_config_template
    public String getSdkConfig() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "android");
            if (config != null) {
                json.put("landscape", config.isLandscape);
                // Without a config only the platform is sent, as {"platform":"android"}; a null
                // versionCode is sent as "".
                json.put("version_code", config.versionCode != null ? config.versionCode : "");
                json.put("debug", config.debug);
            }
        } catch (JSONException e) {
            // If any put fails, the whole config falls back to "{}", dropping the platform too.
            return "{}";
        }
        return json.toString();
    }
}
