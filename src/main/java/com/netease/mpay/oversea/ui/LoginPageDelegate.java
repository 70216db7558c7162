/*
 * Hosts the web login screen inside an activity by creating a WebLoginController as its delegate
 * and forwarding lifecycle, back, focus and activity-result events to it. onCreate gives the
 * controller a WebPageView, builds the page view and installs it as the content, or ends the flow
 * with a failure result. A WebLoginCallback bound to this object receives page events. A
 * SoftInputResizer attached on window focus refocuses the web view when the soft keyboard appears.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.ViewUtil;

public class LoginPageDelegate extends ChannelLogin {

    /**
     * Attached lazily in onWindowFocus and released in onStart, so the next focus gain attaches a
     * new one.
     */
    protected SoftInputResizer progressDialog;

    public LoginPageDelegate(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.UNKNOWN, loginData);
    }

    public LoginPageDelegate(Activity activity, LoginType preselectedPlatform, TransmissionData.LoginData loginData) {
        super(activity, preselectedPlatform, loginData);
    }

    @Override
    public LoginPresenter createDelegate(Activity activity, TransmissionData.LoginData loginData) {
        // The delegate shares this screen's uiState and loadingHelper, so the controller reports
        // results through the same handler used here.
        return new WebLoginController(activity, uiState, loginData.getChannel(), loginData, loadingHelper);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press whenever a delegate exists; the controller either steps back in
        // the web view's history or notifies the page to close.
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
        hideLoading();
        // Releasing and clearing the resizer here makes the next onWindowFocus(true) attach a
        // fresh one.
        if (progressDialog != null) {
            progressDialog.release();
            progressDialog = null;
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

    protected void hideLoading() {
        LoadingDialog2.getInstance().dismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstance) {

        // Without a delegate there is no page to show, so the flow finishes at once with a
        // LOGIN_FAILED failure (code 30), falling back to LOGIN when the login type is null.
        if (delegate == null) {
            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType != null ? loginData.loginType : com.netease.mpay.oversea.platform.LoginType.LOGIN,
                    getLoginResult(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, 30))), loginData.getCallback());
            return;
        }
        ((WebLoginController) delegate).setPage(new WebPageView(activity, loginType != LoginType.PN));
        View pageView = ((WebLoginController) delegate).createView(R.layout.netease_mpay_oversea__web, null, new WebLoginCallback(this));
        if (pageView != null) {
            activity.setContentView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Layout adjustment errors are swallowed so the page still shows with its default
            // layout.
            try {
                ViewUtil.adjustWebLayoutForView(activity, pageView);
            } catch (Throwable e) {
                //ignore
            }
        }

        // A null view (empty login URL or no page) or a delegate whose show() returns false ends
        // the flow with the same failure result as above.
        if (pageView == null || !delegate.show()) {
            loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType != null ? loginData.loginType : com.netease.mpay.oversea.platform.LoginType.LOGIN,
                    getLoginResult(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, 30))), loginData.getCallback());
        }
    }

    @Override
    public void onWindowFocus(boolean focus) {
        if (focus) {
            try {
                ViewUtil.adjustWebLayout(activity);
                if (progressDialog == null) {
                    progressDialog = SoftInputResizer.attach(activity, new SoftInputResizer.LayoutChangeListener() {
                        @Override
                        public void onLayoutChanged(boolean showInputState) {
                            // Only a keyboard-shown change refocuses the web view; hiding the
                            // keyboard does nothing.
                            if (showInputState) {
                                ((WebLoginController) delegate).resumePage();
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                //ignore
            }
        }
        // The delegate is told about every focus change, even when attaching the resizer failed.
        if (delegate != null) {
            delegate.onWindowFocusChanged(focus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (delegate != null) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
    }
}
