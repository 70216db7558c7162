/*
 * Runs a LinkedAccountsRequest as a BaseRequestTask. doRequest builds the request from the device
 * id supplied by Callback2 plus the auth code and platform held in linkParams. It then executes
 * the request through ApiClient and returns the list of user ids.
 */
package com.netease.mpay.oversea.link.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.link.request.LinkedAccountsRequest;

import java.util.ArrayList;

public class LinkedAccountsTask extends BaseRequestTask<ArrayList<String>> {

    private LinkAccountInfo linkParams;

    public LinkedAccountsTask(Activity activity, String gameId, LinkAccountInfo linkParams, ApiCallback<ArrayList<String>> callback) {
        super(activity, gameId, null, callback);
        this.linkParams = linkParams;
    }

    @Override
    protected ArrayList<String> doRequest(Callback2 callback2) throws ApiException2 {
        // The device id is read from callback2 when the request runs, not when the task is built.
        // linkParams must be non-null because its fields are read here.
        final LinkedAccountsRequest request = new LinkedAccountsRequest(callback2.getDevice().deviceId, linkParams.authCode, linkParams.platform);
        ArrayList<String> userIdList = new ApiClient<ArrayList<String>>(activity, gameId, callback2).execute(request);
        return userIdList;
    }


}
