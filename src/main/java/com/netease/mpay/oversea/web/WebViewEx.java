/*
 * A WebView that strips an exposed script interface on older Android releases and ignores
 * addJavascriptInterface below API 17. Through registered it applies settings and wires page
 * events to one listener. registered installs a JsBridgeChromeClient whose InjectedJsInterface
 * forwards every call to the listener. It also installs a WebViewClient that reports page start,
 * finish and errors to the listener and lets it decide URL loading first. Without a listener, only
 * the settings are applied and no clients are installed.
 */
package com.netease.mpay.oversea.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

@SuppressWarnings("deprecation")
public class WebViewEx extends WebView {

    /**
     * The chrome client that registered installed, cast to its concrete type; it stays null until
     * registered runs with a non-null listener.
     */
    private JsBridgeChromeClient legacyBridgeFixed;

    public WebViewEx(Context context) {
        super(context);
        // Each constructor calls this right after the base constructor.
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        removeSearchBoxBridge();
    }

    // Removes the interface that older WebView versions expose to every page by default.
    private void removeSearchBoxBridge() {
        // Only API 11 to 16 is affected: removeJavascriptInterface first appeared in 11, and from
        // 17 on the method returns at once.
        int verInt = Build.VERSION.SDK_INT;
        if (verInt < Build.VERSION_CODES.HONEYCOMB
                || verInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        removeJavascriptInterface("searchBoxJavaBridge_");
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // Below API 17 the call does nothing, so no Java object is exposed to page scripts through
        // this method there. From 17 on, only methods annotated for JavaScript are reachable.
        if (Build.VERSION.SDK_INT >= 17) {
            super.addJavascriptInterface(object, name);
        }
    }

    public void registered(final Activity activity, AssetManager assetManager, Config config,
            ArrayList<String> bridgeWebDomains, final WebViewExListener webViewExListener) {
        // Creates a directory named after this class's package inside the app's cache directory if
        // it is absent, then logs its path.
        File cacheDir = new File(activity.getApplicationContext().getCacheDir(), this.getClass().getPackage().getName());
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        Logger.log("QA", "sdkCacheDir:" + cacheDir.toString());
        getSettings().setDefaultTextEncodingName("UTF-8");
        // JavaScript must be on for the injected bridge and the alert-based calls to work.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(config.domStorageEnabled);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (null != webViewExListener) {
            final WebViewExListener webViewExListenerFinal = webViewExListener;
            // Each method of this adapter passes its arguments straight to the listener, so the
            // chrome client and the bridge API reach the host only through it.
            WebChromeClient webChromeClient = new JsBridgeChromeClient(activity, assetManager, config, bridgeWebDomains, new InjectedJsInterface() {
                public void saveMigrateCode(String code) {
                    webViewExListenerFinal.saveMigrateCode(code);
                }

                public void toast(String message) {
                    webViewExListenerFinal.toast(message);
                }

                public void onProgress(int progress) {
                    webViewExListenerFinal.onProgress(progress);
                }

                public void alert(String nmo) {
                    webViewExListenerFinal.alert(nmo);
                }

                public void onReady() {
                    webViewExListenerFinal.onReady();
                }

                public void closeWindow() {
                    webViewExListenerFinal.closeWindow();
                }

                @Override
                public void onError(int error_code, String desc) {
                    webViewExListenerFinal.onError(error_code, desc);
                }

                @Override
                public void onVerify(String data) {
                    webViewExListenerFinal.onVerify(data);
                }

                @Override
                public void onPNLogin(String data) {
                    webViewExListenerFinal.onPNLogin(data);
                }

                @Override
                public void onUserLogin(String data) {
                    webViewExListener.onUserLogin(data);
                }

                @Override
                public void screenShot() {
                    webViewExListener.screenShot();
                }

                @Override
                public void saveToClipboard(String data) {
                    webViewExListener.saveToClipboard(data);
                }

                @Override
                public void getSDKToken() {
                    webViewExListener.getSDKToken();
                }

            }) {
                // Page titles also go to the listener, through this subclass of the bridge client.
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    webViewExListenerFinal.onReceivedTitle(view, title);
                }
            };
            setWebChromeClient(legacyBridgeFixed = (JsBridgeChromeClient) webChromeClient);
            setWebViewClient(new WebViewClient() {

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    // A form resubmission is always sent again without asking the user.
                    resend.sendToTarget();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    webViewExListenerFinal.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    webViewExListenerFinal.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    webViewExListenerFinal.onReceivedError(view, errorCode, description, failingUrl);
                }

                @SuppressLint("NewApi")
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Adapts the request-based error callback to the listener's four-argument
                    // form. If reading the request or the error throws, the defaults -1, an empty
                    // description and a null URL are passed.
                    int errorCode = -1;
                    String failingUrl = null;
                    String description = "";
                    try {
                        failingUrl = request.getUrl().toString();
                        errorCode = error.getErrorCode();
                        description = String.valueOf(error.getDescription());
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                    webViewExListenerFinal.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The listener decides first; when it returns false, WebViewClient's default
                    // decision is used.
                    boolean ret = webViewExListenerFinal.shouldOverrideUrlLoading(view, url);
                    if (ret) {
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
        }
    }

}
