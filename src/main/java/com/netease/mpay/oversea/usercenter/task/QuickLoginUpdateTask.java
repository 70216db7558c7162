/*
 * Runs the quick-login update request and then mirrors the new flag into the locally stored login
 * info. The server call comes first, so if it throws, local storage is left unchanged. If the call
 * succeeds but no stored login exists, the task fails with an ApiException2 even though the server
 * already accepted the change.
 */
package com.netease.mpay.oversea.usercenter.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.usercenter.request.QuickLoginUpdateRequest;

public class QuickLoginUpdateTask extends BaseRequestTask<LoginResult2> {
        boolean quickLoginEnabled;
        String userId;
        String token;

        public QuickLoginUpdateTask(Activity activity, String appKey, String userId, String token, boolean quickLoginEnabled, ApiCallback callback) {
            // userId is passed both to the base task and to this task's own field used for the
            // request.
            super(activity, appKey, userId, callback);
            this.quickLoginEnabled = quickLoginEnabled;
            this.userId = userId;
            this.token = token;
        }

        @Override
        protected LoginResult2 doRequest(Callback2 callback2) throws ApiException2 {
            ApiClient<LoginResult2> client = new ApiClient<LoginResult2>(activity, gameId, callback2);
            LoginResult2 loginModel1 = client.execute(new QuickLoginUpdateRequest(callback2.getDevice().deviceId, userId, token, quickLoginEnabled));
            // The login info is read through a fresh AccountLoader for this activity and game id.
            LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
            if(loginInfo == null) {
                throw new ApiException2(new ErrorInfo(10001, null));
            }
            loginInfo.quickLoginEnabled = quickLoginEnabled;
            // The updated info is saved through the callback's accountLoader, not the loader it
            // was read from.
            callback2.accountLoader.query().saveLoginInfo(loginInfo);
            return loginModel1;
        }
}
