/*
 * Builds a SendEmailCodeRequest and runs it through ApiClient to have a verification code emailed.
 * The constructor stores the email, scene and persist flag. One of configure, withOpTypeOne or
 * withOpTypeTwo then sets the op type, and the last call wins. If none is called, opType stays 0
 * and is sent as "0". The device id is read from the callback only when doRequest runs.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.SendEmailCodeRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.platform.LoginType;

public class SendEmailCodeTask extends BaseRequestTask<LoginResult2> {
    private int opType;
    private String email;
    private LoginType scene;
    private String userId;
    private String token;
    private boolean persistResult;
    public SendEmailCodeTask(Activity activity, String account,LoginType scene, boolean persistResult, ApiCallback<LoginResult2> callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
        this.email = account;
        this.scene = scene;
        this.persistResult = persistResult;
    }

    /**
     * Sets op type 3 and stores user id and token. The request sends both only when userId is
     * non-empty.
     */
    public SendEmailCodeTask configure(String userId,String token) {
        this.opType = SendEmailCodeRequest.opTypeThree();
        this.userId = userId;
        this.token = token;
        return this;
    }

    @Override
    protected LoginResult2 doRequest(Callback2 callback) throws ApiException2 {
        String deviceId = callback.getDevice().deviceId;
        // The persist flag is copied onto the callback before executing, so the callback has it
        // when it handles the result.
        callback.persistResult = persistResult;
        return new ApiClient<LoginResult2>(activity, gameId, callback).execute(new SendEmailCodeRequest(deviceId, email, opType,userId,token,scene));
    }

    /**
     * Each setter returns this for chaining, for example new
     * SendEmailCodeTask(...).withOpTypeOne().
     */
    public SendEmailCodeTask withOpTypeOne(){
        this.opType = SendEmailCodeRequest.opTypeOne();
        return this;
    }

    public SendEmailCodeTask withOpTypeTwo(){
        this.opType = SendEmailCodeRequest.opTypeTwo();
        return this;
    }

}
