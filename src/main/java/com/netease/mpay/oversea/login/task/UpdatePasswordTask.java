package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.UpdatePasswordRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.api.ApiResult;
import com.netease.mpay.oversea.platform.LoginScene;

public class UpdatePasswordTask extends BaseRequestTask<ApiResult> {
        private int opType;
        private String password;
        private String ticket;
        private LoginScene scene;
        public UpdatePasswordTask(Activity activity, String password, String ticket, LoginScene scene, ApiCallback<ApiResult> callback) {
            super(activity, SdkContext.getInstance().getGameId(), "", callback);
            this.password = password;
            this.ticket = ticket;
            this.scene = scene;
        }

        @Override
        protected ApiResult buildRequest(RequestContext callback) throws ApiException {
            String deviceId = callback.getDevice().id;
            return new ApiClient<ApiResult>(activity, gameId, callback).execute(new UpdatePasswordRequest(deviceId, password, ticket, opType, scene));
        }

        public UpdatePasswordTask withOpTypeThree(){
            this.opType = UpdatePasswordRequest.opTypeThree();
            return this;
        }

        public UpdatePasswordTask withOpTypeTwo(){
            this.opType = UpdatePasswordRequest.opTypeTwo();
            return this;
        }

}
