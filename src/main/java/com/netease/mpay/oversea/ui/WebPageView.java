/*
 * Hosts an in-app web page inside an Activity and connects it to the SDK's account state.
 * createView inflates the layout, wires the title-bar buttons and registers this object as the
 * WebViewEx listener. loadInitialPage then clears cookies, shows the content and loads initialUrl.
 * Page events and bridge calls (login, verify, errors, clipboard, saved images, screenshots)
 * arrive through the listener methods. They are either passed on to a WebPageListener or answered
 * by loading javascript: URLs back into the page. firstPageUrl, recorded when the first page
 * finishes, decides whether back navigates history or closes, and which title-bar buttons show.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.ClipboardUtil;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.profile.ImageUploadTask;
import com.netease.mpay.oversea.profile.PosterRenderer;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.UserLoginRequest;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.cache.ImageSaver;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Implements WebViewExListener so the registered WebViewEx delivers page lifecycle events and
 * JavaScript bridge calls to the methods below.
 */
public class WebPageView implements WebViewExListener {
    private Activity activity;

    /**
     * Last load progress acted on; onPageStarted resets it to 0, and onProgress skips any report
     * equal to it.
     */
    private int progress = 0;

    /**
     * Passed into the web Config in createView, alongside the SDK-wide debug flag.
     */
    public boolean enableDebug = true;

    /**
     * Callbacks the host implements; onError2 receives the raw code plus an ErrorInfo for display.
     */
    public interface WebPageListener {
        void onClose();

        void onLogin(String resultText, AccountInfo2 userString);

        void onVerify(String resultText);

        void onPNLogin(String pnString);

        void onError2(int code, ErrorInfo errorInfo);
    }

    /**
     * Defaults to an always-visible back button and debug enabled.
     */
    public WebPageView(Activity activity) {
        this(activity, true, true);
    }

    public WebPageView(Activity activity, boolean enableDebug) {
        this(activity, true, enableDebug);
    }

    /**
     * With showBackBtn false, the back button stays hidden until onPageFinished sees a page other
     * than the first one.
     */
    public WebPageView(Activity activity, boolean showBackBtn, boolean enableDebug) {
        this.activity = activity;
        this.showBackBtn = showBackBtn;
        this.enableDebug = enableDebug;
    }

    protected WebPageListener listener;

    public WebPageView setListener(WebPageListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Read only by loadInitialPage, so it must be set before that call.
     */
    public void setInitialUrl(String url) {
        this.initialUrl = url;
    }

    /**
     * Snapshot of the stored login taken in createView; supplies the token for getSDKToken and the
     * uid and login type for saveMigrateCode.
     */
    protected LoginInfo account;

    protected TextView titleView;
    protected ProgressBar progressBar;
    protected WebViewEx webView;
    protected View contentView;

    private ImageView closeWindowBtn;
    private View titleBar;
    private ImageView backToLastPageBtn;
    /**
     * URL of the page treated as the start of navigation; back and close behaviour compare the
     * current URL against it.
     */
    private String firstPageUrl;
    private String pageTitle;
    private boolean showBackBtn;
    private String initialUrl;

    public View createView(int layout_id, ViewGroup parent) {
        AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
        // Reads the stored account once per view creation, keyed by the current game id.
        this.account = accountLoader.query().getLoginInfo();
        LayoutInflater inflater = activity.getLayoutInflater();
        contentView = inflater.inflate(layout_id, parent, false);
        progressBar = contentView.findViewById(R.id.netease_mpay_oversea__loading);
        titleBar = contentView.findViewById(R.id.netease_mpay_oversea__web_title_bar);
        titleView = contentView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        backToLastPageBtn = contentView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        if (titleView != null) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setText("");
        }

        if (backToLastPageBtn != null) {
            backToLastPageBtn.setVisibility(showBackBtn ? View.VISIBLE : View.GONE);
            backToLastPageBtn.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // goBackInWebView returns false at the first page or with no history, so the
                    // click closes the view instead of navigating.
                    if (!goBackInWebView()) {
                        v.setVisibility(showBackBtn ? View.VISIBLE : View.GONE);
                        // Cleared so the next page to finish is recorded as the new first page.
                        WebPageView.this.firstPageUrl = null;

                        notifyClose();
                    }
                }
            });
        }

        View refreshBtn = contentView.findViewById(R.id.netease_mpay_oversea__title_bar_refresh);
        if (refreshBtn != null) {
            refreshBtn.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    reload();
                }
            });
        }
        closeWindowBtn = contentView.findViewById(R.id.netease_mpay_oversea__title_bar_close);
        if (closeWindowBtn != null) {
            closeWindowBtn.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    notifyClose();
                }
            });
        }
        webView = contentView.findViewById(R.id.netease_mpay_oversea__webview);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        boolean isLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        // Built from the layout's orientation flag, the SDK debug mode and this view's enableDebug
        // value.
        Config config = new Config(isLandscape, "a3.5.0", SdkContext.getInstance().isDebug(),
                enableDebug);
        webView.registered(activity, PluginHelper.getAssets2(), config, SdkContext.getSessionState().getSessionConfig(), this);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Stays hidden until loadInitialPage makes it visible.
        contentView.setVisibility(View.GONE);
        return contentView;
    }

    public void notifyClose() {
        if (listener != null)
            listener.onClose();
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Returns true only when the WebView has history, both URLs are known and the current URL
     * differs from firstPageUrl. For example, with first page A and current page B it goes back
     * and returns true; on A it returns false and the caller closes. The keyboard is hidden in
     * every case.
     */
    public boolean goBackInWebView() {
        boolean result = false;
        ViewUtil.hideKeyboard(activity);
        if (webView != null && webView.canGoBack()) {
            String currentPageUrl = webView.getUrl();
            LogUtil2.Logger.log("url:" + currentPageUrl + ", mFirstPage:" + firstPageUrl);
            if (currentPageUrl != null && firstPageUrl != null) {
                result = !currentPageUrl.equals(firstPageUrl);
                if (result) {
                    webView.goBack();
                }
            }
        }

        return result;
    }

    /**
     * Hides the page via showProgress and reports error 10001 with the generic login-error text as
     * a toast.
     */
    private void showLoginError() {
        showProgress();
        if (listener != null) {
            listener.onError2(10001, new ErrorInfo(10001,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__user_center_login_error),
                    AlertType.TOAST, null, null
            ));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the content's layout space while the progress bar shows.
     */
    public void showProgress() {
        if (contentView != null)
            contentView.setVisibility(View.INVISIBLE);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void getSDKToken() {
        // Falls back to an empty token when there is no account or its token is empty.
        String token = "";
        if (account != null && !TextUtils.isEmpty(account.token)) {
            token = account.token;
        }
        StringBuilder sb = new StringBuilder();
        // With token abc this yields javascript:NMOJSBridge.Common.setSdkToken("abc"); which hands
        // the token to the page's bridge.
        sb.append("javascript:NMOJSBridge.Common.setSdkToken").append("(\"").append(token).append("\")").append(";");
        LogUtil2.Logger.log("getSDKToken");
        if (null != webView) {
            webView.loadUrl(sb.toString());
        } else {
            showLoginError();
        }
    }

    @Override
    public void onUserLogin(final String resultText) {
        LogUtil2.Logger.log("onUserLogin:" + resultText);
        // A null parse result means the page's login text was unusable; it is reported as 10001 in
        // a dialog, while a parsed user goes to onLogin with the raw text.
        AccountInfo2 user = UserLoginRequest.parseUserString(resultText);
        // The page is hidden before either outcome, because the host takes over from here.
        showProgress();
        if (null == user) {
            if (null != listener) {
                listener.onError2(10001, new ErrorInfo(10001,
                        PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__user_center_login_error),
                        AlertType.DIALOG, null, null
                ));
            }
        } else {
            if (null != listener) {
                listener.onLogin(resultText, user);
            }
        }
    }

    @Override
    public final void onReady() {
        LogUtil2.Logger.log("onReady");
    }

    public void reload() {
        if (null != webView) {
            webView.reload();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The first external-scheme prefix that matches decides. The URL is handed to the system
        // as ACTION_VIEW and true stops the WebView from loading it. If starting the activity
        // throws, for example because no app handles the scheme, false lets the WebView try the
        // URL itself.
        for (String s : SdkContext.getSessionState().getExternalSchemes()) {
            if (url.startsWith(s)) {

                LogUtil2.Logger.log("jump to " + s);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            }
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Resets progress so the new page's first report is never skipped as a duplicate, and
        // renders in software while loading.
        progress = 0;
        useSoftwareLayer();
    }

    @Override
    public void onProgress(int progress) {
        LogUtil2.Logger.log("onProgress " + progress);
        // Equal consecutive values are ignored. For example, 50 shows the bar, 85 hides it, and a
        // repeated 85 does nothing.
        if (progressBar == null || progress == this.progress)
            return;
        // At 80 percent or more the page is treated as usable, so the bar is hidden before loading
        // completes.
        if (progress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        this.progress = progress;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Switches back to hardware rendering once loading ends, pairing with the software layer
        // set in onPageStarted.
        useHardwareLayer();
        // Example: loading A first records firstPageUrl as A and hides close. Navigating to B
        // shows close, and also back if it is not always shown. Returning to A hides them again.
        if (!TextUtils.isEmpty(firstPageUrl) && !firstPageUrl.equals(url)) {
            if (!showBackBtn) {
                backToLastPageBtn.setVisibility(View.VISIBLE);
            }
            if (null != closeWindowBtn) {
                closeWindowBtn.setVisibility(View.VISIBLE);
            }
        } else {
            firstPageUrl = url;
            if (null != closeWindowBtn) {
                closeWindowBtn.setVisibility(View.GONE);
            }
            if (null != backToLastPageBtn && !showBackBtn) {
                backToLastPageBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void closeWindow() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        LogUtil2.Logger.log("onReceivedTitle:" + title);
        if (!TextUtils.isEmpty(title)) {
            // Titles longer than 32 characters are ignored and the previous title stays; empty
            // titles are ignored too.
            if (title.length() > 32)
                return;
            pageTitle = title;
            titleView.setText(ViewUtil.filterHttpUrl(title));
            if (null != titleBar) {
                titleBar.postInvalidate();
            }
        }
    }

    @Override
    public void onError(int code, String extra) {
        LogUtil2.Logger.log("onError:" + "\ncode:" + code + "\nextraStr:" + extra);
        // An empty message is replaced by the generic login-error string so the host always has
        // text to show.
        if (TextUtils.isEmpty(extra)) {
            extra = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__user_center_login_error);
        }

        // Code 100 also logs out the stored account before the error is reported.
        if (code == 100) {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            accountLoader.query().logout();
        }

        // The ErrorInfo carries the SDK-mapped code, while the listener receives the raw page code
        // as its first argument.
        ErrorInfo errorInfo = new ErrorInfo(LoginException.mapErrorCode(code), extra);
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
        if (null != listener) {
            listener.onError2(code, errorInfo);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This single description is deliberately skipped. Every other load error is reported with
        // the WebView's errorCode and an ErrorInfo code of 10003.
        if (description.equals("net::ERR_QUIC_PROTOCOL_ERROR")) {

        } else {
            if (null != listener) {
                listener.onError2(errorCode, new ErrorInfo(10003, description));
            }
        }
    }

    @Override
    public void onVerify(String data) {
        if (null != listener) {
            listener.onVerify(data);
        }
    }

    @Override
    public void onPNLogin(String data) {
        if (null != listener) {
            listener.onPNLogin(data);
        }
    }

    @Override
    public void saveMigrateCode(final String resultText) {
        String accountInfo = SdkContext.getInstance().getActivityHelper().getAppName();
        // The file name is the app name plus a timestamp with a .png suffix, and is used both for
        // the poster and for failure reports.
        String fileName = accountInfo + "_" + NetworkUtil.getTimestamp() + ".png";

        // A poster is produced only with storage permission and when the account is absent or not
        // a guest login; otherwise the page is told the save failed.
        if (NetworkUtil.hasStoragePermission(activity) && (null == account || com.netease.mpay.oversea.login.model.LoginType.GUEST != account.loginType)) {
            String avenger = ImageSaver.getCameraDirectory();
            File cacheImage = new File(avenger, fileName);
            String format = NetworkUtil.getFormattedString(activity, R.string.netease_mpay_oversea__login_inherit_suffix, accountInfo);
            LogUtil2.Logger.log("saveMigrateCode:" + format);
            String user = "";
            if (null != account) {
                user = account.uid;
            }

            // PosterRenderer draws resultText, the uid (empty without an account) and the
            // formatted suffix text. The task writes the poster into the camera directory under
            // fileName, and its callbacks report the outcome.
            ImageUploadTask imageUploadTask = new ImageUploadTask(fileName, avenger, new PosterRenderer(resultText, user, format), new ImageUploadTask.UploadCallback() {
                @Override
                public void onSuccess(String name, String folder) {
                    if (null != webView) {
                        // Success reports the full file path to the page's setSavedStatus bridge
                        // function.
                        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus" + "(" + true + ", \"" + cacheImage.getAbsolutePath() + "\");");
                    } else {
                        showLoginError();
                    }
                }

                @Override
                public void onFailure() {
                    // Failure reports false with just the file name.
                    webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus" + "(" + false + ", \"" + fileName + "\");");
                }
            });
            imageUploadTask.execute(new Void[0]);
        } else {
            webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus" + "(" + false + ", \"" + fileName + "\");");
        }
    }

    @Override
    public void saveToClipboard(String paramString) {
        // The copy result, true or false, is passed straight back to the page through
        // setCopyStatus.
        boolean result = ClipboardUtil.copyText(activity, paramString);
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + result + ");");
    }

    @Override
    public void screenShot() {
        // The result's path is null whenever the screenshot failed, and that null is what the page
        // then receives.
        ScreenshotResult sr = takeScreenshot(webView);
        LogUtil2.Logger.log("screenshot:" + sr.success + ",path = " + sr.path);
        if (null != webView) {
            webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus" + "(" + sr.success + ", \"" + sr.path + "\");");
        } else {
            showLoginError();
        }
    }

    @Override
    public final void alert(String paramString) {
        Alerter.Builder.cancelableDialog(activity, paramString,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), null).runPendingTask();
    }

    @Override
    public final void toast(String paramString) {
        Alerter.Builder.toast(activity, paramString).runPendingTask();
    }

    protected void clearCookies() {
        try {
            // On API 21 and later the cookies are removed asynchronously with no callback and then
            // flushed to storage. Older versions go through CookieSyncManager. Any exception is
            // only logged.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().removeSessionCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.createInstance(activity);
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieSyncManager.createInstance(activity).sync();
            }
        } catch (Exception e) {
            LogUtil2.Logger.logException(e);
        }
    }

    public void loadInitialPage() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Cookies are cleared before every initial load, so the page starts without cookies from
        // an earlier session.
        clearCookies();
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.loadUrl(initialUrl);
        }
    }

    public void focusWebView() {
        // Asks for focus only when the WebView lacks it and can take it.
        if (webView != null && !webView.hasFocus() && webView.hasFocusable()) {
            webView.requestFocus();
        }
    }

    private void useHardwareLayer() {
        // Layer switching happens only on API 27 and later; on older versions the WebView keeps
        // its default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (webView != null) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    private void useSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (webView != null) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    private ScreenshotResult takeScreenshot(WebView webView) {
        ScreenshotResult res = new ScreenshotResult();
        // A finishing activity, a missing storage permission or a DCIM/Camera folder that cannot
        // be created all return the default result of false with a null path.
        if (activity != null && !activity.isFinishing() && NetworkUtil.hasStoragePermission(activity)) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!dir.exists() && !dir.mkdirs()) {
                return res;
            } else {
                // Draws the WebView at its current size into an RGB_565 bitmap, which uses 2 bytes
                // per pixel.
                Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
                        Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);

                try {
                    String index = SdkContext.getInstance().getActivityHelper().getAppName();
                    File filePath = new File(dir, sanitizeFileName(index + "_" + NetworkUtil.getTimestamp() + ".png"));
                    LogUtil2.Logger.log("screenshot:" + filePath.getName());
                    FileOutputStream out = new FileOutputStream(filePath);
                    // The bitmap is compressed at quality 70.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.close();
                    String path = filePath.getAbsolutePath();
                    // The media-scan broadcast makes the new file show up in the gallery.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + path)));
                    res.success = true;
                    res.path = path;
                    return res;
                } catch (Exception e) {
                    res.success = false;
                    res.path = null;
                    return res;
                } finally {
                    // The bitmap is recycled on every path once drawing and writing are finished,
                    // since it is not used afterwards.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        } else {
            return res;
        }
    }

    /**
     * Replaces slashes and spaces with underscores so the app name cannot create subfolders or
     * spaces. For example, My Game_123.png becomes My_Game_123.png. A null name falls back to the
     * current time in milliseconds.
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        if (fileName.contains("/")) {
            fileName = fileName.replace("/", "_");
        }
        if (fileName.contains(" ")) {
            fileName = fileName.replace(" ", "_");
        }
        return fileName;
    }

    /**
     * Defaults to success false and path null, which is what the early returns in takeScreenshot
     * hand back.
     */
    private static class ScreenshotResult {
        boolean success;
        String path;
    }
}
