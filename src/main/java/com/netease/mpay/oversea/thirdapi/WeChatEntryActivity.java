/*
 * Receives WeChat's login response and passes it to WechatProvider.WechatAuthManager. onCreate
 * applies the configured orientation and immersive mode, ignoring a failure of either, then
 * creates the WeChat API with the manager's app id and hands it the launching intent, which may
 * call onResp. onResp checks the returned state with LoginStateGenerator, then reports the code on
 * ERR_OK or the WeChat error code otherwise. Exceptions, including a response that is not a
 * SendAuth.Resp, report -1.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation 3 leaves the current orientation in place; any failure while applying it is
        // swallowed.
        if (SdkContext.getSettings().getOrientation() != 3) {
            try {
                setRequestedOrientation(SdkContext.getSettings().getOrientation());
            } catch (Throwable e) {
            }
        }
        try {
            ViewUtil.enableImmersiveMode(getWindow());
        } catch (Throwable e) {
        }
        try {
            api = WXAPIFactory.createWXAPI(this, WechatProvider.WechatAuthManager.getInstance().getAppId(), false);

            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            // Reports -1 only when the activity is not already finishing.
            if (!isFinishing()) {
                WechatProvider.WechatAuthManager.getInstance().onError(-1);
                finish();
            }
        }
        // The activity finishes after the intent is handled, whatever the outcome.
        finish();
    }

    @Override
    public void onReq(BaseReq arg0) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.log("onResp");
        try {
            // 登录回调
            SendAuth.Resp r = (SendAuth.Resp) resp;
            String state = r.state;
            WechatProvider.LoginStateGenerator stateGenerator = new WechatProvider.LoginStateGenerator(this);
            // 发的时候带的state是什么，这里返回的state就应该是什么
            boolean isValidState = stateGenerator.verifyState(state);

            if (!isValidState) {
                if (!isFinishing()) {
                    WechatProvider.WechatAuthManager.getInstance().onError(-1);
                    finish();
                    return;
                }
            }

            // finish is called before the manager is notified, so the manager handles the result
            // while this activity is already finishing.
            if (r.errCode == BaseResp.ErrCode.ERR_OK) {
                finish();
                WechatProvider.WechatAuthManager.getInstance().onCode(r.code);
            } else {
                finish();
                WechatProvider.WechatAuthManager.getInstance().onError(r.errCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in handling the response, including a failed cast, is reported as -1.
            WechatProvider.WechatAuthManager.getInstance().onError(-1);
            finish();
        }
    }
}
