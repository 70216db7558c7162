/*
 * Sends a verification code for security email flows. The constructor fixes the user id and token,
 * and a chained send method sets the email and a mode, with the last call winning. doRequest
 * forwards the mode as op_type in a SendSecurityEmailCodeRequest along with the device id from the
 * callback info.
 */
package com.netease.mpay.oversea.verify.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.verify.request.SendSecurityEmailCodeRequest;

public class SendSecurityEmailCodeTask extends BaseRequestTask<LoginResult2> {
    /**
     * Mode per method: sendForBind 1, sendForNewEmail 2, sendForModify 3, sendForRecover 4,
     * sendForUnbind 5, sendForMigrateSetup 8, sendForMigrateVerify 9, sendForUnbindSetup 10,
     * sendForUnbindVerify 11; it stays 0 if none ran.
     */
    private int mode;
    private String userId;
    private String token;
    private String email;

    public SendSecurityEmailCodeTask(Activity context, String tag, String userId, String token,
                                     BaseLoginHandler<LoginResult2> handler) {
        super(context, tag, userId, handler);
        this.userId = userId;
        this.token = token;
    }


    /**
     * Each send method returns this for chaining and overwrites whatever email and mode an earlier
     * call set.
     */
    public SendSecurityEmailCodeTask sendForBind(String email) {
        this.email = email;
        mode = 1;
        return this;
    }

    public SendSecurityEmailCodeTask sendForMigrateSetup(String email) {
        this.email = email;
        mode = 8;
        return this;
    }

    public SendSecurityEmailCodeTask sendForUnbindSetup(String email) {
        this.email = email;
        mode = 10;
        return this;
    }

    public SendSecurityEmailCodeTask sendForNewEmail(String email) {
        this.email = email;
        mode = 2;
        return this;
    }

    public SendSecurityEmailCodeTask sendForModify(String email) {
        this.email = email;
        mode = 3;
        return this;
    }

    public SendSecurityEmailCodeTask sendForRecover(String email) {
        this.email = email;
        mode = 4;
        return this;
    }

    public SendSecurityEmailCodeTask sendForUnbind(String email) {
        this.email = email;
        mode = 5;
        return this;
    }

    public SendSecurityEmailCodeTask sendForMigrateVerify(String email) {
        this.email = email;
        mode = 9;
        return this;
    }


    public SendSecurityEmailCodeTask sendForUnbindVerify(String email) {
        this.email = email;
        mode = 11;
        return this;
    }


    @Override
    protected LoginResult2 doRequest(Callback2 cbInfo) throws ApiException2 {
        // Token and user id come from construction, so they are the same whichever mode was
        // chosen; only the email and op_type vary.
        return new ApiClient<LoginResult2>(activity, gameId, cbInfo).execute(
                new SendSecurityEmailCodeRequest(mode, email, cbInfo.getDevice().deviceId, userId, token)
        );
    }
}
