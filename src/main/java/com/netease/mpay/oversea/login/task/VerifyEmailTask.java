package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.UpdatePasswordRequest;
import com.netease.mpay.oversea.login.task.request.VerifyEmailRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.api.ApiResult;
import com.netease.mpay.oversea.platform.LoginScene;

public class VerifyEmailTask extends BaseRequestTask<ApiResult> {
        private int opType;
        private String email;
        private String password;
        private String verifyCode;
        private String userId;
        private String token;
        private LoginScene scene;
        public VerifyEmailTask(Activity activity,String email,String verifyCode,LoginScene scene, ApiCallback<ApiResult> callback) {
            super(activity, SdkContext.getInstance().getGameId(), "", callback);
            this.email = email;
            this.verifyCode = verifyCode;
            this.scene = scene;
        }

        public VerifyEmailTask setPassword(String password){
            this.opType = UpdatePasswordRequest.opTypeOne();
            this.password = password;
            return this;
        }

        public VerifyEmailTask setUserCredentials(String userId,String token){
            this.opType = UpdatePasswordRequest.opTypeThree();
            this.userId = userId;
            this.token = token;
            return this;
        }

        @Override
        protected ApiResult buildRequest(RequestContext callback) throws ApiException {
            String deviceId = callback.getDevice().id;

            return new ApiClient<ApiResult>(activity, gameId, callback).execute(new VerifyEmailRequest(deviceId, email, password, opType,verifyCode,userId,token, scene));
        }

        public VerifyEmailTask withOpTypeTwo(){
            this.opType = UpdatePasswordRequest.opTypeTwo();
            return this;
        }

}
