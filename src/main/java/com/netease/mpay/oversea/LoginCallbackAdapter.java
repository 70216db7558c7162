/*
 * Abstract base for MpayLoginCallback that gives every callback shown here an empty body, so
 * subclasses override only those they need. It also carries a keepAlive flag, which defaults to
 * false.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.account.model.AccountInfo2;

public abstract class LoginCallbackAdapter implements MpayLoginCallback {

    private boolean keepAlive = false;

    /**
     * Returns this so the flag can be set inline when the adapter is created.
     */
    public LoginCallbackAdapter setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void onLoginSuccess2(String accountId, User user) {

    }

    public void onLoginResult(AccountInfo2 accountInfo) {

    }

    public void onLoginCancel() {

    }

    public void onLoginError(int loginType, String maskedId, int errorCode) {

    }


    public void onLoginStatus(LoginInfo loginInfo) {

    }

}
