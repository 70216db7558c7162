/*
 * Receives the TikTok SDK's response, turns it into a result for the TikTokLogin singleton and
 * then closes. onCreate applies the configured orientation and gives the launching intent to the
 * SDK, which calls onResp, onReq or onErrorIntent. A success counts only when the response carries
 * the state stored by TikTokLogin.authorize and a non-empty auth code. Every other outcome is
 * reported as an error: -1, or the SDK's own code for a failed authorization.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.authorize.model.Authorization;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class TikTokEntryActivity extends Activity implements IApiEventHandler {

    TikTokOpenApi api;

    /**
     * Reports the error to the singleton first and then closes the activity.
     */
    private void finishWithCode(int code) {
        TikTokApi.TikTokLogin.getInstance().onError(code);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A configured value of 3 leaves the orientation untouched.
        if (SdkContext.getSettings().getOrientation() != 3) {
            // A failure to set the orientation is swallowed, so the response is still handled.
            try {
                setRequestedOrientation(SdkContext.getSettings().getOrientation());
            } catch (Throwable e) {
            }
        }
        api = TikTokOpenApiFactory.create(this);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // An intent the SDK cannot parse is reported as -1.
        finishWithCode(-1);
        this.finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof Authorization.Response) {
            Authorization.Response response = (Authorization.Response) baseResp;
            if (response.isSuccess()) {
                // TextUtils.equals is null-safe, so a missing state matches only when no state is
                // stored, and any response to an older request is rejected.
                if (!TextUtils.equals(response.state, TikTokApi.TikTokLogin.getInstance().state)) {
                    Logger.log("onResp[failed]: state mismatch");
                    finishWithCode(-1);
                } else if (TextUtils.isEmpty(response.authCode)) {
                    Logger.log("onResp[failed]: authCode is NULL");
                    finishWithCode(-1);
                } else {
                    Logger.log("onResp[success]");
                    // The success path does not call finishWithCode; the finish below closes the
                    // activity.
                    TikTokApi.TikTokLogin.getInstance().onToken(response.authCode);
                }
            } else {
                Logger.log("onResp[failed]:" + response.errorCode + ", msg:" + response.errorMsg);
                // The SDK's error code is passed on unchanged instead of -1.
                finishWithCode(response.errorCode);
            }
        } else {
            finishWithCode(-1);
        }
        // Runs on every path, so the activity always closes after one response.
        finish();
    }
}
