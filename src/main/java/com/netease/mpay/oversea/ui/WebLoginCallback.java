/*
 * Receives events from the WebPageView and turns them into controller calls. Closes become a
 * LOGIN_CANCEL failure, errors go to forwardError, account responses go to onLoginResponse, and a
 * PN login token starts the migration dialog on the UI thread. onClose and onError2 both call
 * reloadPage first, and startPnMigration runs a PN token login whose results come back through
 * LoginResultCallback.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.TokenLoginTask;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.thirdapi.LoginFailure;

class WebLoginCallback implements WebPageView.WebPageListener {

    final LoginPageDelegate owner;

    WebLoginCallback(LoginPageDelegate outer) {
        owner = outer;
    }

    @Override
    public void onPNLogin(final String token) {
        // The dialog is built on the UI thread via runOnUiThread, whatever thread reported the
        // token.
        owner.activity.runOnUiThread(new PnMigrationRunnable(this, token));
    }

    @Override
    public void onClose() {
        ((WebLoginController) owner.delegate).reloadPage();
        owner.delegate.onApiLoginFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL));
    }

    @Override
    public void onError2(int code, ErrorInfo rawErrorInfo) {
        ((WebLoginController) owner.delegate).reloadPage();
        owner.delegate.forwardError(code, rawErrorInfo);
    }

    @Override
    public void onVerify(String password) {
    }

    @Override
    public void onLogin(String account, AccountInfo2 accountInfo2) {
        if (accountInfo2 == null) {
            // A null account is treated as a failure with generic code 10001 and an empty message.
            onError2(10001, new ErrorInfo(10001, ""));
        } else {
            ((WebLoginController) owner.delegate).onLoginResponse(accountInfo2);
        }
    }

    final void startPnMigration(String token) {
        // The last stored user's uid is passed into the PN token login, or null when no user is
        // stored.
        LoginInfo lastUser = new AccountLoader(owner.activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        TokenLoginTask task = new TokenLoginTask(owner.activity, LoginParams.create(LoginType.PN, null, null, null, lastUser != null ? lastUser.uid : null, true, owner.loginData.loginType, null), token, new LoginResultCallback(this));
        task.execute();
    }
}
