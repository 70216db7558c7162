package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.usercenter.request.UnbindAccountResult;
import com.netease.mpay.oversea.platform.LoginScene;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.platform.protocol.entity.AccountInfo;
import com.netease.mpay.oversea.result.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.Alerter;

class UnBindHandler extends BaseLoginHandler<UnbindAccountResult> {

    final UnBindCallback callback;
    final Activity hostActivity;
    final String hostKey;

    UnBindHandler(Activity activity, String productKey, LoginScene type, UnBindCallback callback, Activity hostActivity, String hostKey) {
        super(activity, productKey, type);

        this.callback = callback;
        this.hostActivity = hostActivity;
        this.hostKey = hostKey;
    }

    @Override
    public void onErrorCode(int errorCode, final ErrorInfo error) {
        Alerter.Builder.cancelableDialog(hostActivity, error.message,
                PluginHelper.getStringById(hostActivity, R.string.netease_mpay_oversea__confirm_sure),
                new ConfirmClickListener(this, errorCode, error)).show();
    }

    @Override
    public void onLoginSuccess(String uid, AccountInfo account) {
        if (callback != null) {
            callback.onSuccess(new User(account.id, account.loginToken,
                    null, account.loginType.getCode(), uid, account.securityEmail,
                    account.minorStatus, account.isoCode, LoginType.toCodes(account.boundAccountTypes), account.boundAccountIds));
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        if (callback != null) {
            callback.onLogout();
        }
    }

    @Override
    public void onSuccess(UnbindAccountResult info) {
        if (callback != null) {
            LoginInfo loginInfo = new AccountLoader(hostActivity, hostKey).query().getLoginInfo();

            KeyValueRecord device = DeviceStore.getInstance(hostActivity, hostKey).getDevice();
            String id = device == null ? "" : device.value;

            callback.onSuccess(new User(loginInfo.uid, loginInfo.name,
                    SdkContext.getSessionState().getToken(loginInfo.uid, loginInfo.type),
                    loginInfo.type.getCode(), id, loginInfo.email, loginInfo.code,
                    loginInfo.nickname, LoginType.toCodes(loginInfo.loginTypes), loginInfo.extra));
        }
    }

    @Override
    public void onFailure(ErrorInfo error) {
        if (callback != null) {
            callback.onFailure(10001, error.message);
        }
    }

    int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 10002:
            case 10003:
            case 10007:
                return 3002;
            case 10004:
                return 3001;
            default:
                return 3005;
        }
    }
}
