/*
 * Sends a new password together with a ticket to the update-password endpoint through ApiClient.
 * The op type is set by withOpTypeTwo or withOpTypeThree, whichever is called last. If neither is
 * called, opType stays 0. The device id is taken from the callback's device info when the request
 * runs, not at construction.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.UpdatePasswordRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.platform.LoginType;

public class UpdatePasswordTask extends BaseRequestTask<LoginResult2> {
        private int opType;
        private String password;
        private String ticket;
        private LoginType scene;
        public UpdatePasswordTask(Activity activity, String password, String ticket, LoginType scene, ApiCallback<LoginResult2> callback) {
            super(activity, SdkContext.getInstance().getGameId(), "", callback);
            this.password = password;
            this.ticket = ticket;
            this.scene = scene;
        }

        @Override
        protected LoginResult2 doRequest(Callback2 callback) throws ApiException2 {
            String deviceId = callback.getDevice().deviceId;
            // The password, ticket and scene are passed unchanged; they are not checked here.
            return new ApiClient<LoginResult2>(activity, gameId, callback).execute(new UpdatePasswordRequest(deviceId, password, ticket, opType, scene));
        }

        /**
         * Both setters return this so they can be chained after the constructor.
         */
        public UpdatePasswordTask withOpTypeThree(){
            this.opType = UpdatePasswordRequest.opTypeThree();
            return this;
        }

        public UpdatePasswordTask withOpTypeTwo(){
            this.opType = UpdatePasswordRequest.opTypeTwo();
            return this;
        }

}
