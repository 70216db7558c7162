/*
 * Sends a list of account credentials together with the device id in one session request, and
 * returns the server's reply as an AccountListParser.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.boltrend.AccountCredential;
import com.netease.mpay.oversea.account.model.AccountListParser;
import com.netease.mpay.oversea.account.request.BcSessionRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;

import java.util.List;

public class ItemListTask extends BaseRequestTask<AccountListParser> {

    /**
     * The list is kept by reference, not copied, so changes the caller makes before doRequest runs
     * reach the request.
     */
    private List<AccountCredential> items;

    public ItemListTask(Activity activity, String baseUrl, List<AccountCredential> items, ApiCallback<AccountListParser> callback) {
        super(activity, baseUrl, null, callback);
        this.items = items;
    }

    @Override
    protected AccountListParser doRequest(Callback2 env2) throws ApiException2 {

        // The device id comes from the environment passed in when the request runs, not from
        // construction.
        String deviceId = env2.getDevice().deviceId;

        return new ApiClient<AccountListParser>(activity, gameId, env2)
                .execute(new BcSessionRequest(deviceId, items));

    }
}
