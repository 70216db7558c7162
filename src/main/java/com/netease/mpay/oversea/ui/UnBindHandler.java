/*
 * Receives the result of an unbind request and reports it to an UnBindCallback. On success, it
 * re-reads the stored login and the device id to build the returned User. A server error code
 * opens a confirm dialog, and its ConfirmClickListener later maps the code into the 3xxx unbind
 * range. A plain failure reports 10001, and onError reports a logout.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.usercenter.request.UnbindAccountResult;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.Alerter;

class UnBindHandler extends BaseLoginHandler<UnbindAccountResult> {

    final UnBindCallback callback;
    /**
     * Used for dialogs and for re-reading storage, kept apart from the activity and key given to
     * the base class.
     */
    final Activity hostActivity;
    final String hostKey;

    UnBindHandler(Activity activity, String productKey, com.netease.mpay.oversea.platform.LoginType type, UnBindCallback callback, Activity hostActivity, String hostKey) {
        super(activity, productKey, type);

        this.callback = callback;
        this.hostActivity = hostActivity;
        this.hostKey = hostKey;
    }

    @Override
    public void onErrorCode(int errorCode, final ErrorInfo error) {
        // The callback is not called here; ConfirmClickListener calls it when the user confirms.
        Alerter.Builder.cancelableDialog(hostActivity, error.message,
                PluginHelper.getStringById(hostActivity, R.string.netease_mpay_oversea__confirm_sure),
                new ConfirmClickListener(this, errorCode, error)).runPendingTask();
    }

    @Override
    public void onLoginSuccess(String uid, AccountInfo2 account) {
        // This User is built from the returned AccountInfo2, unlike onSuccess, which reads
        // storage.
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
            // The User is rebuilt from storage after the unbind, so the reported bound types are
            // whatever the store holds at that point.
            LoginInfo loginInfo = new AccountLoader(hostActivity, hostKey).query().getLoginInfo();

            KeyValueRecord device = DeviceStore.getInstance(hostActivity, hostKey).getDevice();
            // A missing device record gives an empty device id.
            String id = device == null ? "" : device.deviceId;

            callback.onSuccess(new User(loginInfo.uid, loginInfo.account,
                    SdkContext.getSessionState().getAccountField(loginInfo.uid, loginInfo.loginType),
                    loginInfo.loginType.getCode(), id, loginInfo.securityEmail, loginInfo.minorStatus,
                    loginInfo.nickname, LoginType.toCodes(loginInfo.availableTypes), loginInfo.bindIdList));
        }
    }

    @Override
    public void onFailure(ErrorInfo error) {
        if (callback != null) {
            callback.onFailure(10001, error.message);
        }
    }

    /**
     * 10002, 10003 and 10007 become 3002, and 10004 becomes 3001. Any other code becomes 3005, so
     * 10005 reaches the callback as 3005.
     */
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
