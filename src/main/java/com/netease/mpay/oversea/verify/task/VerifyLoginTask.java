package com.netease.mpay.oversea.verify.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.UserInfoRequest;
import com.netease.mpay.oversea.http.ApiClient;
import com.netease.mpay.oversea.http.ApiException2;
import com.netease.mpay.oversea.http.BaseRequestTask;
import com.netease.mpay.oversea.http.ErrorInfo;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.data.AccountLoader;
import com.netease.mpay.oversea.verify.request.TokenResult;
import com.netease.mpay.oversea.verify.request.VerifyLoginRequest;

public class VerifyLoginTask extends BaseRequestTask<TokenResult> {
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

    public VerifyLoginTask setModeOne(String email, String verifyCode) {
        this.email = email;
        this.verifyCode = verifyCode;
        mode = 1;
        return this;
    }

    public VerifyLoginTask setModeTwo(String email, String verifyCode) {
        this.email = email;
        this.verifyCode = verifyCode;
        mode = 2;
        return this;
    }

    @Override
    protected TokenResult doRequest(Callback2 cbInfo) throws ApiException2 {
        TokenResult rst = new ApiClient<TokenResult>(activity, tag, cbInfo).execute(
                new VerifyLoginRequest(mode, email, verifyCode, cbInfo.getDevice().deviceId, userId, token)
        );
        saveAccount(cbInfo, rst);
        return rst;
    }

    private void saveAccount(Callback2 cbInfo, TokenResult result) throws ApiException2 {
        LoginInfo info = new AccountLoader(activity, tag).getAccountStore().getCurrent();
        if (null == info) {
            throw new ApiException2(new ErrorInfo(10018, null));
        }

        //做拦截，避免存的账号是不一致的
        if (!info.userId.equals(userId) && TextUtils.isEmpty(result.token)) {
            return;
        }

        //登录后查一次用户信息
        if (!TextUtils.isEmpty(info.token)) {
            try {
                String deviceId = cbInfo.getDevice().deviceId;
                LoginState loginState = new ApiClient<LoginState>(activity, tag, cbInfo).execute(
                        new UserInfoRequest(deviceId, info.userId, info.token));
                info.relatedEmail = loginState.relatedEmail;
                info.nickname = loginState.nickname;
                info.securityEmail = loginState.securityEmail;
            } catch (Throwable tr) {
            }
        }

        LoginInfo.LoginInfoBuilder builder = new LoginInfo.LoginInfoBuilder(info.userId, TextUtils.isEmpty(result.token) ? info.token : result.token, info.accountType, info.loginType, info.accountName, info.relatedEmail, info.nickname, info.bindInfo);
        LoginInfo newInfo = builder.setSecurityEmail(info.securityEmail).setCreateTime(info.createTime).setGuest(info.guest).setRegion(info.region).setLastLoginTime(info.lastLoginTime).setEmailVerified(info.emailVerified).copyFrom(info).build();
        cbInfo.accountLoader.getAccountStore().save(newInfo);
    }

}
