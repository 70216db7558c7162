/*
 * Asks the server for a login code for one login channel on the current device and returns the
 * reply as a StringPair.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.account.model.StringPair;
import com.netease.mpay.oversea.account.request.LoginCodeRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;

public class ChannelTask extends BaseRequestTask<StringPair> {

    private LoginType channel;

    public ChannelTask(Activity activity, String baseUrl, LoginType channel, ApiCallback callback) {
        // A null user name goes to the base task, and unlike AccountTask no loading dialog is set
        // here.
        super(activity, baseUrl, null, callback);
        this.channel = channel;
    }

    @Override
    protected StringPair doRequest(Callback2 env2) throws ApiException2 {
        // The channel is sent as given, since this constructor does not replace null with a
        // default the way LoginTask does.
        return new ApiClient<StringPair>(activity, gameId, env2)
                .execute(new LoginCodeRequest(env2.getDevice().deviceId, channel));
    }
}
