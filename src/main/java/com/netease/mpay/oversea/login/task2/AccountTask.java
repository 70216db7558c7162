/*
 * Sends a guest migrate-code request for the current device with a nickname and password, and
 * yields the server's LoginResult2 through the callback given to the base task. The constructor
 * sets the loading dialog and keeps the credentials that doRequest reads later.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.account.request.GuestMigrateCodeRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.widget.LoadingDialog2;

public class AccountTask extends BaseRequestTask<LoginResult2> {
    String nickname;
    String password;

    public AccountTask(Activity activity, String baseUrl, String userName, String nickname, String password, ApiCallback callback) {
        super(activity, baseUrl, userName, callback);
        // The loading dialog is set on every construction, because this constructor takes no flag
        // to turn it off.
        setLoadingDialog(LoadingDialog2.getInstance().create(activity));

        this.nickname = nickname;
        this.password = password;
    }

    @Override
    protected LoginResult2 doRequest(Callback2 env2) throws ApiException2 {
        return new ApiClient<LoginResult2>(activity, gameId, env2)
                .execute(new GuestMigrateCodeRequest(env2.getDevice().deviceId, nickname, password));
    }
}
