package com.netease.mpay.oversea.link.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.http.ApiCallback;
import com.netease.mpay.oversea.http.ApiClient;
import com.netease.mpay.oversea.http.ApiException2;
import com.netease.mpay.oversea.http.BaseRequestTask;
import com.netease.mpay.oversea.http.api.LoginResult2;
import com.netease.mpay.oversea.link.request.TrustLoginEntryRequest;
import com.netease.mpay.oversea.login.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;

public class TrustLoginEntryTask extends BaseRequestTask<LoginResult2> {

    public TrustLoginEntryTask(Activity activity, ApiCallback<LoginResult2> callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
    }

    @Override
    protected LoginResult2 performRequest(Callback2 callback2) throws ApiException2 {
        LoginInfo info = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getAccountStore().loadCurrent();
        info.status = 0;
        new AccountLoader(activity, SdkContext.getInstance().getGameId()).getAccountStore().saveCurrent(info);
        final TrustLoginEntryRequest request = new TrustLoginEntryRequest(callback2.getDevice().id, info.userId, info.token);
        LoginResult2 loginResult2 = new ApiClient<LoginResult2>(activity, gameId, callback2).execute(request);
        return loginResult2;
    }


}
