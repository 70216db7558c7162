/*
 * Asks whether guest guidance applies to a given game id on the current device and returns the
 * answer as a BooleanParam. The constructor also sets a loading dialog for the base task.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.account.model.BooleanParam;
import com.netease.mpay.oversea.account.request.GuestGuidanceRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.widget.LoadingDialog2;

public class ProductTask extends BaseRequestTask<BooleanParam> {
    /**
     * This field shadows the inherited gameId. It holds the id sent in the request, while
     * super.gameId is the one the ApiClient is built with.
     */
    private String gameId;

    public ProductTask(Activity activity, String baseUrl, String userName, String gameId, ApiCallback callback) {
        super(activity, baseUrl, userName, callback);
        setLoadingDialog(LoadingDialog2.getInstance().create(activity));

        this.gameId = gameId;
    }

    @Override
    protected BooleanParam doRequest(Callback2 env2) throws ApiException2 {
        // super.gameId is named explicitly because the local field of the same name would be used
        // otherwise.
        return new ApiClient<BooleanParam>(activity, super.gameId, env2)
                .execute(new GuestGuidanceRequest(env2.getDevice().deviceId, gameId));
    }
}
