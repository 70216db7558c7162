/*
 * Fetches a security email ticket. The constructor only hands its arguments to the base task.
 * setParams then fills in user id, token and email, and doRequest sends them with the callback
 * info's device id through a SecurityEmailTicketRequest.
 */
package com.netease.mpay.oversea.verify.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.verify.request.SecurityEmailTicketRequest;

public class SecurityEmailTicketTask extends BaseRequestTask<LoginResult2> {
    private String userId;
    private String token;
    private String email;

    public SecurityEmailTicketTask(Activity context, String tag, String userId, ApiCallback<LoginResult2> handler) {
        super(context, tag, userId, handler);
    }

    /**
     * Must be called before the task executes; otherwise all three fields stay null and the
     * request sends only device_id. Returns this so it can be chained onto the constructor.
     */
    public SecurityEmailTicketTask setParams(String userId, String token, String email) {
        this.userId = userId;
        this.token = token;
        this.email = email;
        return this;
    }

    @Override
    protected LoginResult2 doRequest(Callback2 cbInfo) throws ApiException2 {
        return new ApiClient<LoginResult2>(activity, gameId, cbInfo).execute(
                new SecurityEmailTicketRequest(email, cbInfo.getDevice().deviceId, userId, token)
        );

    }
}
