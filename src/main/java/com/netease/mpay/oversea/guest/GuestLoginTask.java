/*
 * Runs a guest login through the shared LoginTask2 flow, with the game id from SdkContext and a
 * GuestLoginRequest as the network step.
 */
package com.netease.mpay.oversea.guest;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.ui.presenter.PageCallback;

public class GuestLoginTask extends LoginTask2 {
    public GuestLoginTask(Activity activity, LoginParams loginParams, PageCallback uiCallback) {
        super(activity, SdkContext.getInstance().getGameId(), loginParams, false, uiCallback);
    }

    /**
     * The device id from the callback becomes accountId and is also sent as device_id. Any
     * ApiException2 from ApiClient propagates to LoginTask2.
     */
    @Override
    protected AccountInfo2 requestLogin(BaseRequestTask.Callback2 callback) throws ApiException2 {
        String deviceId = callback.getDevice().deviceId;
        accountId = deviceId;
        return new ApiClient<AccountInfo2>(activity, gameId, callback).execute(new GuestLoginRequest(deviceId));
    }

}
