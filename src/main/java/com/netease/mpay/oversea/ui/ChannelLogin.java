/*
 * Hosts one login channel inside an activity. The constructor sets the channel layout and creates
 * the page manager in uiState, then picks a LoginPresenter subclass for the channel as delegate.
 * Lifecycle, back, focus and error-building calls are forwarded to that delegate. Activity results
 * go to the page fragment currently shown instead. uiState must exist before the delegate is
 * created, because every presenter receives it.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.channellogin.LoginPageFactory;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageManager;

public class ChannelLogin extends ActivityController {

    /**
     * Chosen once in the constructor; every forwarding method checks it for null, because a
     * subclass's createDelegate may return null.
     */
    protected LoginPresenter delegate;
    protected final LoginType loginType;
    protected TransmissionData.LoginData loginData;

    public ChannelLogin(Activity activity, LoginType channel, TransmissionData.LoginData loginData) {
        super(activity);
        activity.setContentView(R.layout.netease_mpay_oversea__channel_login);
        uiState = PageManager.createChannelLogin(activity);
        loginType = channel;
        // The channel is written into loginData first, because createDelegate switches on the
        // channel of the object passed to it.
        delegate = createDelegate(activity, loginData.setChannel(channel));
        ThirdPartyAuthManager.getLoginTypeName(activity, channel);

        // Assigned only after createDelegate returns, so createDelegate and its overrides must use
        // their parameter: this field is still null while they run.
        this.loginData = loginData;
    }

    /**
     * Channels without their own case, including UNKNOWN, fall through to a plain LoginPresenter
     * built with the same page manager and loading helper.
     */
    public LoginPresenter createDelegate(Activity activity, TransmissionData.LoginData loginData) {
        switch (loginData.channel) {
            case TOKEN:
                return new TokenLoginPage(activity, uiState, loginData, loadingHelper);
            case NT_EMAIL:
                return new EmailLoginPage(activity, uiState, loginData, loadingHelper);
            case NT_PASSPORT:
                return new PassportLoginPage(activity, uiState, loginData, loadingHelper);
            case GUEST:
                return new GuestLogin(activity, uiState, loginData, loadingHelper);
            case GOOGLE:
                return new GoogleLoginDelegate(activity, uiState, loginData, loadingHelper);
            case LINK_RESTORE_ACCOUNT_PGS:
                return new RestoreAccountPage(activity, uiState, loginData, loadingHelper);
            default:
                return new LoginPresenter(activity, uiState, loginData.getChannel(), loginData, loadingHelper);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (delegate != null) {
            return delegate.onBackPressed();
        }
        return false;
    }

    @Override
    public void onStart() {
        if (delegate != null) {
            delegate.onStart();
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
            // Activity stop is passed to the presenter as onPause; the presenter gets no separate
            // stop call.
            delegate.onPause();
        }
    }

    protected ErrorInfo getLoginResult(LoginFailure error) {
        if (delegate != null) {
            return delegate.buildLoginError(error);
        }
        // With no delegate the caller gets an empty ErrorInfo instead of a channel-specific one.
        return new ErrorInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        uiState.switchTo(LoginPageFactory.createSingleLoginPage(loginData));
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only dispatched when the current fragment is a PageFragment; otherwise they
        // are dropped.
        if (uiState != null && uiState.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchActivityResult(requestCode, resultCode, data);
        }
    }
}
