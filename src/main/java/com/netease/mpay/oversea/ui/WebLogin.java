/*
 * Runs a login shown in a web page. It reuses ChannelLogin with channel UNKNOWN, and its
 * createDelegate always returns a WebLoginController, which the casts in this class rely on.
 * onCreate builds the web view and shows it. When migration is enabled, it first shows a loading
 * view, runs the account-settings bind-for-migrate flow, and builds the web view only after that
 * succeeds. A missing delegate, a null view or a failed show finishes with a cancel result.
 * Gaining window focus adjusts the web layout and attaches a keyboard-resize listener, which the
 * next onStart releases.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.callback.AccountSettingPage;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.ViewUtil;

public class WebLogin extends ChannelLogin {
    /**
     * Attached on the first focus gain, then released and cleared in onStart, so a later focus
     * gain attaches a fresh one.
     */
    protected SoftInputResizer loadingHelper2;

    public WebLogin(Activity activity, TransmissionData.LoginData loginData) {
        // The UNKNOWN channel only reaches loginData; createDelegate below builds a
        // WebLoginController whatever channel it gets.
        super(activity, LoginType.UNKNOWN, loginData);
    }

    /**
     * Gives the controller a new WebPageView, then inflates the web layout with a listener.
     * Closing the page reloads it and reports a LOGIN_CANCEL failure. A page error reloads it and
     * forwards the code. A login with null account info is turned into error 10001.
     */
    private View createWebView() {
        ((WebLoginController) delegate).setPage(new WebPageView(activity));
        return ((WebLoginController) delegate).createView(R.layout.netease_mpay_oversea__web, null, new WebPageView.WebPageListener() {
            @Override
            public void onClose() {
                ((WebLoginController) delegate).reloadPage();
                delegate.onApiLoginFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL));
            }

            @Override
            public void onError2(int code, ErrorInfo e) {
                ((WebLoginController) delegate).reloadPage();
                delegate.forwardError(code, e);
            }

            @Override
            public void onLogin(String account, AccountInfo2 info) {
                if (info == null) {
                    onError2(10001, new ErrorInfo(10001, ""));
                } else {
                    ((WebLoginController) delegate).onLoginResponse(info);
                }
            }

            @Override
            public void onPNLogin(String e164_number) {

            }

            @Override
            public void onVerify(String e164_number) {

            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed while a delegate exists, and cancels through onCancel2 rather
        // than the delegate's back handling.
        if (delegate != null) {
            delegate.onCancel2();
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onStart() {
        if (delegate != null) {
            delegate.onStart();
        }
        // Closes the shared LoadingDialog2 instance each time the activity starts.
        dismissLoading();
        if (loadingHelper2 != null) {
            loadingHelper2.release();
            loadingHelper2 = null;
        }
    }

    @Override
    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    public void onStop() {
        if (delegate != null) {
            delegate.onPause();
        }
    }

    protected void dismissLoading() {
        LoadingDialog2.getInstance().dismiss();
    }

    @Override
    public LoginPresenter createDelegate(Activity activity, TransmissionData.LoginData loginData) {
        return new WebLoginController(activity, uiState, loginData.getChannel(), loginData, loadingHelper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // With no delegate the login is cancelled with a LOGIN_FAILED code 30 error. A null login
        // type is reported as LOGIN.
        if (delegate == null) {
            loadingHelper.finishWithResult(
                    new LoginResultHandler.CancelResult(loginData.loginType == null ? com.netease.mpay.oversea.platform.LoginType.LOGIN : loginData.loginType
                            , getLoginResult(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, 30))), loginData.getCallback());
            return;
        }
        View v = null;
        // Migration shows a loading layout at once; the web view replaces it only if the
        // BIND_FOR_MIGRATE settings flow succeeds. A failure cancels with the code and message
        // from that flow.
        if (SdkContext.getSessionState().isMigrateEnabled()) {
            v = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, null, false);
            AccountSettingPage.startSettings(activity, com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE, new Callback2<User>() {

                @Override
                public void accept(ResultWrapper<User> result) {
                    if (result.isSuccess()) {
                        showView(createWebView());
                    } else {
                        loadingHelper.finishWithResult(
                                new LoginResultHandler.CancelResult(
                                        loginData.loginType == null ? com.netease.mpay.oversea.platform.LoginType.LOGIN : loginData.loginType, new ErrorInfo(result.getCode(), result.getMessage())),
                                loginData.getCallback());
                    }
                }

            });
        } else
            v = createWebView();
        // Shows either the loading layout or the web view built above.
        showView(v);
    }

    private void showView(View v) {
        if (v != null) {
            // Replaces the layout set by the ChannelLogin constructor with v at full size. Layout
            // adjustment is best-effort, and any Throwable it throws is ignored.
            activity.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                ViewUtil.adjustWebLayoutForView(activity, v);
            } catch (Throwable ignored) {

            }
        }
        // A null view or a false return from delegate.show() ends the login with a cancel result
        // built from a LOGIN_FAILED code 30 failure.
        if (v == null || !delegate.show()) {
            loadingHelper.finishWithResult(
                    new LoginResultHandler.CancelResult(
                            loginData.loginType == null ? com.netease.mpay.oversea.platform.LoginType.LOGIN : loginData.loginType, getLoginResult(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, 30))),
                    loginData.getCallback());
        }
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
        // Adjustment and listener setup run only when focus is gained. A focus loss is still
        // passed to the delegate below.
        if (hasFocus) {
            try {
                com.netease.mpay.oversea.widget.ViewUtil.adjustWebLayout(activity);
                if (loadingHelper2 == null) {
                    loadingHelper2 = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                        @Override
                        public void onLayoutChanged(boolean down) {
                            // The page is resumed only when the resize listener reports down as
                            // true.
                            if (down) {
                                ((WebLoginController) delegate).resumePage();
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {

            }
        }

        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike ChannelLogin, results go straight to the delegate rather than to the current page
        // fragment.
        if (delegate != null) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
    }
}
