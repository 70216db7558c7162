/*
 * Turns the outcome of an SDK login or bind screen into a Serializable result, finishes the
 * hosting activity with it, and delivers the matching callback to the game. finishWithResult is
 * the entry point and dispatches on ResultType. A login success may first show a guest-bind or
 * email-bind dialog whose listeners later decide between success and failure. Error results pass
 * through handleDialogResult, which may show an alert before setResultAndFinish and reportFailure
 * run. parseResult reads the result back from the returned Intent. Session flags in SdkContext
 * (auto-login, verified, account-changed) and the stored account from AccountLoader are read and
 * updated along the way.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.request.BaseUrlRequest;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResultHandler {

    /**
     * Host screen for dialogs, pages and the result intent; when it is null or already finishing,
     * finishWithResult and setResultAndFinish do nothing.
     */
    protected Activity activity;
    /**
     * Gates finishing for every result that is not a LoginSuccessResult, null included, so false
     * keeps the host open on cancel, logout and close.
     */
    private boolean allowFinish = true;
    /**
     * Gates finishing only for LoginSuccessResult, independently of allowFinish.
     */
    private boolean allowFinishOnLogin = true;

    /**
     * Both finish flags default to true, so the host closes on any result.
     */
    public LoginResultHandler(Activity activity) {
        this(activity, true);
    }

    public LoginResultHandler(Activity activity, boolean allowFinish) {
        this(activity, allowFinish, true);
    }

    public LoginResultHandler(Activity activity, boolean allowFinish, boolean allowFinishOnLogin) {
        this.activity = activity;
        this.allowFinish = allowFinish;
        this.allowFinishOnLogin = allowFinishOnLogin;
    }

    /**
     * Copies a server account record into flat fields that notifyLoginSuccess later feeds into a
     * User; several fields come from differently named AccountInfo2 fields, so check the mapping
     * below before reading one.
     */
    public static class LoginSuccessResult extends Result2 {
        public final String accountName;
        public final ArrayList<LoginType> loginTypes;
        public AccountInfo2 loginInfo;
        public final LoginType loginType;
        public final String sessionId;

        public final String nickname;
        public final int bindStatus;
        public final int userFlag;
        public final String extraData;
        public final int passportType;
        public String accessToken;

        public boolean linkRestoreAccount = false;
        public String extraInfo = null;

        public LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType bindType, String sessionId, AccountInfo2 accountInfo) {
            // The account id becomes Result2.message, which notifyLoginSuccess passes as the first
            // User argument and the bind listeners pass to the bind tab for quick-login types.
            super(ResultType.LOGIN_SUCCESS, bindType, accountInfo.id);
            loginInfo = accountInfo;
            this.sessionId = sessionId;
            String token = accountInfo.token;
            LoginType loginType = accountInfo.currentType;
            accountName = accountInfo.loginToken;
            nickname = accountInfo.securityEmail;
            loginTypes = accountInfo.boundAccountTypes;
            // A null login type is replaced with UNKNOWN so notifyLoginSuccess can call
            // getMappedCode on it without a null check.
            this.loginType = accountInfo.loginType == null ? LoginType.UNKNOWN : accountInfo.loginType;
            // Non-zero makes handleLoginSuccess show the guest-bind guide; the value 2 makes that
            // binding enforced.
            bindStatus = accountInfo.flags;
            // Also used by handleLoginError as the retCode passed to onFailure when the result is
            // a login success.
            userFlag = accountInfo.minorStatus;
            extraData = accountInfo.isoCode;

            // Checked only when bindStatus is 0; non-zero shows the email-bind dialog, and the
            // value 1 makes it enforced.
            passportType = accountInfo.needBindEmail;
            // When true, notifyLoginSuccess reports through onLoginSuccess2 with extraInfo instead
            // of onLoginSuccess.
            this.linkRestoreAccount = bindType == com.netease.mpay.oversea.platform.LoginType.LINK_RESTORE_ACCOUNT;
            this.extraInfo = accountInfo.tag;
            accessToken = accountInfo.boundAccountIds;
        }
    }

    /**
     * Cancel outcome that also carries the retCode finishWithResult forwards to handleDialogResult
     * and then to the callback.
     */
    public static class CancelResult extends ErrorResult {

        /**
         * Private, but the enclosing class reads it directly in finishWithResult.
         */
        private int retCode;

        public CancelResult(com.netease.mpay.oversea.platform.LoginType bindType) {
            // Default cancel uses code 10003, which mapErrorCode turns into 1000, with an empty
            // message so reportFailure substitutes a localized cancel text.
            this(bindType, new ErrorInfo(10003, ""), 102);
        }

        public CancelResult(com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            this(null, ResultType.CANCEL, bindType, errorInfo, 102);
        }

        public CancelResult(com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo, int retCode) {
            this(null, ResultType.CANCEL, bindType, errorInfo, retCode);
        }

        public CancelResult(String message, ResultType resultType, com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo, int retCode) {
            super(message, resultType, bindType, errorInfo);
            this.retCode = retCode;
        }

    }

    /**
     * Logout outcome; reportFailure turns it into onUserLogout unless the bind type is LOGIN_BIND
     * or the error code is 101.
     */
    public static class LogoutResult extends ErrorResult {

        public int errorCode;

        public LogoutResult(com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            super(null, ResultType.LOGOUT, bindType, errorInfo);
        }

        public LogoutResult(int errorCode, String message, com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            super(message, ResultType.LOGOUT, bindType, errorInfo);
            this.errorCode = errorCode;
        }
    }

    /**
     * Marked handled, so handleDialogResult skips the alert, and reportFailure reports it through
     * onLoginError rather than onFailure.
     */
    public static class RestoreFailedResult extends ErrorResult {
        public RestoreFailedResult(com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            this(null, ResultType.RESTORE_FAILED, bindType, errorInfo);
        }

        RestoreFailedResult(String message, ResultType resultType, com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            super(message, resultType, bindType, errorInfo);
            // Setting handled here is what makes handleDialogResult finish and report at once.
            super.handled = true;
        }
    }

    /**
     * Carries no bind type; needUserInfo asks handleCloseView to rebuild a User from stored
     * account data.
     */
    public static class CloseViewResult extends Result2 {

        public boolean needUserInfo = false;

        public CloseViewResult() {
            super(ResultType.CLOSE_VIEW, null);
        }

        public CloseViewResult(boolean needUserInfo) {
            this();
            this.needUserInfo = needUserInfo;
        }
    }

    /**
     * Positive button of the guest-bind guide; keeps the original login result so a later bind
     * outcome can still complete or cancel that login.
     */
    private static class GuestBindClickListener implements DialogInterface.OnClickListener {
        final LoginResultHandler owner;
        final LoginSuccessResult result;
        final String tips;
        final LoginCallbackAdapter callback;
        final boolean enforced;

        GuestBindClickListener(LoginResultHandler owner, LoginSuccessResult result, String tips, LoginCallbackAdapter callback, boolean enforced) {
            this.owner = owner;
            this.result = result;
            this.tips = tips;
            this.callback = callback;
            this.enforced = enforced;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Quick-login types are opened as QUICK_LOGIN_BIND with result.message as the text;
            // other types keep their own bind type and show the tips string. The bind tab is
            // opened silently.
            ActivityLauncher.openBindTab(
                    owner.activity,
                    new TransmissionData.LoginData(
                            (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType))
                                    ? com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_BIND : result.bindType,
                            (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType))
                                    ? result.message : tips,
                            new GuestBindCallback(this)).setSilent(true));
        }


        /**
         * Maps the bind tab outcome back onto the held login result; enforced means the player may
         * not skip binding.
         */
        static class GuestBindCallback extends LoginCallbackAdapter {

            final GuestBindClickListener listener;

            GuestBindCallback(GuestBindClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onDialogFinish(User user) {
                // Enforced quick login does nothing, leaving the player on the login screen; other
                // enforced binds become a cancel with code 10003 and retCode 102, while an
                // optional bind still completes the original login.
                if (listener.enforced) {
                    if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(listener.result.bindType)) {
                        return;
                    }
                    CancelResult cancelResult = new CancelResult(listener.result.bindType, new ErrorInfo(10003, listener.tips));
                    listener.owner.setResultAndFinish(cancelResult);
                    listener.owner.reportFailure(cancelResult, 102, listener.callback);
                } else {
                    listener.owner.launchVerifyWeb(listener.result.bindType);
                    listener.owner.setResultAndFinish(listener.result);
                    listener.owner.notifyLoginSuccess(user, listener.result, listener.callback);
                }
            }

            @Override
            public void onLoginSuccess(User user) {
                listener.owner.launchVerifyWeb(listener.result.bindType);
                listener.owner.setResultAndFinish(listener.result);
                listener.owner.notifyLoginSuccess(user, listener.result, listener.callback);
            }

            /**
             * Non-enforced cases end the host without a result intent before the game hears about
             * the logout.
             */
            @Override
            public void onUserLogout() {
                // 强制绑定的快速登录：不响应，保留登录界面
                if (listener.enforced && com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(listener.result.bindType)) {
                    return;
                }
                listener.owner.finish();
                // 登出回调
                if (listener.callback != null) {
                    listener.callback.onUserLogout();
                }
            }

            /**
             * Enforced binds forward the received code and retCode as a cancel. An optional bind
             * treats the failure as skippable and reports the original login as a success with a
             * User rebuilt from the result.
             */
            @Override
            public void onFailure(int code, String msg, int retCode) {
                if (listener.enforced) {
                    if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(listener.result.bindType)) {
                        return;
                    }
                    CancelResult cancelResult = new CancelResult(listener.result.bindType, new ErrorInfo(code, msg));
                    listener.owner.setResultAndFinish(cancelResult);
                    listener.owner.reportFailure(cancelResult, retCode, listener.callback);
                } else {
                    listener.owner.launchVerifyWeb(listener.result.bindType);
                    listener.owner.setResultAndFinish(listener.result);
                    listener.owner.notifyLoginSuccess(null, listener.result, listener.callback);
                }
            }
        }
    }

    /**
     * Positive button of the email-bind dialog; like the guest listener, but it pins the bind tab
     * to the email channel.
     */
    private static class EmailBindClickListener implements DialogInterface.OnClickListener {
        final LoginResultHandler owner;
        final LoginSuccessResult result;
        final String title;
        final LoginCallbackAdapter callback;
        final boolean enforced;

        public EmailBindClickListener(LoginResultHandler owner, LoginSuccessResult result, String title, LoginCallbackAdapter callback, boolean enforced) {
            this.owner = owner;
            this.result = result;
            this.title = title;
            this.callback = callback;
            this.enforced = enforced;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityLauncher.openBindTab(
                    owner.activity,
                    new TransmissionData.LoginData(
                            (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType))
                                    ? com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_BIND : result.bindType,
                            (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType))
                                    ? result.message : title, new EmailBindCallback(this))
                            .setChannel(LoginType.NT_EMAIL).setSilent(true)); // 强制绑定邮箱

        }

        static class EmailBindCallback extends LoginCallbackAdapter {

            final EmailBindClickListener listener;

            EmailBindCallback(EmailBindClickListener listener) {
                this.listener = listener;
            }

            /**
             * When enforced, a missing user or one still of UNKNOWN type counts as not bound, and
             * the login is reverted through handleLoginError with code 1000 and the dialog title.
             */
            @Override
            public void onDialogFinish(User user) {
                if (listener.enforced && (user == null || user.loginType == LoginType.UNKNOWN.getMappedCode())) {
                    listener.owner.handleLoginError(1000, listener.title, listener.result, listener.callback);
                } else {
                    listener.owner.launchVerifyWeb(listener.result.bindType);
                    listener.owner.setResultAndFinish(listener.result);
                    listener.owner.notifyLoginSuccess(user, listener.result, listener.callback);
                }
            }

            @Override
            public void onLoginSuccess(User user) {
                listener.owner.launchVerifyWeb(listener.result.bindType);
                listener.owner.setResultAndFinish(listener.result);
                listener.owner.notifyLoginSuccess(user, listener.result, listener.callback);
            }

            /**
             * Unlike the guest-bind case, logout always finishes the host here, even when
             * enforced.
             */
            @Override
            public void onUserLogout() {
                listener.owner.setResultAndFinish(null);
                // 登出回调
                if (listener.callback != null) {
                    listener.callback.onUserLogout();
                }
            }

            /**
             * Enforced failures revert the stored login via handleLoginError with the received
             * code and message; optional ones still finish the login as a success.
             */
            @Override
            public void onFailure(int code, String msg, int retCode) {
                if (listener.enforced) {
                    listener.owner.handleLoginError(code, msg, listener.result, listener.callback);
                } else {
                    listener.owner.launchVerifyWeb(listener.result.bindType);
                    listener.owner.setResultAndFinish(listener.result);
                    listener.owner.notifyLoginSuccess(null, listener.result, listener.callback);
                }
            }
        }
    }

    /**
     * Base of every result; it is stored in the result intent under ExtraKey.RESULT and read back
     * by parseResult, so it has to stay Serializable.
     */
    public static class Result2 implements Serializable {
        public ResultType resultType;
        public com.netease.mpay.oversea.platform.LoginType bindType;
        public String message;

        Result2(ResultType resultType, com.netease.mpay.oversea.platform.LoginType bindType) {
            this(resultType, bindType, null);
        }

        Result2(ResultType resultType, com.netease.mpay.oversea.platform.LoginType bindType, String message) {
            this.resultType = resultType;
            this.bindType = bindType;
            this.message = message;
        }
    }

    /**
     * handled starts false; only RestoreFailedResult sets it, and handleDialogResult uses it to
     * skip the confirmation alert.
     */
    public static class ErrorResult extends Result2 {
        private boolean handled;
        public ErrorInfo errorInfo;

        ErrorResult(String message, ResultType resultType, com.netease.mpay.oversea.platform.LoginType bindType, ErrorInfo errorInfo) {
            super(resultType, bindType, message);
            this.errorInfo = errorInfo;
            this.handled = false;
        }
    }

    /**
     * The constant's name() is the intent extra key used by both setResultAndFinish and
     * parseResult.
     */
    public enum ExtraKey {
        RESULT
    }

    /**
     * setResultAndFinish uses the ordinal as the activity result code, e.g. CANCEL gives 0 and
     * LOGIN_SUCCESS gives 1, so reordering constants changes what callers receive.
     */
    public enum ResultType {
        CANCEL, LOGIN_SUCCESS, LOGOUT,
        CLOSE_VIEW,
        RESTORE_FAILED,
        RESTORE_SUCCESS
    }

    /**
     * A null result sets no result intent; the host only finishes if allowFinish permits and it is
     * an Mpay activity.
     */
    public void finish() {
        setResultAndFinish((Result2) null);
    }

    /**
     * With no callback the result is only written to the host and no dialogs are shown; otherwise
     * each result type goes to its own handler.
     */
    public void finishWithResult(Result2 result, final LoginCallbackAdapter callback) {
        LogUtil2.Logger.log("Event:finishWithResult");
        if (result == null || activity == null || activity.isFinishing()) {
            LogUtil2.Logger.log("Event:finishWithResult activity is null");
            return;
        }

        if (callback == null) {
            LogUtil2.Logger.log("Event:finishWithResult callback is null");
            setResultAndFinish(result);
            return;
        }
        switch (result.resultType) {
            case LOGIN_SUCCESS:
                LogUtil2.Logger.log("Event:finishWithResult LOGIN_SUCCESS is null");
                handleLoginSuccess(result, callback);
                break;
            case CANCEL:
                // The casts rely on the result type matching the subclass that built the result; a
                // CANCEL type must come from CancelResult to supply its retCode.
                CancelResult cancelResult = (CancelResult) result;
                handleDialogResult(cancelResult, cancelResult.retCode, callback);
                break;
            case LOGOUT:
                // Logout and restore failures use retCode 102 regardless of what created them.
                handleDialogResult((LogoutResult) result, 102, callback);
                break;
            case RESTORE_FAILED:
                handleDialogResult((RestoreFailedResult) result, 102, callback);
                break;
            case CLOSE_VIEW:
                handleCloseView((CloseViewResult) result, callback);
                break;
        }
    }

    /**
     * Calls onLoginCancel before showing a bind dialog, so the game first sees a cancel and later
     * a success or failure from the dialog listeners. For example, bindStatus 2 gives an enforced
     * guest bind, bindStatus 1 an optional one, and bindStatus 0 with passportType 1 an enforced
     * email bind.
     */
    private void handleLoginSuccess(Result2 result, final LoginCallbackAdapter callback) {
        boolean isForce = true;
        LoginSuccessResult loginSuccessResult = (LoginSuccessResult) result;

        if (loginSuccessResult.bindStatus != 0) {
            LogUtil2.Logger.log("Event:finishWithResult showBindGuide");
            if (callback != null) {
                callback.onLoginCancel();
            }
            isForce = loginSuccessResult.bindStatus == 2;
            showBindGuideDialog(isForce, loginSuccessResult, callback);
        } else if (loginSuccessResult.passportType != 0) { //海外强制邮箱绑定
            if (callback != null) {
                callback.onLoginCancel();
            }
            LogUtil2.Logger.log("Event:finishWithResult needBindEmail");
            isForce = loginSuccessResult.passportType == 1;
            showForceBindEmailDialog(isForce, loginSuccessResult, callback);
        } else {
            LogUtil2.Logger.log("Event:finishWithResult -- finish");
            // The verify page is launched while the host is still alive, then the host finishes
            // and only afterwards the game is told of the success.
            launchVerifyWeb(result.bindType);
            setResultAndFinish(loginSuccessResult);
            notifyLoginSuccess(null, loginSuccessResult, callback);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so one of its two buttons always
     * decides the outcome.
     */
    private void showBindGuideDialog(final boolean force,
                                     final LoginSuccessResult result, final LoginCallbackAdapter callback) {
        String okStr, cancelStr, tips;
        okStr = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__go_bind);
        cancelStr = force ?
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel) :
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bind_tips_ignore);
        tips = force ?
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bind_tips_enforced) :
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bind_tips);
        Alerter.Builder.nonCancelableTwoButtonDialog(activity, tips, okStr, new GuestBindClickListener(this, result, tips, callback, force),
                cancelStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing an enforced bind cancels the login with code 10003 and the tips
                        // text; for quick login nothing further happens here, and refusing an
                        // optional bind still completes the login.
                        if (force) {
                            if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType)) {
                                return;
                            }
                            CancelResult cancelResult = new CancelResult(result.bindType, new ErrorInfo(10003, tips));
                            setResultAndFinish(cancelResult);
                            reportFailure(cancelResult, 102, callback);
                        } else {
                            launchVerifyWeb(result.bindType);
                            setResultAndFinish(result);
                            notifyLoginSuccess(null, result, callback);
                        }
                    }
                }).runPendingTask();
    }


    /**
     * Same flow as the guest-bind dialog, but the prompt text does not depend on force and an
     * enforced refusal reverts the login instead of cancelling it.
     */
    private void showForceBindEmailDialog(final boolean force,
                                          final LoginSuccessResult result, final LoginCallbackAdapter callback) {

        String okStr, cancelStr, tips;
        okStr = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__go_bind);
        cancelStr = force ?
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel) :
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bind_tips_ignore);
        tips = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__force_bind_email_account);
        Alerter.Builder.nonCancelableTwoButtonDialog(activity, tips, okStr, new EmailBindClickListener(this, result, tips, callback, force),
                cancelStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (force) {
                            // Enforced refusal goes through handleLoginError, which also logs out
                            // the stored account and disables auto-login.
                            handleLoginError(1000, tips, result, callback);
                        } else {
                            launchVerifyWeb(result.bindType);
                            setResultAndFinish(result);
                            notifyLoginSuccess(null, result, callback);
                        }
                    }
                }).runPendingTask();
    }

    /**
     * Turns an error result into a callback, and does nothing without a callback. A LOGOUT result
     * outside LOGIN_BIND with a code other than 101 becomes onUserLogout; for example, code 101
     * falls through and is reported as 1008.
     */
    private void reportFailure(ErrorResult result, int retCode, LoginCallbackAdapter callback) {
        if (callback == null) {
            return;
        }
        if (result != null && ResultType.LOGOUT == result.resultType
                && result.bindType != com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND) {
            if (result.errorInfo != null
                    && result.errorInfo.code != 101) {
                callback.onUserLogout();
                return;
            }
        }

        // With no errorInfo the code stays 10001, which mapErrorCode turns into 1002.
        int ec = 10001;
        String msg = "";
        if (result != null) {
            if (result.errorInfo != null) {
                ec = result.errorInfo.code;
            }
        }
        ec = mapErrorCode(ec);
        if (result != null && result.errorInfo != null) {
            msg = result.errorInfo.message;
        }
        // An empty message is replaced with a bind cancel text for BIND_USER or API_BIND and a
        // login cancel text for every other type.
        if (TextUtils.isEmpty(msg)) {
            com.netease.mpay.oversea.platform.LoginType lt = result.bindType;
            msg = PluginHelper.getStringById(activity, (com.netease.mpay.oversea.platform.LoginType.BIND_USER == lt || com.netease.mpay.oversea.platform.LoginType.API_BIND == lt)
                    ? R.string.netease_mpay_oversea__bind_error_cancel
                    : R.string.netease_mpay_oversea__login_error_cancel);
        }

        // Restore failures go to onLoginError, and all other errors to onFailure with the mapped
        // code and the retCode the caller chose.
        if (result instanceof RestoreFailedResult) {
            if (callback != null) {
                callback.onLoginError(ec, msg, retCode);
            }
        } else {
            callback.onFailure(ec, msg, retCode);
        }
    }

    /**
     * Reverts a login by disabling auto-login and logging out the stored account before telling
     * the game. User-center types get onUserLogout and other non-quick-login types get onFailure,
     * each followed by finishing without a result. Quick-login types get neither a callback nor a
     * finish.
     */
    final void handleLoginError(int errorCode, String msg, Result2 result, LoginCallbackAdapter callback) {
        SdkContext.getSessionState().canAutoLogin.set(false);
        (new AccountLoader(activity, SdkContext.getInstance().getGameId())).query().logout();
        if (com.netease.mpay.oversea.platform.LoginType.isUserCenterType(result.bindType)) {
            // 用户中心
            callback.onUserLogout();
            setResultAndFinish(null);
        } else if (!com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(result.bindType)) {
            // 登录或者绑定
            callback.onFailure(errorCode, msg, result instanceof LoginSuccessResult ? ((LoginSuccessResult) result).userFlag : 102);
            setResultAndFinish(null);
        }
    }


    /**
     * Opens the review page only when the session is not yet verified and the bind type is not
     * BIND_WITH_TICKET, BIND_FOR_UNBIND or BIND_FOR_MIGRATE.
     */
    private void launchVerifyWeb(com.netease.mpay.oversea.platform.LoginType bindType) {
        if ((com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET != bindType) && (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_UNBIND != bindType)
                && (com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE != bindType) && !SdkContext.getSessionState().isVerified()) {
            String gameId = SdkContext.getInstance().getGameId();
            VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(
                    BaseUrlRequest.HelpReviewRequest.buildReviewUrl(activity, gameId), bindType, null));
        }
    }

    /**
     * Re-enables auto-login, then builds a User from the result when none is given, taking the uid
     * from the stored login info, which is null if nothing is stored.
     */
    private void notifyLoginSuccess(User user, LoginSuccessResult result, LoginCallbackAdapter callback) {
        SdkContext.getSessionState().canAutoLogin.set(true);

        LoginInfo loginInfo = (new AccountLoader(activity, SdkContext.getInstance().getGameId()))
                .query().getLoginInfo();
        if (user == null) {
            user = new User(result.message, result.accountName, loginInfo != null ? loginInfo.uid : null, result.loginType.getMappedCode(), result.sessionId,
                    result.nickname, result.userFlag, result.extraData, LoginType.toCodes(result.loginTypes), result.accessToken);
        }
        if (callback != null) {
            // Keep-alive callbacks first receive the raw account record through onLoginResult,
            // before the success callback.
            if (callback.isKeepAlive() && result != null) {
                callback.onLoginResult(result.loginInfo);
            }
            if (result != null && result.linkRestoreAccount) {
                callback.onLoginSuccess2(result.extraInfo, user);
            } else {
                callback.onLoginSuccess(user);
            }
        }
    }

    /**
     * Looks under the RESULT key first through the intent, then through its extras bundle. Any
     * exception, such as a failed cast, is logged and yields null, so callers must handle a null
     * result.
     */
    public Result2 parseResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Result2 ret = null;
        try {
            Bundle extras = intent.getExtras();
            String key = ExtraKey.RESULT.name();
            ret = (Result2) intent.getSerializableExtra(key);
            if (extras != null && ret == null) {
                ret = (Result2) extras.getSerializable(key);
            }
        } catch (Exception e) {
            LogUtil2.Logger.log(e);
        }
        return ret;
    }

    /**
     * Builds a User only when needUserInfo is set, the stored login info is valid and a non-empty
     * device id exists; otherwise onDialogFinish receives null. The callback is non-null because
     * finishWithResult checks it first.
     */
    private void handleCloseView(CloseViewResult result, LoginCallbackAdapter callback) {
        User user = null;
        if (result.needUserInfo) {
            // Clears the account-changed flag whenever user info is requested, even if no User can
            // be built.
            SdkContext.getSessionState().setAccountChanged(false);
            String gameId = SdkContext.getInstance().getGameId();
            LoginInfo loginInfo = (new AccountLoader(activity, gameId)).query().getLoginInfo();
            KeyValueRecord keyValue = (new AccountLoader(activity, gameId)).records().getDevice();
            if (loginInfo != null && loginInfo.isValid() && keyValue != null && !TextUtils.isEmpty(keyValue.deviceId)) {
                user = new User(loginInfo.uid, loginInfo.token, loginInfo.nickname,
                        loginInfo.loginType.getMappedCode(), keyValue.deviceId, loginInfo.securityEmail,
                        loginInfo.minorStatus, loginInfo.isoCode, LoginType.toCodes(loginInfo.availableTypes), loginInfo.bindIdList);
            }
        }
        setResultAndFinish(result);
        callback.onDialogFinish(user);
    }

    /**
     * Handled results and ticket, unbind, migrate or anonymous-upgrade binds finish and report at
     * once. Results from a host that is not an Mpay activity do the same. Otherwise an alert built
     * from the error is shown and the finish and report happen only after it is confirmed.
     */
    private void handleDialogResult(final ErrorResult result, final int retCode, final LoginCallbackAdapter callback) {
        if (result != null) {
            if (result.handled) {
                setResultAndFinish(result);
                reportFailure(result, retCode, callback);
                return;
            }
            if (com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET == result.bindType
                    || com.netease.mpay.oversea.platform.LoginType.BIND_FOR_UNBIND == result.bindType
                    || com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE == result.bindType
                    || com.netease.mpay.oversea.platform.LoginType.PASSPORT_ANONYMOUS_UPDATE == result.bindType) {
                setResultAndFinish(result);
                reportFailure(result, retCode, callback);
                return;
            }
        }

        if (!(activity instanceof MpayActivityStub) && !(activity instanceof MpayActivity)) {
            setResultAndFinish(result);
            reportFailure(result, retCode, callback);
        } else {
            // A null result shows an alert from an empty ErrorInfo, so the alert still has an
            // error to render.
            Alerter.Builder.createFromConfig(activity,
                    result != null ? result.errorInfo : new ErrorInfo(),
                    new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            setResultAndFinish(result);
                            reportFailure(result, retCode, callback);
                        }
                    }).runPendingTask();
        }
    }

    /**
     * Returns early when the host is gone or the matching finish flag is off; for example, with
     * allowFinish false and allowFinishOnLogin true, only a login success closes the host.
     */
    protected void setResultAndFinish(Result2 result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        boolean processLoginSuccess = result instanceof LoginSuccessResult;
        if (!processLoginSuccess && !allowFinish) {
            return;
        }

        if (processLoginSuccess && !allowFinishOnLogin) {
            return;
        }

        // Only MpayActivityStub and MpayActivity hosts get a result and are finished; any other
        // host is left open.
        if ((activity instanceof MpayActivityStub) || (activity instanceof MpayActivity)) {
            if (result != null) {
                Intent intent = new Intent();
                intent.putExtra(ExtraKey.RESULT.name(), result);
                // The result type's ordinal is the result code and the full result travels in the
                // intent under the RESULT key.
                activity.setResult(result.resultType.ordinal(), intent);
            }
            activity.finish();
        }
    }

    // 内部错误码转换为回调错误码
    private int mapErrorCode(int retrievedErrorCode) {
        // 101 and 100 are checked before the pass-through, so they become 1008 and 1007. Any other
        // code below 10000, negatives included, is returned unchanged, e.g. 5 stays 5.
        if (retrievedErrorCode == 101) {
            return 1008;
        } else if (retrievedErrorCode == 100) {
            return 1007;
        } else if (retrievedErrorCode < 10000) {
            return retrievedErrorCode;
        }
        // Codes from 10000 up are grouped into callback codes, e.g. 10003 gives 1000 and 10007
        // gives 1003. Unlisted codes such as 10013 give 1005.
        switch (retrievedErrorCode) {
            case 10001:
            case 10002:
            case 10005:
            case 10011:
            case 10012:
                return 1002;
            case 10003:
            case 10010:
                return 1000;
            case 10004:
                return 1001;
            case 10006:
            case 10007:
            case 10008:
            case 10009:
                return 1003;
            case 10015:
            case 10016:
                return 1009;
            default:
                return 1005;
        }
    }
}
