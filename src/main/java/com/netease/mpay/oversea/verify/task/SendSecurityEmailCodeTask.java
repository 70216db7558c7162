package com.netease.mpay.oversea.verify.task;

import android.app.Activity;

import com.netease.mpay.oversea.http.ApiClient;
import com.netease.mpay.oversea.http.ApiException2;
import com.netease.mpay.oversea.http.BaseRequestTask;
import com.netease.mpay.oversea.http.api.LoginResult2;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.verify.request.SendSecurityEmailCodeRequest;

public class SendSecurityEmailCodeTask extends BaseRequestTask<LoginResult2> {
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


    public SendSecurityEmailCodeTask setModeOne(String email) {
        this.email = email;
        mode = 1;
        return this;
    }

    public SendSecurityEmailCodeTask setModeEight(String email) {
        this.email = email;
        mode = 8;
        return this;
    }

    public SendSecurityEmailCodeTask setModeTen(String email) {
        this.email = email;
        mode = 10;
        return this;
    }

    public SendSecurityEmailCodeTask setModeTwo(String email) {
        this.email = email;
        mode = 2;
        return this;
    }

    public SendSecurityEmailCodeTask setModeThree(String email) {
        this.email = email;
        mode = 3;
        return this;
    }

    public SendSecurityEmailCodeTask setModeFour(String email) {
        this.email = email;
        mode = 4;
        return this;
    }

    public SendSecurityEmailCodeTask setModeFive(String email) {
        this.email = email;
        mode = 5;
        return this;
    }

    public SendSecurityEmailCodeTask setModeNine(String email) {
        this.email = email;
        mode = 9;
        return this;
    }


    public SendSecurityEmailCodeTask setModeEleven(String email) {
        this.email = email;
        mode = 11;
        return this;
    }


    @Override
    protected LoginResult2 doRequest(Callback2 cbInfo) throws ApiException2 {
        return new ApiClient<LoginResult2>(activity, tag, cbInfo).execute(
                new SendSecurityEmailCodeRequest(mode, email, cbInfo.getDevice().deviceId, userId, token)
        );
    }
}
