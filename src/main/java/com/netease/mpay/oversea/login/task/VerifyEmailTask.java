/*
 * Submits an email and verification code to the verify endpoint, whose response is parsed into a
 * LoginResult2 holding a ticket. The op code comes from UpdatePasswordRequest's constants.
 * setPassword picks 1 and stores a password, withOpTypeTwo picks 2, and setUserCredentials picks 3
 * and stores user id and token. The last call decides opType, but fields from earlier calls stay
 * set. With no call at all, opType stays 0.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.task.request.UpdatePasswordRequest;
import com.netease.mpay.oversea.login.task.request.VerifyEmailRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.platform.LoginType;

public class VerifyEmailTask extends BaseRequestTask<LoginResult2> {
        private int opType;
        private String email;
        private String password;
        private String verifyCode;
        private String userId;
        private String token;
        private LoginType scene;
        public VerifyEmailTask(Activity activity,String email,String verifyCode,LoginType scene, ApiCallback<LoginResult2> callback) {
            super(activity, SdkContext.getInstance().getGameId(), "", callback);
            this.email = email;
            this.verifyCode = verifyCode;
            this.scene = scene;
        }

        /**
         * The password is sent only while opType is 1 and the password is non-empty. For example,
         * calling setPassword then withOpTypeTwo drops it from the request.
         */
        public VerifyEmailTask setPassword(String password){
            this.opType = UpdatePasswordRequest.opTypeOne();
            this.password = password;
            return this;
        }

        /**
         * user_id and token are sent whenever userId is non-empty, whatever the final op type.
         */
        public VerifyEmailTask setUserCredentials(String userId,String token){
            this.opType = UpdatePasswordRequest.opTypeThree();
            this.userId = userId;
            this.token = token;
            return this;
        }

        @Override
        protected LoginResult2 doRequest(Callback2 callback) throws ApiException2 {
            String deviceId = callback.getDevice().deviceId;

            // The device id comes from the callback when the request runs, and every stored field
            // is passed even if it is unset.
            return new ApiClient<LoginResult2>(activity, gameId, callback).execute(new VerifyEmailRequest(deviceId, email, password, opType,verifyCode,userId,token, scene));
        }

        public VerifyEmailTask withOpTypeTwo(){
            this.opType = UpdatePasswordRequest.opTypeTwo();
            return this;
        }

}
