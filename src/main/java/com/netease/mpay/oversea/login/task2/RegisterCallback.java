/*
 * Receives the outcome of the page LoginCallback.onSuccess opens for minor status 300, and either
 * completes the login with the returned minor status and ISO code or reports an error through the
 * outer callback under the original task's message id.
 */
package com.netease.mpay.oversea.login.task2;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;
import com.netease.mpay.oversea.net.ErrorInfo;

class RegisterCallback extends com.netease.mpay.oversea.loginpage.LoginCallback {
    final LoginCallback outer;
    final AccountInfo2 accountInfo;

    RegisterCallback(LoginCallback outer, AccountInfo2 accountInfo) {
        this.outer = outer;
        this.accountInfo = accountInfo;
    }

    @Override
    public void onDataReady(String ucid, String token, UpdateBirthdayResult data) {
        // Token and ucid go to the tracker before the null check, so they are recorded even when
        // data is missing.
        SdkContext.getSessionState().getTracker().token = token;
        SdkContext.getSessionState().getTracker().ucid = ucid;

        if (data == null) {
            outer.onErrorCode(outer.taskResult.messageId, new ErrorInfo(10001, ""));
            return;
        }

        accountInfo.minorStatus = data.minorStatus;
        accountInfo.isoCode = data.isoCode;

        outer.applyLoginSuccess(accountInfo);
    }

    @Override
    public void onFailure(int errorCode, String reason, int aspect) {
        outer.onErrorCode(outer.taskResult.messageId, new ErrorInfo(errorCode, reason));
    }
}
