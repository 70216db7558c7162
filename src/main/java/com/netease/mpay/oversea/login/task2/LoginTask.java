/*
 * Fetches the user's login state from the server, optionally attaching a cached linked account,
 * then reconciles it with locally stored login info and records it in the shared session state.
 * doRequest decides useCache, sends a UserInfoRequest, and passes the reply to resolveAccount.
 * resolveAccount may rewrite the reply's typeOrder and save a rebuilt LoginInfo. doRequest then
 * stores the state under the user name. deliverResult sends cached successes to
 * LoginCallback.onResult instead of the base delivery.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.UserInfoRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.TaskResult;
import com.netease.mpay.oversea.widget.LoadingDialog2;

import java.util.ArrayList;

public class LoginTask extends BaseRequestTask<LoginState> {

    private LoginType channel;
    private LinkAccountInfo cachedAccount;
    /**
     * This is assigned in doRequest and read in resolveAccount and deliverResult, so both depend
     * on doRequest having run first.
     */
    boolean useCache = false;

    private String userName;
    private String password;

    private com.netease.mpay.oversea.platform.LoginType session;

    /**
     * The inherited handler methods are overridden here as no-ops, so a subclass that only
     * implements onResult ignores failures and errors unless it overrides them too.
     */
    public abstract static class LoginCallback extends BaseLoginHandler<LoginState> {
        protected LoginCallback(final Activity activity, final String actionId, com.netease.mpay.oversea.platform.LoginType session) {
            super(activity, actionId, session);
        }

        @Override
        public void onSuccess(LoginState result) {

        }

        @Override
        public void onFailure(ErrorInfo ei) {

        }

        abstract public void onResult(LoginState result);


        @Override
        public void onErrorCode(int code, ErrorInfo reason_msg) {

        }
        @Override
        public void onError(ErrorInfo ei) {

        }
        @Override
        public void onLoginSuccess(String token, AccountInfo2 accountInfo) {

        }
    }

    public LoginTask(Activity activity, String baseUrl, com.netease.mpay.oversea.platform.LoginType session, String encryptedAccount, String encryptedPassword,
                     LoginType channel, boolean showLoading, BaseLoginHandler<LoginState> callback) {
        // Delegates with no cached linked account, so useCache is always false for tasks built
        // through this constructor.
        this(activity, baseUrl, session, encryptedAccount, encryptedPassword, channel, null, showLoading, callback);
    }

    public LoginTask(Activity activity, String baseUrl, com.netease.mpay.oversea.platform.LoginType session, String encryptedAccount, String encryptedPassword,
                     LoginType channel, LinkAccountInfo cachedAccount, boolean showLoading, BaseLoginHandler<LoginState> callback) {
        super(activity, baseUrl, encryptedAccount, callback);
        if (showLoading) {
            setLoadingDialog(LoadingDialog2.getInstance().create(activity));
        } else {
            disableLoading();
        }
        // A null channel becomes UNKNOWN so the contains check in resolveAccount has a value to
        // compare.
        this.channel = channel == null ? LoginType.UNKNOWN : channel;
        this.userName = encryptedAccount;
        this.password = encryptedPassword;
        this.session = session;
        this.cachedAccount = cachedAccount;
    }

    /**
     * With nothing stored locally, this returns null for a quick-login session and throws error
     * 10001 otherwise. If the stored uid differs from userName, the stored info is returned as is
     * and nothing is saved.
     */
    private LoginInfo resolveAccount(Callback2 env2, LoginState res) throws ApiException2 {
        AccountLoader accountMan = new AccountLoader(activity, gameId);
        LoginInfo loginByOauth = accountMan.query().getLoginInfo();
        if (loginByOauth == null) {
            if (!com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(session)) {
                throw new ApiException2(new ErrorInfo(10001, null));
            }
            return null;
        }
        if (!loginByOauth.uid.equals(userName)) {
            return loginByOauth;
        }

        // When the reply lists no types or lacks this channel, typeOrder is rebuilt from the
        // session's login types, keeping their order and only the ones the reply has. For example,
        // session types [A, B, C] with a reply holding C and A give [A, C], and a reply holding
        // none of them gives [UNKNOWN].
        if (res.typeOrder.isEmpty() || !res.typeOrder.contains(channel)) {
            ArrayList<LoginType> types = new ArrayList<LoginType>();
            for (LoginType t : SdkContext.getSessionState().getLoginTypes()) {
                if (res.hasType(t)) {
                    types.add(t);
                }
            }

            if (types.isEmpty()) {
                types.add(LoginType.UNKNOWN);
            }

            res.typeOrder = types;

        }

        // a lone guest login may show its type name instead of the stored display name
        String accountName = loginByOauth.account;
        if (SdkContext.getSessionState().isGuestLoginEnabled()
                && res.typeOrder.size() == 1 && res.typeOrder.get(0) == LoginType.GUEST
                && !TextUtils.isEmpty(res.typeNames.get(0))) {
            accountName = res.typeNames.get(0);
        }

        // needRefresh is not passed through the builder, so it is held here and set again after
        // build.
        boolean alias = loginByOauth.needRefresh;

        // The nickname is dropped when a cached linked account was used, and the reply's
        // errorMessage is passed in as the security email.
        LoginInfo account = new LoginInfo.LoginInfoBuilder(loginByOauth.uid, loginByOauth.token, loginByOauth.openId, accountName, loginByOauth.loginType, res.currentUid, res.typeOrder, loginByOauth.quickLoginEnabled)
                .setSecurityEmail(res.errorMessage)
                .setAgeStatus(loginByOauth.ageStatus)
                .setMinorStatus(loginByOauth.minorStatus)
                .setDeviceStatus(loginByOauth.deviceStatus)
                .setIsoCode(loginByOauth.isoCode)
                .setNickname(useCache ? null : loginByOauth.nickname)
                .setOriginalInfo(loginByOauth).build();

        account.needRefresh = alias;
        // After build, account is overwritten with the name the reply gives for the built login
        // type.
        account.account = res.getAccountName(account.loginType);

        // This saves through the environment's loader, not through the AccountLoader created at
        // the top of the method.
        env2.accountLoader.query().saveLoginInfo(account);

        return account;
    }

    @Override
    protected LoginState doRequest(Callback2 env2) throws ApiException2 {


        // The cache is used only for an available cached account that has a provider name, an auth
        // code and a player id. If any of these is missing, a plain request is sent.
        useCache = cachedAccount != null && cachedAccount.available
                && cachedAccount.providerName != null
                && !TextUtils.isEmpty(cachedAccount.authCode) && !TextUtils.isEmpty(cachedAccount.playerId);

        UserInfoRequest request = new UserInfoRequest(env2.getDevice().deviceId, userName, password);

        if (useCache) {
            request.withAlias(cachedAccount);
        }

        LoginState res = new ApiClient<LoginState>(activity, gameId, env2)
                .execute(request);

        resolveAccount(env2, res);

        // This runs after resolveAccount, so the stored state carries any rewritten typeOrder, and
        // an exception from resolveAccount leaves nothing stored.
        SdkContext.getSessionState().putLoginState(userName, res);

        return res;
    }

    @Override
    protected void deliverResult(TaskResult<LoginState> result, ApiCallback<LoginState> cb) {
        // With the cache in use, a success goes to LoginCallback.onResult and skips base delivery.
        // Failures, or callbacks of other types, take the base path.
        if (useCache && cb instanceof LoginCallback && result.success) {
            ((LoginCallback) cb).onResult(result.data);
        } else {
            super.deliverResult(result, cb);
        }
    }
}
