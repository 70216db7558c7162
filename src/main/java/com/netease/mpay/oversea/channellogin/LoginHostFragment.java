/*
 * Hosts one channel-specific login presenter inside a page. createView picks a presenter from the
 * login data's channel and starts it with show(). If there is no presenter, or show() returns
 * false, it finishes the loading dialog with a failed-login result. After that, the page passes
 * visibility, back presses, touches, activity results and lifecycle calls on to the presenter held
 * in loginView, and each of these does nothing while that field is null.
 */
package com.netease.mpay.oversea.channellogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.ui.EmailLoginPage;
import com.netease.mpay.oversea.ui.GoogleLoginDelegate;
import com.netease.mpay.oversea.ui.GuestLogin;
import com.netease.mpay.oversea.ui.LoginPresenter;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.TokenLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.LoginResultHandler.CancelResult;
import com.netease.mpay.oversea.ui.page.BasePage;

public class LoginHostFragment extends BasePage {

    /**
     * Set in createView, so it is null before the view is created; every forwarding method checks
     * it before use.
     */
    protected LoginPresenter loginView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.netease_mpay_oversea__loading_layout, container, false);

        CancelResult res = new CancelResult(LoginType.LOGIN_BIND);
        ThirdPartyAuthManager.getLoginTypeName(activity, loginData.getChannel());

        loginView = createLoginView(activity, loginData);
        if (null == loginView || !loginView.show()) {
            // no presenter for this channel, or it could not start: report a failed login
            res = new CancelResult(loginData.loginType == null ? LoginType.LOGIN : loginData.loginType, toLoginResult(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED, 30)));
            // The result carries the data's login type, or LoginType.LOGIN when it is unset, and
            // an ErrorInfo that the presenter builds from a LOGIN_FAILED failure; with no
            // presenter it carries a blank ErrorInfo instead.
            loadingDialog.finishWithResult(res, loginData.getCallback());
        }

        // The loading layout is returned on both the success and the failure path.
        return root;
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        if (null != loginView) {
            loginView.onWindowFocusChanged(visibility);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (null != loginView) {
            return loginView.onBackPressed();
        }
        return false;
    }

    @Override
    public void destroy() {
        if (null != loginView) {
            // Tearing the page down only pauses the presenter; nothing else is released here.
            loginView.onPause();
        }
    }

    @Override
    public void resume() {
        if (null != loginView) {
            loginView.onResume();
        }
    }

    @Override
    public void dispatchTouch(MotionEvent motionEvent) {
        if (null != loginView) {
            loginView.onTouchEvent(motionEvent);
        }
    }

    /**
     * Google, token, guest, email and passport channels each get their own presenter class; any
     * other channel falls back to a generic LoginPresenter that is also given the channel
     * explicitly. Every branch gets the same pageManager and loadingDialog.
     */
    public LoginPresenter createLoginView(Activity activityX, TransmissionData.LoginData loginData) {
        switch (loginData.channel) {
            case GOOGLE:
                return new GoogleLoginDelegate(activityX, pageManager, loginData, loadingDialog);
            case TOKEN:
                return new TokenLoginPage(activityX, pageManager,loginData,loadingDialog);
            case GUEST:
                return new GuestLogin(activityX, pageManager, loginData, loadingDialog);
            case NT_EMAIL:
                return new EmailLoginPage(activityX, pageManager, loginData, loadingDialog);
            case NT_PASSPORT:
                return new PassportLoginPage(activityX, pageManager, loginData, loadingDialog);
            default:
                return new LoginPresenter(activityX, pageManager, loginData.getChannel(), loginData, loadingDialog);
        }
    }

    /**
     * Lets the active presenter turn the failure into an ErrorInfo; without one a new empty
     * ErrorInfo is returned, so callers never receive null.
     */
    protected ErrorInfo toLoginResult(LoginFailure failure) {
        if (null != loginView) {
            return loginView.buildLoginError(failure);
        } else {
            return new ErrorInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != loginView){
            loginView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getPageName() {
        // This page reports no name.
        return null;
    }

}
