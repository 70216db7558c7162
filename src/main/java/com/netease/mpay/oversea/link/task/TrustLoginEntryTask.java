/*
 * Clears the stored login's device status and then asks the server for a trust-login entry using
 * the stored uid and token. doRequest reads the saved LoginInfo, sets deviceStatus to 0 and writes
 * it back. Only after that does it build and execute the TrustLoginEntryRequest and return its
 * LoginResult2.
 */
package com.netease.mpay.oversea.link.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.link.request.TrustLoginEntryRequest;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;

public class TrustLoginEntryTask extends BaseRequestTask<LoginResult2> {

    public TrustLoginEntryTask(Activity activity, ApiCallback<LoginResult2> callback) {
        super(activity, SdkContext.getInstance().getGameId(), null, callback);
    }

    @Override
    protected LoginResult2 doRequest(Callback2 callback2) throws ApiException2 {
        LoginInfo info = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        // The reset is saved before the network call, so it stays saved even if the request then
        // throws ApiException2.
        info.deviceStatus = 0;
        new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().saveLoginInfo(info);
        final TrustLoginEntryRequest request = new TrustLoginEntryRequest(callback2.getDevice().deviceId, info.uid, info.token);
        LoginResult2 loginResult2 = new ApiClient<LoginResult2>(activity, gameId, callback2).execute(request);
        return loginResult2;
    }


}
