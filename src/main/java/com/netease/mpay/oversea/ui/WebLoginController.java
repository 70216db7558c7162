/*
 * Drives a web-based login: it builds the login URL from the platform, the login type and stored
 * account data, hands it to a WebPageView, and turns the account returned by the page into a saved
 * LoginInfo and a final result. The flow runs from onLoginResponse, through the LVU page when
 * minorStatus is 300, to processLoginData, requestUserInfo, proceedLogin and finishLogin. Errors
 * pass through forwardError, which sorts them into token-invalid, retryable and other cases for
 * the shared state callback. setPage must be called before createView, and the page helpers do
 * nothing while no page is set.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.loginpage.LoginCallback;
import com.netease.mpay.oversea.loginpage.LoginViewFactory;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.BaseUrlRequest;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.InheritLogin;
import com.netease.mpay.oversea.thirdapi.PassportWebLogin;
import com.netease.mpay.oversea.thirdapi.PnLogin;
import com.netease.mpay.oversea.thirdapi.PsnApi;
import com.netease.mpay.oversea.thirdapi.SteamApi;
import com.netease.mpay.oversea.thirdapi.UnknownProvider;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;

public class WebLoginController extends LoginPresenter {

    /**
     * Set through setPage; the page helpers check it for null, and createView fails the flow
     * without it.
     */
    private WebPageView page;

    public WebLoginController(Activity activity, PageManager uiState, LoginType platform, TransmissionData.LoginData loginData, LoginResultHandler resultCallback) {
        super(activity, uiState, platform, loginData, resultCallback);
        // currentUserId holds the game id; it keys the AccountLoader lookups in getLoginUrl.
        this.currentUserId = SdkContext.getInstance().getGameId();
    }

    public void onLoginResponse(AccountInfo2 accountInfo2) {
        // The account is stored in the session before branching, so both the LVU path and the
        // direct path follow the save.
        SdkContext.getSessionState().saveAccount(accountInfo2);
        if (accountInfo2.minorStatus == 300) { //还需要进行LVU校验流程
            ActivityLauncher.openPage(activity, LoginViewFactory.pageNameOf(300), new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN_REGISTER_LVU, new LoginCallback() {
                @Override
                public void onDataReady(String isoCode, String birthDate, UpdateBirthdayResult updateInfo) {
                    // The LVU page's results are put on the session tracker, birthDate as token
                    // and isoCode as ucid, even when updateInfo is null.
                    SdkContext.getSessionState().getTracker().token = birthDate;
                    SdkContext.getSessionState().getTracker().ucid = isoCode;
                    if (updateInfo == null) {
                        forwardError(10001, new ErrorInfo(10001, ""));
                        return;
                    }
                    // copy refers to the same object, so the new minorStatus and isoCode also
                    // change the accountInfo2 passed in.
                    AccountInfo2 copy = accountInfo2;
                    copy.minorStatus = updateInfo.minorStatus;
                    copy.isoCode = updateInfo.isoCode;
                    processLoginData(copy);
                }

                @Override
                public void onFailure(int code, String message, int action) {
                    forwardError(code, new ErrorInfo(code, message));
                }
            }).setAutoLogin(true));
        } else {
            processLoginData(accountInfo2);
        }
    }

    @Override
    public void onLoginCancel() {
        if (page != null) {
            page.notifyClose();
        }
    }

    @Override
    public void onCancel2() {
        // With no page nothing happens; otherwise the web view steps back in its history, and only
        // when it cannot does the page get a close notice.
        if (page == null) {
            return;
        }
        if (!page.goBackInWebView()) {
            page.notifyClose();
        }
    }

    @Override
    protected AbstractThirdApi createThirdApi() {
        // Both passport platforms share PassportWebLogin, and any unlisted value gets
        // UnknownProvider; a switch on a null platform throws NullPointerException.
        switch (platform) {

            case STEAM:
                return new SteamApi();
            case PSN:
                return new PsnApi();
            case INHERIT:
                return new InheritLogin();
            case NT_PASSPORT_WEB:
            case NT_PASSPORT_UPDATE:
                return new PassportWebLogin();
            case PN:
                return new PnLogin();

            default:
                return new UnknownProvider();
        }
    }

    /**
     * Calls the page's showProgress and does nothing until setPage has run.
     */
    public void reloadPage() {
        if (page != null) {
            page.showProgress();
        }
    }

    public View getPageView() {
        if (page != null) {
            return page.getContentView();
        }
        return null;
    }

    protected String getLoginUrl() {
        String account = null;
        // lastUser is loaded from storage once and then reused, including by forwardError and
        // processLoginData.
        if (lastUser == null) {
            lastUser = new AccountLoader(activity, currentUserId).query().getLoginInfo();
        }
        LoginType lastLoginType = platform;
        // With a known platform the result is a passport URL; with UNKNOWN it is just
        // loginData.account, or null when that is absent or empty, and createView then ends the
        // flow.
        if (lastLoginType != LoginType.UNKNOWN) {
            String userId = null, token = null, sdkToken = null;
            // Quick-login types take the user id, and for QUICK_LOGIN_BIND the token values too,
            // from the history entry stored under loginData.sessionId rather than from lastUser.
            if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
                LoginCache loginCache = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory().getAccount(loginData.sessionId);
                userId = loginCache != null ? loginCache.sdkUid : null;
                if (com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_BIND == loginData.loginType && loginCache != null) {
                    sdkToken = loginCache.sdkUid;
                    token = loginCache.sdkToken;
                }
            } else {
                if (lastUser != null) {
                    userId = lastUser.uid;
                    sdkToken = null;
                    // Only these three bind-style types send the stored token, with the uid also
                    // passed as sdkToken; other types send the uid alone.
                    if (com.netease.mpay.oversea.platform.LoginType.BIND_USER == loginData.loginType ||
                            com.netease.mpay.oversea.platform.LoginType.API_BIND == loginData.loginType ||
                            com.netease.mpay.oversea.platform.LoginType.PASSPORT_ANONYMOUS_UPDATE == loginData.loginType) {
                        token = lastUser.token;
                        sdkToken = userId;
                    }
                }
            }
            // A missing device record gives an empty device id in the URL.
            KeyValueRecord guestSourceRec = new AccountLoader(activity, currentUserId).records().getDevice();
            return BaseUrlRequest.PassportRequest.buildUrl(activity, currentUserId,
                    guestSourceRec != null ? guestSourceRec.deviceId : "",
                    userId, sdkToken, token, loginData.loginType, platform);
        } else {
            if (loginData != null && !TextUtils.isEmpty(loginData.account)) {
                account = loginData.account;
            }
            return account;
        }
    }

    /**
     * Called by LoginPageDelegate when the soft keyboard is shown, to focus the web view.
     */
    public void resumePage() {
        if (page != null) {
            page.focusWebView();
        }
    }

    public void pausePage() {
        if (page != null) {
            page.loadInitialPage();
        }
    }

    public void setPage(WebPageView page) {
        this.page = page;
    }

    public View createView(int layoutId, ViewGroup parentView, WebPageView.WebPageListener listener) {
        String url = getLoginUrl();
        LogUtil2.Logger.log("url:" + url);
        // With an empty URL or no page set, the flow finishes with CloseViewResult and null is
        // returned; LoginPageDelegate then also reports a failure result.
        if (TextUtils.isEmpty(url) || page == null) {
            resultCallback.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
            resultCallback.finish();
            return null;
        } else {
            // Token-fetch start is traced only for general-flow login types with a known platform;
            // forwardError and processLoginData trace the matching end.
            if (platform != null && com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginData.loginType)) {
                Monitor.getInstance().traceGetTokenStart(loginData.loginType.name(), platform.getKey(), true);
            }
            // The URL and the listener are set before the view is built.
            page.setInitialUrl(url);
            page.setListener(listener);
            return page.createView(layoutId, parentView);
        }
    }

    @Override
    public void startLoginTask(String loginData, String accountData) {
        if (page != null) {
            page.loadInitialPage();
        }
    }

    @Override
    public void forwardError(int code, ErrorInfo rawErrorInfo) {
        // Token-invalid errors clear the cached token on lastUser and in storage (except for
        // quick-login types), then report onItemRemoved; retryable errors report onItemChanged;
        // all others report onItemUpdated. Each branch traces the token fetch as done with status
        // 10 for general-flow types.
        if (LoginException.isTokenInvalid(code)) {
            if (lastUser != null) {
                if (!com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
                    lastUser.token = null;
                    new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().wipeLoginToken();
                }
            }
            if (platform != null && com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginData.loginType)) {
                Monitor.getInstance().traceGetTokenDone(loginData.loginType.name(), platform.getKey(), "", 10, code, true);
            }
            state.onItemRemoved(rawErrorInfo);
        } else if (LoginException.isRetryableError(code)) {
            if (platform != null && com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginData.loginType)) {
                Monitor.getInstance().traceGetTokenDone(loginData.loginType.name(), platform.getKey(), "", 10, code, true);
            }
            state.onItemChanged(rawErrorInfo);
        } else {
            if (platform != null && com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginData.loginType)) {
                Monitor.getInstance().traceGetTokenDone(loginData.loginType.name(), platform.getKey(), "", 10, code, true);
            }
            // Example: with loginType INHERIT_LOGIN, a code that is neither token-invalid nor
            // retryable ends in onItemUpdated(10003, ...) with an empty message, whatever the
            // original error was.
            if (loginData != null && (loginData.loginType == com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN
                    || loginData.loginType == com.netease.mpay.oversea.platform.LoginType.DYNAMIC_WEB)) {
                state.onItemUpdated(10003, new ErrorInfo(10003, ""));
                return;
            }
            // Other types pass the code through LoginException.mapErrorCode but keep the original
            // error info.
            state.onItemUpdated(LoginException.mapErrorCode(code), rawErrorInfo);
        }
    }

    public void processLoginData(AccountInfo2 accountInfo2) {

        // Bind-with-ticket logins, except password reset, flag the session account as changed.
        if (com.netease.mpay.oversea.platform.LoginType.isBindWithTicketType(loginData.loginType)) {
            if (loginData.loginType != com.netease.mpay.oversea.platform.LoginType.BIND_RESET_PWD) {
                SdkContext.getSessionState().setAccountChanged(true);
            }
        }

        // The local type only decides isGuest: if the server lists bound types that do not include
        // platform, the first one is used. Example: platform STEAM with bound types [GUEST, PSN]
        // gives GUEST, so isGuest is true, while the LoginInfo below is still built with STEAM.
        LoginType loginType = platform;
        if (accountInfo2.boundAccountTypes != null
                && !accountInfo2.boundAccountTypes.isEmpty()
                && !accountInfo2.boundAccountTypes.contains(platform)) {
            loginType = accountInfo2.boundAccountTypes.get(0);
        }
        // A missing loginType is filled from the platform so later steps see a value.
        if (accountInfo2.loginType == null) {
            accountInfo2.loginType = platform;
        }
        boolean isGuest = LoginType.GUEST == loginType;

        LoginInfo loginInfo = new LoginInfo.LoginInfoBuilder(accountInfo2.id, accountInfo2.token, accountInfo2.loginToken, accountInfo2.account,
                platform, accountInfo2.boundAccountIds,
                accountInfo2.boundAccountTypes, accountInfo2.quickLoginEnabled)
                .setOriginalInfo(lastUser)
                .setSecurityEmail(accountInfo2.securityEmail)
                .setAgeStatus(accountInfo2.ageStatus)
                .setMinorStatus(accountInfo2.minorStatus)
                .setDeviceStatus(accountInfo2.deviceStatus)
                .applyLoginType(loginData.loginType)
                .build();
        // The session takes its type from the built LoginInfo, after applyLoginType has applied
        // loginData.loginType.
        SdkContext.getSessionState().setLoginType(loginInfo.loginType);

        requestUserInfo(accountInfo2, isGuest, loginInfo);
        // Success is traced as status 0, code 0 right after the user-info task is started.
        if (platform != null && com.netease.mpay.oversea.platform.LoginType.isGeneralFlow(loginData.loginType)) {
            Monitor.getInstance().traceGetTokenDone(loginData.loginType.name(), platform.getKey(), "", 0, 0, true);
        }
    }

    private void requestUserInfo(final AccountInfo2 accountInfo2, final boolean isGuest, final LoginInfo loginInfo) {
        // The LoginInfo is saved before the task runs, so storage holds it before any task
        // callback.
        new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().saveLoginInfo(loginInfo);
        LoginTask task = new LoginTask(activity, SdkContext.getInstance().getGameId(), loginData.loginType, loginInfo.uid, loginInfo.token, loginInfo.loginType, false, new BaseLoginHandler<LoginState>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {
            // Only success adds data: it stores the LoginState under the uid and replaces the
            // account with the name given for platform.
            @Override
            public void onSuccess(LoginState data) {
                SdkContext.getSessionState().putLoginState(loginInfo.uid, data);
                String accountName = data.getAccountName(platform);
                loginInfo.account = accountName;
                proceedLogin(loginInfo, accountInfo2, isGuest);
            }

            // Every other outcome still goes on with the unchanged LoginInfo, so a failed
            // user-info request does not stop the login.
            @Override
            public void onErrorCode(int retryTimes, ErrorInfo rawErrorInfo) {
                proceedLogin(loginInfo, accountInfo2, isGuest);
            }

            @Override
            public void onFailure(ErrorInfo rawErrorInfo) {
                proceedLogin(loginInfo, accountInfo2, isGuest);
            }

            @Override
            public void onLoginSuccess(String loginData, AccountInfo2 response) {
                proceedLogin(loginInfo, accountInfo2, isGuest);
            }

            @Override
            public void onError(ErrorInfo error) {
                proceedLogin(loginInfo, accountInfo2, isGuest);
            }
        });
        task.execute();
    }

    private void proceedLogin(final LoginInfo loginInfo, final AccountInfo2 accountInfo2, final boolean isGuest) {
        // Non-guest logins finish at once; guest logins first go through the permission request
        // when the session asks for it, and finish whether or not it was granted.
        if (loginInfo != null && loginInfo.loginType != LoginType.GUEST) {
            finishLogin(accountInfo2, isGuest, loginInfo);
        } else {
            if (SdkContext.getSessionState().shouldRequestPermission(activity)) {
                PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        finishLogin(accountInfo2, isGuest, loginInfo);
                    }
                });
            } else {
                finishLogin(accountInfo2, isGuest, loginInfo);
            }
        }
    }

    private void finishLogin(AccountInfo2 accountInfo2, boolean isGuest, LoginInfo loginInfo) {
        if (!guideShown) {
            new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().saveLoginInfo(loginInfo);
        }
        // The account's type is overwritten with the LoginInfo's, which showInheritDialog then
        // checks for GUEST.
        accountInfo2.loginType = loginInfo.loginType;
        KeyValueRecord rec = DeviceStore.getInstance(activity, SdkContext.getInstance().getGameId()).getDevice();
        // With loginData the result goes to resultCallback, after a confirmation dialog for
        // INHERIT; without it the data goes to the state callback with the device id, which is
        // empty when no device record exists.
        if (loginData != null) {
            new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().saveLoginInfo(loginInfo);
            if (LoginType.INHERIT == platform) {
                showInheritDialog(accountInfo2, rec);
            } else {
                resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType,
                        rec != null ? rec.deviceId : "", accountInfo2), loginData.getCallback());
            }
        } else {
            state.onDataLoaded(rec != null ? rec.deviceId : "", accountInfo2, isGuest);
        }
    }

    @Override
    protected boolean canAutoLogin() {
        return false;
    }

    private void showInheritDialog(final AccountInfo2 accountInfo2, final KeyValueRecord rec) {
        String message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__inherit_login_success);

        // Guest accounts get the guest bind tips appended on a new line.
        if (LoginType.GUEST == accountInfo2.loginType) {
            message += "\n" + PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bind_tips);
        }

        // The success result is only delivered from the confirm button's click handler.
        Alerter.Builder.cancelableDialog(activity, message,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, rec != null ? rec.deviceId : "", accountInfo2), loginData.getCallback());
                    }
                }).runPendingTask();
    }
}
