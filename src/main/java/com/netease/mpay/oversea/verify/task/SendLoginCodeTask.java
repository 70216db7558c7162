/*
 * Sends a login verification code. The constructor stores the user id and token, and a chained
 * send method picks the email and mode. doRequest passes all of them to a SendLoginCodeRequest
 * together with the callback info's device id.
 */
package com.netease.mpay.oversea.verify.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.verify.request.SendLoginCodeRequest;

public class SendLoginCodeTask extends BaseRequestTask<LoginResult2> {
    /**
     * Becomes op_type: 1 after sendForMigrate, 2 after sendForUnbind, and 0 if neither was called.
     */
    private int mode;
    private String userId;
    private String token;
    private String email;

    public SendLoginCodeTask(Activity context, String tag, String userId, String token,
                             BaseLoginHandler<LoginResult2> handler) {
        super(context, tag, userId, handler);
        this.userId = userId;
        this.token = token;
    }


    public SendLoginCodeTask sendForMigrate(String email) {
        this.email = email;
        mode = 1;
        return this;
    }

    /**
     * Returns this for chaining; calling a second send method overwrites the email and mode set by
     * the first.
     */
    public SendLoginCodeTask sendForUnbind(String email) {
        this.email = email;
        mode = 2;
        return this;
    }


    @Override
    protected LoginResult2 doRequest(Callback2 cbInfo) throws ApiException2 {
        return new ApiClient<LoginResult2>(activity, gameId, cbInfo).execute(
                new SendLoginCodeRequest(mode, email, cbInfo.getDevice().deviceId, userId, token)
        );
    }
}
