/*
 * Runs a login request against the account API and prepares the local session the rest of the
 * login flow works from. doRequest records the device id as accountId, traces the start, executes
 * UserLoginRequest and runs applyLoginResult, which decides cacheEnabled and calls buildSession to
 * create the LoginInfo once, merging any cached login for the same account. deliverResult hands
 * the outcome to a new LoginCallback bound to this task, so fields set during the request are what
 * it reads. Server errors pass through handleError, which may restore or remove cached accounts,
 * and handleErrorCode, which can show bind dialogs that resume through the same ApiCallback.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.UserInfoRequest;
import com.netease.mpay.oversea.account.request.UserLoginRequest;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.TaskResult;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;

import org.json.JSONObject;

public class LoginTask2 extends BaseRequestTask<AccountInfo2> {

    /**
     * May be null; LoginCallback checks it before every notification.
     */
    protected PageCallback listener;
    protected LoginParams request;
    /**
     * Set by applyLoginResult: true only for silent requests whose account flags are not 2.
     */
    protected boolean cacheEnabled;
    /**
     * Device id taken in doRequest, sent with UserLoginRequest and passed to every listener
     * onDataLoaded call.
     */
    protected String accountId;
    /**
     * Built once by buildSession; later calls keep the first value.
     */
    protected LoginInfo session;
    /**
     * Copied from request.callback; given to LoginCallback and used as the tag source for bind
     * flows.
     */
    protected LoginType loginType;

    /**
     * Records the request platform in session state at once, before any network call, and shows a
     * loading dialog only when asked.
     */
    public LoginTask2(Activity activity, String associatedTag, LoginParams request, boolean showProgressbar, PageCallback listener) {
        super(activity, associatedTag, request.redirectUri, null);

        this.request = request;
        this.loginType = request.callback;
        this.listener = listener;

        SdkContext.getSessionState().setLoginType(request.platform);

        if (showProgressbar) {
            progressDialog = LoadingDialog2.getInstance().show(activity);
        }

        LogUtil2.Logger.log("Event:LoginTask:" + listener);
    }

    @Override
    protected void onTaskFailed(int errorCode) {
        // Failures are traced only for general-flow login types.
        if (LoginType.isGeneralFlow(this.request.callback)) {
            Monitor.getInstance().traceGetTokenDone(this.request.callback.name(), this.request.platform.getKey(), "", 10, errorCode, false);
        }
    }

    @Override
    protected final AccountInfo2 doRequest(Callback2 cb) throws ApiException2 {
        this.accountId = cb.getDevice().deviceId;
        return fetchUser(cb);
    }

    protected AccountInfo2 fetchUser(Callback2 cb) throws ApiException2 {
        // Order matters: the start trace precedes the request, and applyLoginResult needs the
        // returned account.
        traceLoginStart(this.request, cb);
        AccountInfo2 accountInfo = requestLogin(cb);
        applyLoginResult(cb, accountInfo);
        return accountInfo;
    }

    protected AccountInfo2 requestLogin(Callback2 cb) throws ApiException2 {
        return new ApiClient<AccountInfo2>(this.activity, this.gameId, cb).execute(new UserLoginRequest(this.accountId, this.request));
    }

    protected void traceLoginStart(LoginParams request, Callback2 cb) throws ApiException2 {
        if (LoginType.isGeneralFlow(request.callback)) {
            if (com.netease.mpay.oversea.login.model.LoginType.TOKEN == request.platform) {
                Monitor.getInstance().traceTokenVerifyStart(request.callback.name());
            } else {
                Monitor.getInstance().traceGetTokenStart(request.callback.name(), request.platform.getKey(), false);
            }
        }
    }

    void applyLoginResult(Callback2 cb, AccountInfo2 accountInfo) {
        // Example: a silent request with flags 0 enables caching; flags 2 or a non-silent request
        // disables it and skips the block below.
        this.cacheEnabled = this.request.silent && (accountInfo.flags != 2);
        // The session must exist before its fields are read below.
        buildSession(accountInfo);
        if (this.cacheEnabled) {
            // The account adopts the session's login type, which may come from the local cache
            // rather than the server.
            accountInfo.loginType = this.session.loginType;
            String accountName = this.session.account;
            if (TextUtils.isEmpty(accountName)) {
                // Falls back to the name stored in session state for this uid and login type.
                accountName = SdkContext.getSessionState().getAccountField(this.session.uid, this.session.loginType);
            }
            boolean noAccountName = TextUtils.isEmpty(accountName);
            try {
                // Extra user info is fetched only when flags are 2, an email must be bound or no
                // account name is known; the result goes into session state and supplies the
                // session's account name. Any failure of this lookup is caught, leaving the
                // session and the returned account as they were.
                if (accountInfo.flags == 2 || accountInfo.needBindEmail == 1 || noAccountName) {
                    LoginState loginState = new ApiClient<LoginState>(this.activity, this.gameId, cb).execute(new UserInfoRequest(cb.getDevice().deviceId, accountInfo.id, accountInfo.token));
                    SdkContext.getSessionState().putLoginState(this.session.uid, loginState);
                    this.session.account = loginState.getAccountName(this.session.loginType);
                }
            } catch (Throwable e) {
                //unused
            }
        }
    }

    /**
     * Returns early when a session exists, so a later call from LoginCallback.applyLoginSuccess
     * keeps the session built during the request.
     */
    void buildSession(AccountInfo2 accountInfo) {
        if (this.session != null) {
            return;
        }
        com.netease.mpay.oversea.login.model.LoginType loginTypeInApp = this.request.platform;
        LoginInfo loginInfoInApp = null;
        // 获取本地缓存的LoginInfo
        if (LoginType.isQuickLoginType(request.callback)) {
            LoginCache loginCache = new AccountLoader(this.activity, this.gameId).getHistory().getAccount(this.request.redirectUri);
            if (loginCache != null) {
                loginInfoInApp = loginCache.toLoginInfo();
            }
        } else {
            loginInfoInApp = new AccountLoader(this.activity, this.gameId).query().getLoginInfo();
        }
        // Cached data is merged only for the same account id. Example: platform TOKEN with a
        // cached GUEST login for the same id gives a GUEST session; for a different id the session
        // stays TOKEN and uid is not filled.
        if (loginInfoInApp != null && accountInfo.id.equals(loginInfoInApp.uid)) {
            // 缓存帐号与当前登录帐号相同，沿用缓存中该帐号的登录类型
            if (com.netease.mpay.oversea.login.model.LoginType.TOKEN == loginTypeInApp) {
                loginTypeInApp = loginInfoInApp.loginType;
            }
            if (TextUtils.isEmpty(accountInfo.uid)) {
                accountInfo.uid = loginInfoInApp.uid;
            }
        }
        // 有可能登录类型不是HTTP返回的当前登录类型
        this.session = new LoginInfo.LoginInfoBuilder(accountInfo.id, accountInfo.token, accountInfo.loginToken, accountInfo.account, loginTypeInApp, accountInfo.boundAccountIds, accountInfo.boundAccountTypes, accountInfo.quickLoginEnabled).setOriginalInfo(loginInfoInApp).applyLoginType(loginType).setSecurityEmail(accountInfo.securityEmail).setAgeStatus(accountInfo.ageStatus).setMinorStatus(accountInfo.minorStatus).setIsoCode(accountInfo.isoCode).setDeviceStatus(accountInfo.deviceStatus).build();
    }

    @Override
    protected final void deliverResult(TaskResult<AccountInfo2> result, ApiCallback<AccountInfo2> customApiCallback) {
        // The passed callback is not used; each result goes to a fresh LoginCallback bound to this
        // task and result.
        super.deliverResult(result, new LoginCallback(this, this.activity, this.gameId, this.loginType, result));
    }

    @Override
    protected void handleError(ErrorInfo errorInfo, Callback2 cb) {
        // 错误码10013：尝试恢复或清除缓存中的帐号
        if (10013 == errorInfo.code) {
            LoginInfo loginInfoGame = cb.accountLoader.query().getLoginInfo();
            String userId = null;
            // 是否使用用户指定的ID登录
            for (RequestParam param : this.request.extraParams) {
                if ("user_id".equals(param.getName())) {
                    userId = param.getValue();
                    break;
                }
            }
            if (!TextUtils.isEmpty(userId) && loginInfoGame != null && TextUtils.equals(loginInfoGame.uid, userId)) {
                // 游戏已经保存该userId为当前使用帐号，支持恢复登录。
                cb.accountLoader.query().saveLoginInfo(loginInfoGame);
                return;
            }
            // For guest requests the access token is compared with the stored account; if the
            // stored login is not a matching guest one, the login whose uid equals the access
            // token is removed.
            if (this.request.platform == com.netease.mpay.oversea.login.model.LoginType.GUEST) {
                // 游客登录，当前登陆用户的登录类型和账号都和Cache中的相同，支持恢复登录。
                if (loginInfoGame != null && loginInfoGame.loginType == com.netease.mpay.oversea.login.model.LoginType.GUEST && TextUtils.equals(loginInfoGame.account, this.request.accessToken)) {
                    cb.accountLoader.query().saveLoginInfo(loginInfoGame);
                    return;
                }
                // 否则，清除该账号数据
                cb.accountLoader.query().removeLoginByUid(this.request.accessToken);
            }
        }
    }

    @Override
    protected boolean handleErrorCode(int messageId, ErrorInfo errorInfo, ApiCallback<AccountInfo2> cb) {
        // Returning true means a dialog has taken over and cb gets its outcome later from the
        // dialog or bind page.
        if (errorInfo.isForceBindEmail()) {
            showForceBindEmailDialog(messageId, errorInfo, cb);
            return true;
        } else if (errorInfo.isBindPassport()) {
            JSONObject data = errorInfo.getData();
            boolean forceBind = false;
            String bindTicket = null;
            if (data != null) {
                forceBind = data.optBoolean("force_bind", false);
                bindTicket = data.optString("bind_ticket", null);
                SdkContext.getSessionState().getTracker().setBindTicket(bindTicket);
            }
            // No data or an empty bind_ticket falls through to the base handling.
            if (TextUtils.isEmpty(bindTicket)) {
                // 约定的格式不匹配，按照普通错误处理
                return super.handleErrorCode(messageId, errorInfo, cb);
            }
            // force_bind selects a prompt with only a confirm button; otherwise the user may
            // cancel and continue.
            if (forceBind) {
                showPassportBindPrompt(errorInfo, cb);
            } else {
                showBindPassportDialog(errorInfo, cb);
            }
            return true;
        }
        return super.handleErrorCode(messageId, errorInfo, cb);
    }

    /**
     * Shows a two-button dialog that cannot be dismissed; confirm opens the email bind tab with a
     * ticket-bind type carrying this task's tag, and each outcome of that page is mapped onto cb.
     */
    private void showForceBindEmailDialog(int messageId, ErrorInfo errorInfo, final ApiCallback<AccountInfo2> cb) {
        String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__go_bind);
        String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
        final String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__force_bind_email_account_hint);
        if (errorInfo.getData() != null) {
            SdkContext.getSessionState().getTracker().setBindTicket(errorInfo.getData().optString("bind_ticket", null));
        }
        // Held in a final local so the cancel listener can read it.
        final int messageIdCopy = messageId;
        Alerter.Builder.nonCancelableTwoButtonDialog(activity, message, confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityLauncher.openBindTab(activity, new TransmissionData.LoginData(LoginType.BIND_WITH_TICKET.setTag(loginType.tag), message, new LoginCallbackAdapter() {

                    @Override
                    public void onLoginResult(AccountInfo2 accountInfo) {
                        cb.onSuccess(accountInfo);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        //unusued
                    }

                    @Override
                    public void onFailure(int errorCode, String failMessage, int notifyType) {
                        // Failure code 1000 becomes 10003 with an empty message; any other code
                        // becomes 10001 with the failure message.
                        cb.onError(errorCode, new ErrorInfo(errorCode == 1000 ? 10003 : 10001, errorCode == 1000 ? "" : failMessage));
                    }

                    @Override
                    public void onUserLogout() {
                        cb.onError(100, new ErrorInfo(10005, ""));
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        // Closing with a user does nothing here; only a null user is reported.
                        if (user == null) {
                            cb.onError(10003, new ErrorInfo(10003, ""));
                        }
                    }
                }.setKeepAlive(true)).setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL).setSilent(true));
            }
        }, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports 10003 under the original message id.
                cb.onError(messageIdCopy, new ErrorInfo(10003, ""));
            }
        }).runPendingTask();
    }

    /**
     * Optional bind prompt. Confirm opens the passport bind tab; a failed bind or a cancel both
     * restart login as an NT_PASSPORT request through DetailTask with the same listener, so that
     * outcome reaches the listener directly instead of cb.
     */
    private void showBindPassportDialog(ErrorInfo errorInfo, final ApiCallback<AccountInfo2> cb) {
        String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__go_bind);
        final String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__bind_passport_hint);
        String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
        MCountTracker.getInstance().logPageSwitch2(activity, "passport_bind");
        Alerter.Builder.nonCancelableTwoButtonDialog(activity, message, confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MCountTracker.getInstance().logButtonClick(activity, "passport_bind", "passport_bind_confirm");
                ActivityLauncher.openBindTab(activity, new TransmissionData.LoginData(LoginType.BIND_WITH_TICKET.setTag(loginType.tag), null, new LoginCallbackAdapter() {

                    @Override
                    public void onLoginResult(AccountInfo2 accountInfo) {
                        cb.onSuccess(accountInfo);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        //unusued
                    }

                    @Override
                    public void onFailure(int errorCode, String failMessage, int notifyType) {
                        com.netease.mpay.oversea.login.model.LoginType currentLoginType = com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT;
                        // Reuses the original access token, client credentials, redirect URI and
                        // extra params, changing only platform and callback type.
                        LoginParams newRequest = LoginParams.create(currentLoginType, request.accessToken, request.clientId, request.clientSecret, request.redirectUri, true, LoginType.BIND_WITH_TICKET.setTag(loginType.tag), request.extraParams);
                        new DetailTask(activity, gameId, newRequest, true, listener).execute();
                    }

                    @Override
                    public void onUserLogout() {
                        cb.onError(10005, new ErrorInfo(10005, ""));
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (user == null) {
                            cb.onError(10003, new ErrorInfo(10003, ""));
                        }
                    }

                }.setKeepAlive(true)).setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT).setSilent(true));
            }
        }, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MCountTracker.getInstance().logButtonClick(activity, "passport_bind", "passport_bind_cancel");

                // 继续通行证登录
                com.netease.mpay.oversea.login.model.LoginType currentLoginType = com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT;
                LoginParams newRequest = LoginParams.create(currentLoginType, request.accessToken, request.clientId, request.clientSecret, request.redirectUri, true, LoginType.BIND_WITH_TICKET.setTag(loginType.tag), request.extraParams);
                new DetailTask(activity, gameId, newRequest, true, listener).execute();
            }
        }).runPendingTask();
    }

    /**
     * Forced variant: the dialog has only a confirm button, and a bind failure is returned to cb
     * with its own code.
     */
    private void showPassportBindPrompt(ErrorInfo errorInfo, final ApiCallback<AccountInfo2> cb) {
        String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__go_bind);
        PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
        final String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__bind_passport_hint);
        if (errorInfo.getData() != null) {
            SdkContext.getSessionState().getTracker().setBindTicket(errorInfo.getData().optString("bind_ticket", null));
        }
        MCountTracker.getInstance().logPageSwitch2(activity, "passport_bind");
        Alerter.Builder.nonCancelableTwoButtonDialog(activity, message, confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MCountTracker.getInstance().logButtonClick(activity, "passport_bind", "passport_bind_confirm");
                ActivityLauncher.openBindTab(activity, new TransmissionData.LoginData(LoginType.BIND_WITH_TICKET.setTag(loginType.tag), null, new LoginCallbackAdapter() {

                    @Override
                    public void onLoginResult(AccountInfo2 accountInfo) {
                        cb.onSuccess(accountInfo);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        //unusued
                    }

                    @Override
                    public void onFailure(int errorCode, String failMessage, int notifyType) {
                        // Unlike the email dialog, the failure code passes through unchanged and
                        // the message is dropped.
                        cb.onError(errorCode, new ErrorInfo(errorCode, ""));
                    }

                    @Override
                    public void onUserLogout() {
                        cb.onError(10005, new ErrorInfo(10005, ""));
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (user == null) {
                            cb.onError(10003, new ErrorInfo(10003, ""));
                        }
                    }

                }.setKeepAlive(true)).setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT).setSilent(true));
            }
        }, null, null).runPendingTask();
    }

}
