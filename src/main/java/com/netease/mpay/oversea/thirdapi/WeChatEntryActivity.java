package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.widget.UiUtils;
import com.netease.mpay.oversea.widget.log.Logger;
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
        if (SdkContext.getSettings().getScreenOrientation() != 3) {
            try {
                setRequestedOrientation(SdkContext.getSettings().getScreenOrientation());
            } catch (Throwable e) {
            }
        }
        try {
            UiUtils.enableImmersiveMode(getWindow());
        } catch (Throwable e) {
        }
        try {
            api = WXAPIFactory.createWXAPI(this, WeChatApi.WechatAuthManager.getInstance().getAppId(), false);

            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            if (!isFinishing()) {
                WeChatApi.WechatAuthManager.getInstance().onError(-1);
                finish();
            }
        }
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
            WeChatApi.LoginStateGenerator stateGenerator = new WeChatApi.LoginStateGenerator(this);
            // 发的时候带的state是什么，这里返回的state就应该是什么
            boolean isValidState = stateGenerator.verifyState(state);

            if (!isValidState) {
                if (!isFinishing()) {
                    WeChatApi.WechatAuthManager.getInstance().onError(-1);
                    finish();
                    return;
                }
            }

            if (r.errCode == BaseResp.ErrCode.ERR_OK) {
                finish();
                WeChatApi.WechatAuthManager.getInstance().onToken(r.code);
            } else {
                finish();
                WeChatApi.WechatAuthManager.getInstance().onError(r.errCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WeChatApi.WechatAuthManager.getInstance().onError(-1);
            finish();
        }
    }
}
