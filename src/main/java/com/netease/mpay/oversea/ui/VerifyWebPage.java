/*
 * Hosts a web verification page in its own activity. The VerifyWebData comes from the constructor
 * or, failing that, from the intent, and its url is loaded into a WebPageView. The page's close,
 * verify or login, and error events map to the callback's onClose, onResult and onFailure. Each
 * finishWith method takes the callback from the data, calls it when it is non-null, and then
 * finishes the activity.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.ViewUtil;

public class VerifyWebPage extends ActivityController {


    protected TransmissionData.VerifyWebData verifyData;
    private String verifyUrl;
    private WebPageView webView;
    /**
     * The soft-keyboard resizer is attached on the first focus gain and released in onStart, so a
     * restarted activity attaches a new one on its next focus.
     */
    protected SoftInputResizer loginDialog;

    public VerifyWebPage(Activity activity, TransmissionData.VerifyWebData verifyData) {
        super(activity);
        this.verifyData = verifyData;
    }

    /**
     * Used when the page closes itself or its view cannot be built.
     */
    private void finishWithCancel() {
        WebVerifyWaiter.WebVerifyCallback callback = verifyData.takeCallback();
        if (null != callback) {
            callback.onClose();
        }
        activity.finish();
    }

    @Override
    public boolean onBackPressed() {
        // Back is delegated entirely to the web view's own history handling.
        return webView.goBackInWebView();
    }

    @Override
    public synchronized void onStart() {
        if (loginDialog != null) {
            loginDialog.release();
            loginDialog = null;
        }
    }

    protected String getVerifyUrl() {
        if (verifyData == null || TextUtils.isEmpty(verifyData.url)) {
            return null;
        }

        return verifyData.url;
    }

    /**
     * The callback travels inside verifyData, which the launched activity reads back from its
     * intent in parseArguments.
     */
    public static void start(Activity activity, TransmissionData.VerifyWebData verifyData) {
        ActivityLauncher.openLoginPage(activity, -1, 32, verifyData);
    }

    /**
     * Data passed to the constructor takes priority over the intent. With no data the activity
     * finishes without any callback; with data but an empty url, the callback gets onClose.
     */
    protected boolean parseArguments(Intent intent) {
        if (verifyData == null) {
            try {
                verifyData = (TransmissionData.VerifyWebData) intent.getBundleExtra("data").getParcelable("data");
            } catch (Exception e) {
                LogUtil2.Logger.log(e);
            }
        }

        if (this.verifyData == null) {
            activity.finish();
            return false;
        }

        verifyUrl = getVerifyUrl();

        if (TextUtils.isEmpty(verifyUrl)) {
            finishWithCancel();
            return false;
        }
        return true;
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
        // Layout is adjusted on every focus gain, but the resizer is attached only once; when it
        // reports that an adjustment is needed, the web view is refocused. Any Throwable in this
        // block is swallowed.
        if (hasFocus) {
            try {
                ViewUtil.adjustWebLayout(activity);

                if (loginDialog == null) {
                    loginDialog = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                        @Override
                        public void onLayoutChanged(boolean needAdjust) {
                            if (needAdjust && webView != null) {
                                webView.focusWebView();
                            }
                        }
                    });
                }
            } catch (Throwable e) {
            }
        }
    }

    private void finishWithError(ErrorInfo error) {
        WebVerifyWaiter.WebVerifyCallback callback = verifyData.takeCallback();
        if (null != callback) {
            callback.onFailure(error);
        }
        activity.finish();
    }

    private void finishWithResult(String result) {
        // Ticket-binding results mark the session account as changed, except for password reset.
        if (LoginType.isBindWithTicketType(verifyData.webType) && verifyData.webType != LoginType.BIND_RESET_PWD) {
            SdkContext.getSessionState().setAccountChanged(true);
        }
        WebVerifyWaiter.WebVerifyCallback callback = verifyData.takeCallback();
        if (null != callback) {
            callback.onResult(result);
        }
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!parseArguments(activity.getIntent())) {
            return;
        }

        webView = new WebPageView(activity);

        // 设置url
        webView.setInitialUrl(verifyUrl);

        // 设置监听器，监听webview事件
        webView.setListener(new WebPageView.WebPageListener() {
            @Override
            public void onClose() {
                finishWithCancel();
            }

            @Override
            public void onVerify(String token) {
                // callback 回调流程
                finishWithResult(token);
            }

            @Override
            public void onError2(int code, ErrorInfo errInfo) {
                // 关闭
                finishWithError(errInfo);
            }

            @Override
            public void onLogin(String token, AccountInfo2 accountInfo) {
                // A login inside the page saves the account first and then reports the token
                // through the same path as onVerify.
                SdkContext.getSessionState().saveAccount(accountInfo);
                // callback 回调流程
                finishWithResult(token);
            }

            @Override
            public void onPNLogin(String token) {

            }
        });

        if (webView != null) {
            // If no view can be created, the request ends as a close, so a waiting callback still
            // gets onClose.
            View v = webView.createView(R.layout.netease_mpay_oversea__web, null);
            if (v != null) {
                activity.setContentView(v);
                webView.loadInitialPage();
            } else {
                finishWithCancel();
            }
        } else {
            finishWithCancel();
        }
    }
}
