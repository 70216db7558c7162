/*
 * Watches page events in a WebView to inject a JavaScript bridge and to route page-to-native
 * calls. When load progress first reaches a threshold, it reads a bridge script from assets and
 * fills in the SDK config. Only for URLs that match the allowed-domain regex does it add a
 * getSDKToken function, and then it runs the script in the page. The page calls native code by
 * raising alert() with a JSON message, and onJsAlert hands that message to the bridge API.
 * getSDKToken requests from URLs that do not match are swallowed, so the regex built in the
 * constructor gates both steps.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 监听页面加载过程中的JS环境的注入
 */
public class JsBridgeChromeClient extends WebChromeClient {

    /**
     * Turns a stream of progress values into one trigger per load. Example on KitKat or later: the
     * values 10, 60, 100, 100 give true only at the first 100. A later 30 clears the flag, so the
     * next 100 fires again. Older releases fire at 25 instead.
     */
    private class ProgressGate {
        final int threshold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 100 : 25;
        boolean thresholdReached = false;

        // 在达到阈值的第一时间返回 true，省去在 true 和 false 之间来回切换状态的情况
        boolean checkThreshold(int progress) {
            if (progress >= threshold) {
                if (!thresholdReached) {
                    // 最多返回一次 true
                    thresholdReached = true;
                    return true;
                } else {
                    return false;
                }
            } else {
                // 兼容再次从头开始加载的情况
                thresholdReached = false;
                return false;
            }
        }
    }

    private AssetManager assetManager;
    private InjectedBridgeApi bridgeApi;
    /**
     * Regex over the start of a URL, or null when no domains were given; with null, no URL counts
     * as a bridge domain.
     */
    private String bridgeUrlPattern;
    private ProgressGate progressGate = new ProgressGate();

    private InjectedJsInterface jsInterface;

    protected JsBridgeChromeClient(Activity activity, AssetManager assetManager, Config config,
            ArrayList<String> bridgeWebDomains, InjectedJsInterface jsInterface) {
        this.assetManager = assetManager;
        this.bridgeApi = new InjectedBridgeApi(activity, config, jsInterface);
        this.jsInterface = jsInterface;

        //要注入sdk bridge api的网站域名
        if (null == bridgeWebDomains || bridgeWebDomains.isEmpty()) {
            bridgeUrlPattern = null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("^(http|https):\\/\\/");
            stringBuilder.append("(");
            int index = 0;
            for (String host : bridgeWebDomains) {
                stringBuilder.append(Pattern.quote(host));
                // The separator goes only between entries, so no empty alternative follows the
                // last host.
                if (index < bridgeWebDomains.size() - 1) {
                    stringBuilder.append("|");
                }

                index++;
            }
            stringBuilder.append("){1}(:\\d+)?(?=[/?#]|$)");
            bridgeUrlPattern = stringBuilder.toString();
            Logger.log("regex:" + bridgeUrlPattern);
        }
    }

    /**
     * Parses each line of the bridge asset that contains version_code as JSON, and the last such
     * line decides: the result is true only if its version_code is exactly 2.2.0. With no such
     * line the result is false. A missing asset or an unparsable line is logged, and the value set
     * so far is returned.
     */
    protected static boolean checkBridgeVersion(AssetManager assetManager) {
        boolean validVersion = false;
        InputStream stream = null;
        String bridgeVersionLine = null;
        try {
            stream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
            InputStreamReader is = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(is);
            while ((bridgeVersionLine = reader.readLine()) != null) {
                if (bridgeVersionLine.contains("version_code")) {
                    JSONObject json = new JSONObject(bridgeVersionLine.trim());
                    String homeVersion = json.optString("version_code");
                    if (!TextUtils.isEmpty(homeVersion) && TextUtils.equals(homeVersion, "2.2.0")) {
                        validVersion = true;
                    } else {
                        validVersion = false;
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return validVersion;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Logger.log("onCloseWindow:");
        jsInterface.closeWindow();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Logger.log("onCreateWindow:" + view.getUrl());
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert (WebView view, String url, String message, android.webkit.JsResult result) {
        Logger.log("onJsAlert : \nurl:" + url + "\nmessage :" + message);
        // A getSDKToken request is consumed with a cancelled result unless the alerting page's URL
        // matches the bridge regex, so it never reaches dispatch. With a null pattern, every such
        // request is dropped.
        if (isTokenRequest(message) && !(!TextUtils.isEmpty(bridgeUrlPattern)
                && !TextUtils.isEmpty(url)
                && Pattern.compile(bridgeUrlPattern).matcher(url).find())) {
            result.cancel();
            return true;
        }
        // Other messages go to the bridge API. When it reports them handled, the alert is
        // confirmed and consumed; otherwise it is cancelled and false is returned.
        if (bridgeApi.dispatch(message)) {
            result.confirm();
            return true;
        } else {
            result.cancel();
            return false;
        }
    }

    /**
     * Non-JSON messages, and JSON whose method is not getSDKToken, give false.
     */
    private static boolean isTokenRequest(String message) {
        try {
            return "getSDKToken".equals(new JSONObject(message).optString("method"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (null == view) {
            return;
        }

        // Every progress value reaches the host before the gate is checked.
        jsInterface.onProgress(newProgress);

        if (progressGate.checkThreshold(newProgress)) {
            final String currentUrl = view.getUrl();
            // 仅对特定的网址注入 getSDKToken 接口
            boolean useBridgeApi = !TextUtils.isEmpty(bridgeUrlPattern)
                    && !TextUtils.isEmpty(currentUrl)
                    && Pattern.compile(bridgeUrlPattern).matcher(currentUrl).find();

            StringBuilder sb = new StringBuilder();
            try {
                InputStream stream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
                InputStreamReader is = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(is);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // The placeholder is replaced by the config string from the bridge API, so the
                    // script starts with the host's SDK settings.
                    if (line.contains("sdk_config_template")) {
                        String configStr = bridgeApi.getSdkConfig();
                        line = line.replace("sdk_config_template", configStr);
                        sb.append(line);
                        sb.append("\n");
                    } else if (line.contains("//getSDKToken")) {
                        boolean bridgePatternMatch = useBridgeApi;
                        if (!bridgePatternMatch) {
                            continue;
                        } else {
                            sb.append("NMOJSBridgeCommon.prototype.getSDKTokenCallback = null;\n" +
                                    "        \n" +
                                    "        NMOJSBridgeCommon.prototype.setSdkToken = function (token) {\n" +
                                    "            NMOJSBridgeCommon.prototype.getSDKTokenCallback.success(token);\n" +
                                    "        };\n" +
                                    "        \n" +
                                    "        NMOJSBridgeCommon.prototype.getSDKToken = function (callback) {\n" +
                                    "            NMOJSBridgeCommon.prototype.getSDKTokenCallback = callback;\n" +
                                    "            alert(JSON.stringify({\n" +
                                    "                        \"method\": \"getSDKToken\"\n" +
                                    "                    }));\n" +
                                    "        };\n");
                        }
                    } else {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
                stream.close();
            } catch (Exception e) {
                Logger.log(e);
            }

            // API 19 and later run the script with evaluateJavascript; older releases fall back to
            // a javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                view.evaluateJavascript(sb.toString(), null);
                Logger.log(view.getUrl() + ":load javascript:" + sb.toString());
            } else {
                view.loadUrl("javascript:" + sb.toString());
                Logger.log(view.getUrl() + ":load javascript:" + sb.toString());
            }
        }
        super.onProgressChanged(view, newProgress);
    }
}
