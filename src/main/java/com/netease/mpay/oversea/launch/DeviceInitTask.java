package com.netease.mpay.oversea.launch;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.config.DeviceInitRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.result.LoginResult2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.AccountQuery;
import com.netease.mpay.oversea.trackers.MCountTracker;

public class DeviceInitTask extends BaseRequestTask<LoginResult2> {

    protected DeviceInitTask(Activity activity, String productId, ApiCallback<LoginResult2> callback) {
        super(activity, productId,null, callback);
    }

    @Override
    protected LoginResult2 doRequest(Callback2 callback) throws ApiException2 {
        AccountLoader web2Helper = new AccountLoader(activity, productId);
        AccountQuery.KeyValueRecord kvCache = web2Helper.keyValueQuery().getKeyValue();

        if(kvCache == null || TextUtils.isEmpty(kvCache.userId)){
            ApiClient<LoginResult2> apiClient = new ApiClient<>(activity, productId, callback);

            DeviceInitRequest request = new DeviceInitRequest();

            LoginResult2 result = apiClient.execute(request);

            kvCache = new AccountQuery.KeyValueRecord();
            kvCache.productId = productId;
            kvCache.userId = result.userId;

            web2Helper.keyValueQuery().saveKeyValue(kvCache);
        }

        MCountTracker.getInstance().setAppUniqueId2(kvCache.userId);

        return new LoginResult2(kvCache.userId);
    }
}
