/*
 * Loads the user center tab configuration in the background and then starts async loads for every
 * image URL held in the session state. The URL list is cleared afterwards, so each URL collected
 * there is requested once per run of this task. If the tab request throws, the prefetch and the
 * clearing are skipped.
 */
package com.netease.mpay.oversea.usercenter.task;

import android.app.Activity;

import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.cache.BitmapCache2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.usercenter.request.TabConfigRequest;

public class TabConfigTask extends BaseRequestTask<TabConfig> {

    private LoginInfo userInfo;

    public TabConfigTask(Activity activity, String appKey, LoginInfo userInfo, ApiCallback<TabConfig> callback) {
        // The base task gets the user's uid, or null when there is no LoginInfo.
        super(activity, appKey, userInfo != null ? userInfo.uid : null, callback);
        this.userInfo = userInfo;
    }

    @Override
    protected TabConfig doRequest(Callback2 callback2) throws ApiException2 {
        ApiClient<TabConfig> client = new ApiClient<TabConfig>(activity, gameId, callback2);
        TabConfig tabConfig = client.execute(new TabConfigRequest(callback2.getDevice().deviceId, userInfo));
        for (String img : SdkContext.getSessionState().getImageUrls()) {
            // Failures from one image load are swallowed so the remaining URLs still get requested
            // and the tab config is still returned.
            try {
                BitmapCache2.getInstance().loadAsync(img);
            } catch (Throwable t) {
            }
        }
        SdkContext.getSessionState().getImageUrls().clear();
        return tabConfig;
    }
}
