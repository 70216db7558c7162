package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.SendEmailCodeRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.api.ApiResult;
import com.netease.mpay.oversea.platform.LoginScene;

public class SendEmailCodeTask extends BaseRequestTask<ApiResult> {
    private int opType;
    private String email;
    private LoginScene scene;
    private String userId;
    private String token;
    private boolean persistResult;
    public SendEmailCodeTask(Activity activity, String account,LoginScene scene, boolean persistResult, ApiCallback<ApiResult> callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
        this.email = account;
        this.scene = scene;
        this.persistResult = persistResult;
    }

    public SendEmailCodeTask configure(String userId,String token) {
        this.opType = SendEmailCodeRequest.opTypeThree();
        this.userId = userId;
        this.token = token;
        return this;
    }

    @Override
    protected ApiResult buildRequest(RequestContext callback) throws ApiException {
        String deviceId = callback.getDevice().id;
        callback.persistResult = persistResult;
        return new ApiClient<ApiResult>(activity, gameId, callback).execute(new SendEmailCodeRequest(deviceId, email, opType,userId,token,scene));
    }

    public SendEmailCodeTask withOpTypeOne(){
        this.opType = SendEmailCodeRequest.opTypeOne();
        return this;
    }

    public SendEmailCodeTask withOpTypeTwo(){
        this.opType = SendEmailCodeRequest.opTypeTwo();
        return this;
    }

}
