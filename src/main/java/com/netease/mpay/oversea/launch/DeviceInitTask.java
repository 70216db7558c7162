/*
 * Returns a device identifier for the current game, reusing a stored record when it holds one and
 * calling the device-init API only when it does not. A freshly fetched id is saved under the game
 * id, so later runs skip the request. On both paths the id goes to the tracker and is wrapped in a
 * LoginResult2.
 */
package com.netease.mpay.oversea.launch;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.config.DeviceInitRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.trackers.MCountTracker;

public class DeviceInitTask extends BaseRequestTask<LoginResult2> {

    protected DeviceInitTask(Activity activity, String productId, ApiCallback<LoginResult2> callback) {
        super(activity, productId,null, callback);
    }

    @Override
    protected LoginResult2 doRequest(Callback2 callback) throws ApiException2 {
        AccountLoader web2Helper = new AccountLoader(activity, gameId);
        KeyValueRecord kvCache = web2Helper.records().getDevice();

        // A missing record and a record with an empty deviceId both lead to a new request. A
        // record with a non-empty id is reused unchanged.
        if(kvCache == null || TextUtils.isEmpty(kvCache.deviceId)){
            ApiClient<LoginResult2> apiClient = new ApiClient<>(activity, gameId, callback);

            DeviceInitRequest request = new DeviceInitRequest();

            // If execute throws, nothing is saved and the ApiException2 propagates out of
            // doRequest.
            LoginResult2 result = apiClient.execute(request);

            kvCache = new KeyValueRecord();
            kvCache.key = gameId;
            kvCache.deviceId = result.value;

            web2Helper.records().saveDevice(kvCache);
        }

        // Runs on both the cached and the fetched path, before the result is built.
        MCountTracker.getInstance().setAppUniqueId2(kvCache.deviceId);

        return new LoginResult2(kvCache.deviceId);
    }
}
