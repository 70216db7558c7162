/*
 * Fetches the game configuration from the server, has the returned object clear its cached data,
 * and copies its link-account flag into the LinkAccount singleton before returning it. The
 * constructor chooses between no loading UI (immediate) and a LoadingDialog2 created for the
 * activity.
 */
package com.netease.mpay.oversea.launch;

import android.app.Activity;

import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.config.GameConfigRequest;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.widget.LoadingDialog2;

public class GameConfigTask extends BaseRequestTask<GameConfig2> {

    public GameConfigTask(Activity activity, String productId, boolean immediate, ApiCallback<GameConfig2> callback) {
        super(activity, productId, null, callback);
        // showLoading is forced off first. The immediate path then also calls disableLoading,
        // while the other path attaches a dialog.
        showLoading = false;
        if(immediate){
            disableLoading();
        }else {
            setLoadingDialog(LoadingDialog2.getInstance().create(activity));
        }
    }

    @Override
    protected GameConfig2 doRequest(Callback2 callback) throws ApiException2 {
        ApiClient<GameConfig2> apiClient = new ApiClient<>(activity, gameId, callback);

        GameConfig2 gameConfig2 = apiClient.execute(new GameConfigRequest(activity));
        // Reached only after execute returns, so a failed request leaves the cache untouched.
        gameConfig2.clearCache(activity, gameId);

        LinkAccount.getInstance().setLinkEnabled(gameConfig2.linkAccountEnable);
        return gameConfig2;
    }
}
