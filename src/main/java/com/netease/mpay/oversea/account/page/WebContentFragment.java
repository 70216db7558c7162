/*
 * Hosts a web page inside the account pages and routes its outcomes. createView stores the page
 * URL in loginData and makes a WebLoginHandler the page's loading dialog. It then builds a
 * WebLoginController whose listener turns web errors, logins and close requests into results or
 * page switches. Back, close and most errors return to the page that the current item's group
 * names. A soft keyboard watcher attached on resume is released in destroy, along with the
 * controller's event registration.
 */
package com.netease.mpay.oversea.account.page;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.SoftInputResizer;
import com.netease.mpay.oversea.ui.WebLoginController;
import com.netease.mpay.oversea.ui.WebPageView;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;

public class WebContentFragment extends BasePage {
    private WebLoginController contentView;
    private SoftInputResizer keyboardWatcher;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL travels in the account field of loginData, which the controller receives below.
        loginData.account = pageInfo.url;
        // Replaces the inherited loadingDialog so finishWithResult calls from this page and from
        // the controller go through the binding check in WebLoginHandler.
        loadingDialog = new WebLoginHandler(activity, loginData.loginType);
        contentView = new WebLoginController(activity, pageManager, LoginType.UNKNOWN, loginData, (WebLoginHandler) loadingDialog);
        // The web view is told whether the current item names a group page to return to.
        contentView.setPage(new WebPageView(activity, !TextUtils.isEmpty(pageManager.getCurrentItem().group)));

        contentView.createView(R.layout.netease_mpay_oversea__web_content_view, null, new WebPageView.WebPageListener() {
            @Override
            public void onError2(int errorCode, ErrorInfo errorInfo) {
                // Error code 100 ends the flow with a logout result of type DYNAMIC_WEB. Any other
                // error shows an alert whose confirm goes back to the group page.
                if (100 == errorCode) {
                    loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.DYNAMIC_WEB, errorInfo),
                            loginData.getCallback());
                } else {
                    Alerter.Builder.createFromConfig(activity, errorInfo,
                            new Alerter.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    pageManager.switchTo(pageManager.getItems().get(pageManager.getCurrentItem().group));
                                }
                            }).runPendingTask();
                }
            }

            @Override
            public void onLogin(String type, AccountInfo2 accountInfo) {
                // Logins reported by the page are handed to the controller, which handles the
                // response.
                contentView.onLoginResponse(accountInfo);
            }

            // Verification codes and PN login data are ignored on this page.
            @Override
            public void onVerify(String code) {
            }

            @Override
            public void onPNLogin(String data) {
            }

            @Override
            public void onClose() {
                pageManager.switchTo(pageManager.getItems().get(pageManager.getCurrentItem().group));
            }
        });
        // The page starts paused and resumes only when the keyboard watcher reports the keyboard
        // shown.
        contentView.pausePage();

        return contentView.getPageView();
    }

    /**
     * Back is always consumed and returns to the group page.
     */
    @Override
    public boolean onBackPressed() {
        pageManager.switchTo(pageManager.getItems().get(pageManager.getCurrentItem().group));
        return true;
    }

    @Override
    public synchronized void destroy() {
        LogUtil2.Logger.log("onDestroy");
        super.destroy();
        // Unregisters the controller from this activity's event hub. keyboardWatcher is released
        // and nulled so a later resume attaches a new one.
        EventHub.getEventHub(activity).unregisterReceiver(contentView);
        if (null != keyboardWatcher) {
            keyboardWatcher.release();
            keyboardWatcher = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Pauses on both hide and show, because the hidden flag is not checked.
        contentView.pausePage();
    }

    @Override
    public String getPageName() {
        return "WebContentView";
    }


    @Override
    public void resume() {
        super.resume();
        // The watcher is attached only once until destroy clears it.
        if (null == keyboardWatcher) {
            keyboardWatcher = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                @Override
                public void onLayoutChanged(boolean isShown) {
                    // Only a keyboard-shown change resumes the page, and hiding the keyboard
                    // leaves it as is.
                    if (isShown && contentView != null)
                        contentView.resumePage();
                }
            });
        }
    }

    /**
     * Declared as an inner class so it can reach pageManager. It keeps the platform login type
     * given when the page was created.
     */
    class WebLoginHandler extends LoginResultHandler {
        com.netease.mpay.oversea.platform.LoginType loginType;

        public WebLoginHandler(Activity activity, com.netease.mpay.oversea.platform.LoginType loginType) {
            super(activity);
            this.loginType = loginType;
        }

        // Binding returns to the previous page instead of finishing with the result
        @Override
        public void finishWithResult(Result2 result, LoginCallbackAdapter callback) {
            if (com.netease.mpay.oversea.platform.LoginType.BIND_USER == loginType) {
                pageManager.switchTo(pageManager.getItems().get(pageManager.getCurrentItem().group));
            } else {
                super.finishWithResult(result, callback);
            }
        }
    }
}
