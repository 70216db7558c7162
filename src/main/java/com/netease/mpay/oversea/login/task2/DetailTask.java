/*
 * Extends LoginTask2 to send a skip-bind request built from the inherited account id and login
 * parameters, and returns the reply as AccountInfo2.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.SkipBindRequest;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

public class DetailTask extends LoginTask2 {

    public DetailTask(Activity activity, String baseUrl, LoginParams request, boolean showLoading, PageCallback callback) {
        super(activity, baseUrl, request, showLoading, callback);
        // Caching is set after the parent constructor has run, so it replaces any value the parent
        // gave it.
        cacheEnabled = true;
    }

    @Override
    protected AccountInfo2 requestLogin(Callback2 env2) throws ApiException2 {

        return new ApiClient<AccountInfo2>(activity, gameId, env2)
                .execute(new SkipBindRequest(accountId, request));
    }
}
