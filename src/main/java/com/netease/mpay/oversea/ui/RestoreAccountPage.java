/*
 * Restores a linked account by logging in with the LINK_RESTORE_ACCOUNT_PGS type. The access token
 * from the third-party step is sent as an auth code, together with the linked account's platform
 * code and its first user id. Every outcome goes to the result handler, which finishes with a
 * success result flagged as a link restore or with a RestoreFailedResult.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

import java.util.ArrayList;
import java.util.List;

public class RestoreAccountPage extends LoginPresenter {
    public RestoreAccountPage(Activity activity, PageManager viewCallback, TransmissionData.LoginData loginData, LoginResultHandler resultCallback) {
        super(activity, viewCallback, LoginType.LINK_RESTORE_ACCOUNT_PGS, loginData, resultCallback);
    }

    @Override
    protected void startLoginTask(String thirdId, String accessToken) {
        final LinkAccountInfo existAccount = LinkAccount.getInstance().getAccount();
        // A null account or one with no user ids cannot be restored, so the flow fails at once
        // with code 10010 and an empty message.
        if (existAccount == null || existAccount.userIds.isEmpty()) {
            resultCallback.finishWithResult(new LoginResultHandler.RestoreFailedResult(loginData.loginType, new ErrorInfo(10010, "")), loginData.getCallback());
            return;
        }

        // Extra params are auth_code from accessToken, alias_type as the decimal platform code,
        // and user_id as the first linked id; thirdId is not used.
        List<RequestParam> extras = new ArrayList<>();
        extras.add(new KeyValueParam("auth_code", accessToken));
        extras.add(new KeyValueParam("alias_type", String.valueOf(existAccount.platform.getCode())));
        extras.add(new KeyValueParam("user_id", existAccount.userIds.get(0)));
        // Only the first user id is used, both as a param and as the login uid; the token fields
        // of the params are null.
        LoginTask2 task = new LoginTask2(activity, SdkContext.getInstance().getGameId(),
                com.netease.mpay.oversea.platform.LoginParams.create(LoginType.LINK_RESTORE_ACCOUNT_PGS, null, null, null, existAccount.userIds.get(0), true, loginData.loginType, extras), false, new PageCallback() {
            @Override
            public void onDataLoaded(String currentUserId, AccountInfo2 info, boolean isGuest) {
                // The success result is marked as a link restore and carries the account's tag as
                // extra info.
                LoginResultHandler.LoginSuccessResult result = new LoginResultHandler.LoginSuccessResult(loginData.loginType, currentUserId, info);
                result.linkRestoreAccount = true;
                result.extraInfo = info.tag;
                resultCallback.finishWithResult(result, loginData.getCallback());
            }

            @Override
            public void onItemRemoved(ErrorInfo errorInfo) {
                resultCallback.finishWithResult(new LoginResultHandler.RestoreFailedResult(loginData.loginType, errorInfo), loginData.getCallback());

            }

            @Override
            public void onItemUpdated(int messageId, ErrorInfo errorInfo) {
                resultCallback.finishWithResult(new LoginResultHandler.RestoreFailedResult(loginData.loginType, errorInfo), loginData.getCallback());

            }

            @Override
            public void onItemChanged(ErrorInfo errorInfo) {
                // Unlike the other failure callbacks, this one also clears canAutoLogin for the
                // session. It fills an empty message with the login-expired string.
                SdkContext.getSessionState().canAutoLogin.set(false);
                if (TextUtils.isEmpty(errorInfo.message)) {
                    errorInfo.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_expired);
                }
                resultCallback.finishWithResult(new LoginResultHandler.RestoreFailedResult(loginData.loginType, errorInfo), loginData.getCallback());
            }
        });
        task.execute();
    }

    @Override
    public ErrorInfo buildLoginError(LoginFailure thirdApiLoginFailure) {
        // Every third-party failure becomes a default ErrorInfo, whatever failure is passed in.
        return new ErrorInfo();
    }
}
