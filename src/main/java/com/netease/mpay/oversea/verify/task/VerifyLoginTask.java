/*
 * Checks a login verification code and then updates the stored account. doRequest executes a
 * VerifyLoginRequest with the mode and code set by verifyForMigrate or verify. saveAccount runs
 * only if that call returns without throwing: it reloads the saved login info, tries to refresh
 * the nickname and security email from the user info endpoint, and saves a rebuilt copy that
 * carries the new token when one came back.
 */
package com.netease.mpay.oversea.verify.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.UserInfoRequest;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.verify.request.TokenResult;
import com.netease.mpay.oversea.verify.request.VerifyLoginRequest;

public class VerifyLoginTask extends BaseRequestTask<TokenResult> {
    /**
     * Sent as op_type: 1 from verifyForMigrate, 2 from verify, 0 if neither was called.
     */
    private int mode;
    private String userId;
    private String token;
    private String email;
    private String verifyCode;

    public VerifyLoginTask(Activity context, String tag, String userId, String token,
                           BaseLoginHandler<TokenResult> handler) {
        super(context, tag, userId, handler);
        this.userId = userId;
        this.token = token;
    }

    public VerifyLoginTask verifyForMigrate(String email, String verifyCode) {
        this.email = email;
        this.verifyCode = verifyCode;
        mode = 1;
        return this;
    }

    public VerifyLoginTask verify(String email, String verifyCode) {
        this.email = email;
        this.verifyCode = verifyCode;
        mode = 2;
        return this;
    }

    @Override
    protected TokenResult doRequest(Callback2 cbInfo) throws ApiException2 {
        TokenResult rst = new ApiClient<TokenResult>(activity, gameId, cbInfo).execute(
                new VerifyLoginRequest(mode, email, verifyCode, cbInfo.getDevice().deviceId, userId, token)
        );
        // Because saveAccount runs inside doRequest, an exception from it fails the whole task
        // even though the verify call itself returned.
        saveAccount(cbInfo, rst);
        return rst;
    }

    private void saveAccount(Callback2 cbInfo, TokenResult result) throws ApiException2 {
        // Reads the login info through a fresh AccountLoader, while the rebuilt info is later
        // saved through cbInfo.accountLoader.
        LoginInfo info = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (null == info) {
            // With no saved login there is nothing to rebuild, so the task fails with an ErrorInfo
            // carrying code 10018.
            throw new ApiException2(new ErrorInfo(10018, null));
        }

        //做拦截，避免存的账号是不一致的
        if (!info.uid.equals(userId) && TextUtils.isEmpty(result.token)) {
            // Skips saving when the stored account belongs to another user and no new token came
            // back. E.g. stored uid "u1", task userId "u2" and an empty token leave storage
            // unchanged, while a non-empty token is still saved under "u1".
            return;
        }

        //登录后查一次用户信息
        if (!TextUtils.isEmpty(info.token)) {
            // The lookup uses the stored token, not result.token. Any failure is caught and
            // ignored, so the stored nickname and security email are kept.
            try {
                String deviceId = cbInfo.getDevice().deviceId;
                LoginState loginState = new ApiClient<LoginState>(activity, gameId, cbInfo).execute(
                        new UserInfoRequest(deviceId, info.uid, info.token));
                info.securityEmail = loginState.errorMessage;
                info.nickname = loginState.getAccountName(info.loginType);
                info.securityEmail = loginState.errorMessage;
            } catch (Throwable tr) {
            }
        }

        // The new token wins when non-empty, otherwise the stored one is kept; uid and the other
        // constructor fields are copied unchanged.
        LoginInfo.LoginInfoBuilder builder = new LoginInfo.LoginInfoBuilder(info.uid, TextUtils.isEmpty(result.token) ? info.token : result.token, info.openId, info.account, info.loginType, info.bindIdList, info.availableTypes, info.quickLoginEnabled);
        // info, already updated by the lookup, supplies the remaining fields and is also recorded
        // as the original info.
        LoginInfo newInfo = builder.setSecurityEmail(info.securityEmail).setNickname(info.nickname).setIsoCode(info.isoCode).setAgeStatus(info.ageStatus).setMinorStatus(info.minorStatus).setDeviceStatus(info.deviceStatus).setHydra(info.hydra).setOriginalInfo(info).build();
        cbInfo.accountLoader.query().saveLoginInfo(newInfo);
    }

}
