/*
 * A LoginTask2 that logs in with a token by sending a MigrateAccountRequest instead of the default
 * login request. It passes the SDK's game id and true to the base task, and keeps the token for
 * the request.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.MigrateAccountRequest;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

public class TokenLoginTask extends LoginTask2 {

    private String token;

    public TokenLoginTask(Activity activity,
                          LoginParams request,
                          String token, PageCallback pageCallback) {

        super(activity, SdkContext.getInstance().getGameId(), request, true, pageCallback);
        this.token = token;
    }

    @Override
    protected AccountInfo2 requestLogin(BaseRequestTask.Callback2 callback) throws ApiException2 {
        // accountId, gameId and request are inherited from LoginTask2; any ApiException2
        // propagates to the base task.
        return new ApiClient<>(activity, gameId, callback).execute(new MigrateAccountRequest(accountId, token, request));
    }
}
