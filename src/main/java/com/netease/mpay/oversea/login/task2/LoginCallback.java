/*
 * Turns the outcome of a LoginTask2 request into session updates, tracking calls and PageCallback
 * notifications. onSuccess either detours through the page for minor status 300, whose
 * RegisterCallback later re-enters applyLoginSuccess, or calls applyLoginSuccess directly.
 * onLoginSuccess handles the uid-based success path and may defer through DialogResultCallback for
 * a permission request. The three failure methods each report to the session tracker and forward
 * to a different listener method. All of them read state held on the owning task: its request,
 * session, cacheEnabled flag and listener.
 */
package com.netease.mpay.oversea.login.task2;

import android.app.Activity;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.loginpage.LoginViewFactory;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.TaskResult;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.ui.TransmissionData;

class LoginCallback extends BaseLoginHandler<AccountInfo2> {

    /**
     * Owning task; its session and cacheEnabled are set by applyLoginResult before a result is
     * delivered here.
     */
    final LoginTask2 loginTask;
    /**
     * Kept so RegisterCallback can reuse its messageId when reporting a failed follow-up.
     */
    final TaskResult taskResult;

    LoginCallback(LoginTask2 loginTask, Activity activity, String associatedTag, LoginType loginType, TaskResult taskResult) {
        super(activity, associatedTag, loginType);
        this.loginTask = loginTask;
        this.taskResult = taskResult;
    }

    @Override
    public void onSuccess(AccountInfo2 accountInfo) {
        // The account is stored in session state before branching, so it is recorded even if the
        // extra page later fails.
        SdkContext.getSessionState().saveAccount(accountInfo);
        // Status 300 defers completion: that page opens with auto-login, and RegisterCallback
        // calls applyLoginSuccess once it returns updated data.
        if (accountInfo.minorStatus == 300) {
            TransmissionData.LoginData loginData = new TransmissionData.LoginData(LoginType.LOGIN_REGISTER_LVU, new RegisterCallback(this, accountInfo));
            loginData.setAutoLogin(true);
            ActivityLauncher.openPage(activity, LoginViewFactory.pageNameOf(300), loginData);
        } else {
            applyLoginSuccess(accountInfo);
        }
    }

    /**
     * Shared finishing step for direct success and the RegisterCallback path. buildSession returns
     * early when a session already exists, so the session made during the request is kept and only
     * minorStatus is refreshed below.
     */
    void applyLoginSuccess(AccountInfo2 accountInfo) {
        boolean guestLogin = false;

        // Tracing only covers general-flow types; the TOKEN platform is traced as a verification,
        // every other platform as a token fetch.
        if (LoginType.isGeneralFlow(loginTask.request.callback)) {
            if (com.netease.mpay.oversea.login.model.LoginType.TOKEN == loginTask.request.platform) {
                Monitor.getInstance().traceTokenVerifyDone(loginTask.request.callback.name(), accountInfo.id, 0);
            } else {
                Monitor.getInstance().traceGetTokenDone(loginTask.request.callback.name(), loginTask.request.platform.getKey(),
                        accountInfo.id, 0, 0, false);
            }
        }
        // Every ticket-binding flow except password reset marks the account as changed.
        if (LoginType.isBindWithTicketType(loginTask.request.callback) &&
                loginTask.request.callback != LoginType.BIND_RESET_PWD) {
            SdkContext.getSessionState().setAccountChanged(true);
        }
        SdkContext.getSessionState().getTracker().reportSuccess();

        loginTask.buildSession(accountInfo);
        if (loginTask.listener != null) {
            // Only an account whose sole bound type is GUEST counts as a guest login: bound types
            // {GUEST} gives true, {GUEST, another} gives false.
            if (accountInfo.boundAccountTypes != null && accountInfo.boundAccountTypes.size() == 1 && accountInfo.boundAccountTypes.contains(com.netease.mpay.oversea.login.model.LoginType.GUEST)) {
                guestLogin = true;
                accountInfo.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
            }

            // With caching, the possibly updated minorStatus is copied into the session before it
            // is saved; both branches then notify the listener the same way.
            if (loginTask.cacheEnabled) {
                if (loginTask.session != null) {
                    loginTask.session.minorStatus = accountInfo.minorStatus;
                    new AccountLoader(activity, loginTask.gameId).query().saveLoginInfo(loginTask.session);
                }
                loginTask.listener.onDataLoaded(loginTask.accountId, accountInfo, guestLogin);
            } else {
                loginTask.listener.onDataLoaded(loginTask.accountId, accountInfo, guestLogin);
            }
        }
    }

    @Override
    public void onLoginSuccess(String uid, AccountInfo2 accountInfo) {
        if (LoginType.isGeneralFlow(loginTask.request.callback)) {
            Monitor.getInstance().traceGetTokenDone(loginTask.request.callback.name(), com.netease.mpay.oversea.login.model.LoginType.GUEST.getKey(),
                    accountInfo.id, 0, 0, false);
        }
        if (LoginType.isBindWithTicketType(loginTask.request.callback) &&
                loginTask.request.callback != LoginType.BIND_RESET_PWD) {
            SdkContext.getSessionState().setAccountChanged(true);
        }
        SdkContext.getSessionState().getTracker().reportSuccess();
        // Passes no request callback; this recomputes cacheEnabled and builds the session if none
        // exists yet.
        loginTask.applyLoginResult(null, accountInfo);
        if (loginTask.listener != null) {
            if (loginTask.cacheEnabled) {
                // When session state asks for permissions, saving and notifying move into
                // DialogResultCallback, which runs after the permission screen answers.
                if (!SdkContext.getSessionState().shouldRequestPermission(activity)) {
                    new AccountLoader(activity, loginTask.gameId).query().saveLoginInfo(loginTask.session);
                    loginTask.listener.onDataLoaded(loginTask.accountId, accountInfo, true);
                } else {
                    PermissionRequestActivity.startPermissionRequest(activity, new DialogResultCallback(this, accountInfo));
                }
            } else {
                loginTask.listener.onDataLoaded(loginTask.accountId, accountInfo, true);
            }
        }
    }

    @Override
    public void onErrorCode(int messageId, ErrorInfo errorInfo) {
        if (LoginType.isGeneralFlow(loginTask.request.callback)) {
            // Failures are traced with 10 and the message id, then forwarded as onItemUpdated.
            Monitor.getInstance().traceGetTokenDone(loginTask.request.callback.name(), loginTask.request.platform.getKey(), "", 10, messageId, false);
        }
        SdkContext.getSessionState().getTracker().reportFailure();
        if (loginTask.listener != null) {
            loginTask.listener.onItemUpdated(messageId, errorInfo);
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        if (LoginType.isGeneralFlow(loginTask.request.callback)) {
            // A null errorInfo is traced with 10 in place of its code.
            Monitor.getInstance().traceGetTokenDone(loginTask.request.callback.name(), loginTask.request.platform.getKey(), "", 10, (errorInfo == null ? 10 : errorInfo.code), false);
        }
        SdkContext.getSessionState().getTracker().reportFailure();
        if (loginTask.listener != null) {
            loginTask.listener.onItemRemoved(errorInfo);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        if (LoginType.isGeneralFlow(loginTask.request.callback)) {
            Monitor.getInstance().traceGetTokenDone(loginTask.request.callback.name(), loginTask.request.platform.getKey(), "", 10, 100, false);
        }
        // Counted as an error rather than a failure in the tracker, and forwarded as
        // onItemChanged.
        SdkContext.getSessionState().getTracker().reportError();
        if (loginTask.listener != null) {
            loginTask.listener.onItemChanged(errorInfo);
        }
    }

}
