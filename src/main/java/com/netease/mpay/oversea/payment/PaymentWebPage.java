/*
 * Drives a web payment screen inside a host Activity. onCreate reads PaymentWebData from the
 * "data" bundle of the launching intent and quits at once when it or its url is missing. Otherwise
 * initViews loads the stored login and title bar, and initWebView registers this object as the
 * page's listener and loads the url. The page then calls back for the SDK token, clipboard copies,
 * titles, progress, errors and external links. Back without history, the title back button and
 * closeWindow all pass through finishPayment.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.ClipboardUtil;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.ui.ActivityController;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.SoftInputResizer;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.PluginHelper;

public class PaymentWebPage extends ActivityController implements WebViewExListener {

    /**
     * Login loaded in initViews; when it or its token is missing, getSDKToken sends an empty
     * string.
     */
    protected LoginInfo sessionInfo;
    protected TransmissionData.PaymentWebData webData;
    private TextView titleView;
    protected ProgressBar progressBar;
    protected WebViewEx webView;
    /**
     * Only created in landscape layouts, so it may stay null.
     */
    protected SoftInputResizer orientationHelper;

    public PaymentWebPage(Activity activity) {
        super(activity);
    }

    /**
     * Reports code 2003 to the payment callback when one is present, then finishes the activity in
     * every case.
     */
    private void finishPayment(){
        if(this.webData != null){
            PaymentCallback webPayCallback = this.webData.getCallback();
            if(null != webPayCallback){
                webPayCallback.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        try {
            // A missing bundle throws here; the exception is logged and webData stays null, which
            // the check below turns into finishPayment.
            webData = intent.getBundleExtra("data").getParcelable("data");
        }catch (Exception ex){
            LogUtil2.Logger.logException(ex);
        }
        if(this.webData == null || TextUtils.isEmpty(webData.url)){
            finishPayment();
            return;
        }
        // Views come first because initWebView looks up the WebView in the layout that initViews
        // sets.
        initViews();
        initWebView();
    }

    @Override
    public final void toast(String message) {
        Activity activity = this.activity;
        Alerter.Builder.toast(activity, message).runPendingTask();
    }
    
    @Override
    public final void alert(String message) {
        Activity activity = this.activity;
        Alerter.Builder.cancelableDialog(activity, message, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), null).runPendingTask();
    }
    
    @Override
    public void closeWindow() {
        finishPayment();
    }

    @Override
    public boolean onBackPressed() {
        // Back steps through the page history first and only leaves the payment when there is
        // none; returning true marks the press as handled.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishPayment();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationHelper != null) {
            orientationHelper.release();
        }
    }

    @Override
    public final void onReady() {
        LogUtil2.Logger.log("enter");
    }

    @Override
    public void screenShot() {
        // Do nothing
    }

    @Override
    public void getSDKToken() {
        String token;
        if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.token)) {
            token = sessionInfo.token;
        } else {
            token = "";
        }
        // Example: token "abc" produces javascript:NMOJSBridge.Common.setSdkToken("abc"); and
        // loading it runs the call in the page.
        StringBuilder script = new StringBuilder().append("javascript:")
                .append("NMOJSBridge.Common.setSdkToken(\"")
                .append(token)
                .append("\");");
        LogUtil2.Logger.log("getSDKToken");
        webView.loadUrl(script.toString());
    }

    @Override
    public void saveToClipboard(String text) {
        boolean result = ClipboardUtil.copyText(activity, text);
        // The boolean is concatenated as true or false, reporting whether the copy succeeded.
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + result + ");");
    }

    @Override
    public void saveMigrateCode(String migrateCode) {
        // Do nothing.
    }

    @Override
    public void onUserLogin(final String loginType) {
        // Do nothing.
    }

    public void initWebView() {
        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);
        boolean isLandscapeScreen = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        Config c = new Config(isLandscapeScreen, "a3.5.0", SdkContext.getInstance().isDebug(), true);
        // Registration comes before loadUrl so this listener is in place for the first load.
        webView.registered(activity, PluginHelper.getAssets2(), c, SdkContext.getSessionState().getSessionConfig(), this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(webData.url);

        boolean isOrientationLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        if (isOrientationLandscape) {
            // In landscape, focus returns to the WebView whenever the soft keyboard becomes
            // visible; the helper is released in onDestroy.
            orientationHelper = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                @Override
                public void onLayoutChanged(boolean imeVisible) {
                    if (imeVisible && webView != null) {
                        webView.requestFocus();
                    }
                }
            });
        }
    }

    @Override
    public void onError(int errorType, String errorMsg) {
        LogUtil2.Logger.log("onError:\ncode:" + errorType + "\nextraStr:" + errorMsg);
        // An empty message is replaced with the localized login error text.
        errorMsg = TextUtils.isEmpty(errorMsg) ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__user_center_login_error) : errorMsg;
        ErrorInfo errInfo = new ErrorInfo(errorType, errorMsg);
        try {
            // raiseError here always throws LoginException; an ApiException2 ends the payment via
            // finishPayment.
            raiseError(errInfo);
        } catch (ApiException2 e) {
            finishPayment();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        LogUtil2.Logger.log("onReceivedTitle:" + title);
        titleView.setText(ViewUtil.filterHttpUrl(title));
    }

    /**
     * Empty URLs and those matching no external scheme return false, so the WebView loads them
     * itself. The first matching scheme prefix is opened with an ACTION_VIEW intent and returns
     * true; if starting it throws, for example when no app handles the link, false lets the
     * WebView try instead.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        if(TextUtils.isEmpty(url)){
            return false;
        }
        for(String protocol: SdkContext.getSessionState().getExternalSchemes()){
            if(url.startsWith(protocol)){
                LogUtil2.Logger.log("jump to " + protocol);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }catch (Exception ex){
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView webview, String url) {

    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPNLogin(String loginType){
    }

    protected void onTitleBackClicked() {
        finishPayment();
    }

    protected void initViews() {
        // The stored login is read before the layout is set; only its login info is kept.
        sessionInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        activity.setContentView(R.layout.netease_mpay_oversea__web_content_view);
        progressBar = (ProgressBar) activity.findViewById(R.id.netease_mpay_oversea__loading);
        titleView = activity.findViewById(R.id.netease_mpay_oversea__title_bar_title);

        // 标题栏返回按钮
        ImageView backImageView = (ImageView) activity.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                onTitleBackClicked();
            }
        }.toClickListener());
        // Blank until the page reports its title.
        titleView.setText("");
    }

    @Override
    public void onProgress (int newProgress) {
        LogUtil2.Logger.log("onProgress " + newProgress);
        ProgressBar progressBar = this.progressBar;
        if(progressBar == null){
            return;
        }
        // Below 80 the bar is shown and updated, so 45 displays 45; from 80 it is hidden, and a
        // later value under 80 shows it again.
        if (newProgress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onVerify(String verifyResult) {
    }

    /**
     * Always throws, so callers use the exception as the error path; a subclass can override this
     * to report errors differently.
     */
    public void raiseError(ErrorInfo info) throws ApiException2 {
        throw new LoginException(info);
    }
}
