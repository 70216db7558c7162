/*
 * Adapts token-login results to the web flow: loaded account data goes to the controller's
 * onLoginResponse, while a missing account and each of the three error callbacks go to
 * WebLoginCallback.onError2 with code 10001. onError2 shows the page's progress and passes the
 * error on to the controller's forwardError.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

class LoginResultCallback implements PageCallback {

    final WebLoginCallback outer;

    LoginResultCallback(WebLoginCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onDataLoaded(String loginData, AccountInfo2 accountInfo2, boolean isGuest) {
        if (accountInfo2 == null) {
            outer.onError2(10001, new ErrorInfo(10001, ""));
        } else {
            ((WebLoginController) outer.owner.delegate).onLoginResponse(accountInfo2);
        }
    }

    @Override
    public void onItemChanged(ErrorInfo rawErrorInfo) {
        outer.onError2(10001, rawErrorInfo);
    }

    @Override
    public void onItemUpdated(int code, ErrorInfo rawErrorInfo) {
        outer.onError2(10001, rawErrorInfo);
    }

    @Override
    public void onItemRemoved(ErrorInfo rawErrorInfo) {
        outer.onError2(10001, rawErrorInfo);
    }
}
