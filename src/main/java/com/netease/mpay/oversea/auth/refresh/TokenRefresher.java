/*
 * Renews the session of the account saved on the device. The constructor loads the current
 * LoginInfo once through AccountLoader for the SDK's game id. refresh sends that uid and token as
 * a TOKEN-type REFRESH login through LoginTask2, then re-reads the stored account. It reports a
 * User built from the server result, or a failure or logout, to the RefreshCallback.
 */
package com.netease.mpay.oversea.auth.refresh;

import android.app.Activity;

import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

import java.util.ArrayList;

public class TokenRefresher {

    protected LoginInfo currentAccount;
    protected Activity activity;

    public TokenRefresher(Activity activity) {
        this.activity = activity;
        // If this yields null, every later refresh call reports failure without sending a request.
        currentAccount = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
    }

    /**
     * The callback may be null, and every path checks it before calling.
     */
    public void refresh(RefreshCallback callback) {
        if (currentAccount == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("user_id", currentAccount.uid));
        params.add(new KeyValueParam("token", currentAccount.token));
        // account_type is left out for UNKNOWN and otherwise sent as the decimal code string, so a
        // code of 3 is sent as "3".
        if (currentAccount.loginType != LoginType.UNKNOWN) {
            params.add(new KeyValueParam("account_type", currentAccount.loginType.getCode() + ""));
        }
        LoginParams refreshParams = LoginParams.create(LoginType.TOKEN, currentAccount.account, null, null,
                null, true, com.netease.mpay.oversea.platform.LoginType.REFRESH, params);
        LoginTask2 task = new LoginTask2(activity, SdkContext.getInstance().getGameId(), refreshParams, false, new PageCallback() {
            @Override
            public void onDataLoaded(String gameId, AccountInfo2 userInfo, boolean minorEnabled) {
                // Re-read after success so the account name and login type come from the saved
                // record instead of the state loaded earlier. Later refresh calls on this object
                // use this reloaded value.
                currentAccount = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
                if (currentAccount != null) {
                    // The saved login type replaces the one in the server result, so the mapped
                    // code in the User comes from the stored account.
                    userInfo.loginType = currentAccount.loginType;
                }
                if (callback != null) {
                    // When nothing is stored, the User carries a null account name.
                    callback.onSuccess(new User(userInfo.id, userInfo.loginToken, currentAccount != null ? currentAccount.account : null,
                            userInfo.loginType.getMappedCode(), gameId, userInfo.securityEmail, userInfo.minorStatus,
                            userInfo.isoCode, LoginType.toCodes(userInfo.boundAccountTypes), userInfo.boundAccountIds));
                }
            }

            @Override
            public void onItemRemoved(ErrorInfo errorInfo) {
                // Both error outcomes map to onFailure, and only onItemChanged maps to onLogout.
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onItemUpdated(int i, ErrorInfo errorInfo) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onItemChanged(ErrorInfo errorInfo) {
                if (callback != null) {
                    callback.onLogout();
                }
            }
        });
        task.execute();
    }
}
