/*
 * Maps an integer action code and a wrapped request to the ActivityController that handles it.
 * createHandler builds most pages directly and sends codes 0, 24, 27, 28, 29 and 30 to
 * createHandlerForCode. That method picks a login path from the code, the session state in
 * SdkContext, the link-account restore check and the login stored by AccountLoader. The helpers
 * createForLoginInfo, createForStoredLogin, createForNewAccount and createForRestoredAccount each
 * reduce their case to a ChannelLogin, a LoginPage, null, or a call to createForLoginType.
 * createForLoginType picks the controller for one login type and may set the login data's account
 * from a session token, while TransmissionDataWrapper holds the request and reports failures back
 * to its callback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.guest.GuestMigrator;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.FeedbackPage;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.loginpage.LoginPageActivity;
import com.netease.mpay.oversea.callback.AccountSettingPage;
import com.netease.mpay.oversea.payment.PaymentWebPage;
import com.netease.mpay.oversea.ui.WebLogin;
import com.netease.mpay.oversea.widget.LogUtil2;

public class HandlerFactory {

    /**
     * Wraps any BaseData so callers can pass a single type. The wrapper itself is a LoginData of
     * type LOGIN with a null callback, while the real data and its callback stay in baseData.
     */
    public static class TransmissionDataWrapper extends TransmissionData.LoginData {
        TransmissionData.BaseData baseData;

        public TransmissionDataWrapper(TransmissionData.BaseData baseData) {
            super(com.netease.mpay.oversea.platform.LoginType.LOGIN, null);
            this.baseData = baseData;
        }

        /**
         * Reports a failure to whichever callback the wrapped data carries, and does nothing when
         * baseData is null or of another type. An errCode of -1 becomes a default: 1005 for login
         * and 2003 for payment. So onFailure(-1, msg) on login data calls
         * loginCallback.onFailure(1005, msg, 102), while errCode 7 passes through as 7.
         */
        public void notifyFailure(int errCode, String errMsg) {
            if (null == baseData) {
                return;
            }

            if (baseData instanceof TransmissionData.LoginData) {
                MpayLoginCallback loginCallback = ((TransmissionData.LoginData) baseData).getCallback();
                if (null != loginCallback) {
                    loginCallback.onFailure(errCode == -1 ? 1005 : errCode, errMsg, 102);
                }
            } else if (baseData instanceof TransmissionData.FeedbackData) {
                FeedbackCallback feedbackCallback = ((TransmissionData.FeedbackData) baseData).getCallback();
                if (null != feedbackCallback) {
                    // The feedback callback receives no code or message.
                    feedbackCallback.onFailure();
                }
            } else if (baseData instanceof TransmissionData.PaymentWebData) {
                ((TransmissionData.PaymentWebData) baseData).getCallback().onPaymentFinish(errCode == -1 ? 2003 : errCode);
            }
        }

        /**
         * Returns the wrapped data only when it is LoginData, and null otherwise; createHandler
         * passes the result on as it is.
         */
        TransmissionData.LoginData getLoginData() {
            if (null == baseData) {
                return null;
            } else if (baseData instanceof TransmissionData.LoginData) {
                return (TransmissionData.LoginData) baseData;
            }
            return null;
        }

        /**
         * Same pattern for VerifyWebData, which action 32 uses.
         */
        TransmissionData.VerifyWebData getVerifyWebData() {
            if (null == baseData) {
                return null;
            } else if (baseData instanceof TransmissionData.VerifyWebData) {
                return (TransmissionData.VerifyWebData) baseData;
            }
            return null;
        }
    }


    /**
     * Actions 7, 20, 23, 26, 31 and 36 ignore data, while the others read from it, so data must be
     * non-null for them. Any code not listed returns null.
     */
    public static ActivityController createHandler(Activity activity, int action, TransmissionDataWrapper data) {

        switch (action) {

            case 7:
                return new AccountLoginPage(activity);

            case 15:
            // Codes 15 and 17 share one controller.
            case 17:
                return new LoginPageDelegate(activity, data.getLoginData());

            case 20:
                return new PermissionRequestActivity(activity);

            case 23:
                return new FeedbackPage(activity);

            case 26:
                return new PaymentWebPage(activity);

            case 31:
                return new ApiLoginActivity(activity);

            case 32:
                return new VerifyWebPage(activity, data.getVerifyWebData());

            case 0:
            case 24:
            case 27:
            case 28:
            case 29:
            case 30:
                // These codes depend on session state and stored accounts, so createHandlerForCode
                // resolves them.
                return createHandlerForCode(activity, action, data.getLoginData());
            case 33:
                return new WebLogin(activity, data.getLoginData());
            case 35:
                return new GuestMigrator(activity, data.getLoginData());
            case 36:
                return new AccountSettingPage(activity);
            case 37:
                return new LoginPageActivity(activity, data.getLoginData());
            default:
                return null;
        }
    }

    private static ActivityController createHandlerForCode(Activity activity, int action, TransmissionData.LoginData data) {
        // Only action 27 reads the intent.
        Intent intent = activity.getIntent();

        // Code 30 restores a specific account from history and skips every session-state check
        // below.
        if (action == 30) {
            return createForRestoredAccount(activity, data);
        }
        // 切换登录
        if (action == 27) {
            // The login_type extra in the launching intent picks the type, defaulting to the GUEST
            // code when absent. The caller's data is passed on unchanged.
            final LoginType uiLoginType = LoginType.fromCode(intent.getIntExtra("login_type", LoginType.GUEST.getCode()));
            return createForLoginType(activity, uiLoginType, data);
        }
        // The three branches below are tried in order. Each first offers link-account restore,
        // which replaces the caller's data with fresh LINK_RESTORE_ACCOUNT data that keeps only
        // its callback.
        if (SdkContext.getSessionState().hasStatusOneOrFive()) {
            if (LinkAccount.getInstance().canRestoreAccount()) {
                return new ChannelLogin(activity, LoginType.LINK_RESTORE_ACCOUNT_PGS, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LINK_RESTORE_ACCOUNT, data.getCallback()));
            }

            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            final LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            return createForLoginInfo(activity, loginInfo, data);
        }
        // Codes 28 and 29 force this branch even when the session status would not, while 0 and 24
        // reach it only through the status.
        if (SdkContext.getSessionState().isStatusTwoOrFour() || action == 28 || action == 29) {
            if (LinkAccount.getInstance().canRestoreAccount()) {
                return new ChannelLogin(activity, LoginType.LINK_RESTORE_ACCOUNT_PGS, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LINK_RESTORE_ACCOUNT, data.getCallback()));
            }

            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            final LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            return createForStoredLogin(activity, loginInfo, data);
        } else {
            // Fallback for any other status, handled as a possible first login.
            if (LinkAccount.getInstance().canRestoreAccount()) {
                return new ChannelLogin(activity, LoginType.LINK_RESTORE_ACCOUNT_PGS, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LINK_RESTORE_ACCOUNT, data.getCallback()));
            }

            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            final LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            return createForNewAccount(activity, loginInfo, data);
        }
    }

    /**
     * With linking enabled, the stored loginInfo is not used. The choice is GUEST on status five
     * or when a last account is recorded, otherwise GOOGLE with QUERY if that type is enabled,
     * else GUEST. Each choice builds new LoginData that keeps only the callback. With linking off,
     * this behaves the same as createForStoredLogin.
     */
    private static ActivityController createForLoginInfo(Activity activity, LoginInfo loginInfo, TransmissionData.LoginData loginData) {
        // 开启账号迁移
        if (LinkAccount.getInstance().isLinkEnabled()) {
            LogUtil2.Alert.log("====new account login=====");
            if (SdkContext.getSessionState().isStatusFive()) {
                return createForLoginType(activity, LoginType.GUEST, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, loginData.getCallback()));
            }

            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            if (!TextUtils.isEmpty(accountLoader.query().getLastAccount())) {
                return createForLoginType(activity, LoginType.GUEST, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, loginData.getCallback()));
            } else if (SdkContext.getSessionState().isLoginTypeEnabled(LoginType.GOOGLE)) {
                return createForLoginType(activity, LoginType.GOOGLE, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.QUERY, loginData.getCallback()));
            } else {
                return createForLoginType(activity, LoginType.GUEST, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, loginData.getCallback()));
            }
        }

        return createForStoredLogin(activity, loginInfo, loginData);
    }

    private static ActivityController createForStoredLogin(Activity activity, LoginInfo loginInfo, TransmissionData.LoginData data) {
        // A missing login, auto-login turned off for the session, or a stored logout all open the
        // manual LoginPage. The activity must be a FragmentActivity for the cast.
        if (loginInfo == null || !SdkContext.getSessionState().canAutoLogin.get() || loginInfo.hasLogout) {
            return new LoginPage((FragmentActivity) activity);
        } else {
            // A stored token takes priority, and the token login runs as AUTO_LOGIN.
            if (!TextUtils.isEmpty(loginInfo.token)) {
                // The token itself is never written to the log; "***" only marks that one exists.
                LogUtil2.Alert.log("LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\ntype:" + loginInfo.loginType.name() + "\naccount:" + loginInfo.account);
                ChannelLogin channelLogin = new ChannelLogin(activity, LoginType.TOKEN, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN, data.getCallback()));
                return channelLogin;
            } else {
                // The enabled check uses the stored type before refreshType may change it.
                if (SdkContext.getSessionState().isLoginTypeEnabled(loginInfo.loginType)) {
                    loginInfo.refreshType();
                    LogUtil2.Alert.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\ntype:" + loginInfo.loginType.name() + "\naccount:" + loginInfo.account);
                    return createForLoginType(activity, loginInfo.loginType, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN, data.getCallback()));
                } else {
                    // Turning auto-login off here sends later calls in this session straight to
                    // LoginPage through the first check.
                    SdkContext.getSessionState().canAutoLogin.set(false);
                    return new LoginPage((FragmentActivity) activity);
                }
            }
        }
    }

    /**
     * Unlike createForStoredLogin, this path ignores canAutoLogin and hasLogout, and it reuses the
     * caller's data when an account is cached.
     */
    private static ActivityController createForNewAccount(Activity activity, LoginInfo loginInfo, TransmissionData.LoginData data) {

        // No uid means no account. The GUEST or GOOGLE choice matches the link branch of
        // createForLoginInfo, minus its status-five check.
        if (loginInfo == null || TextUtils.isEmpty(loginInfo.uid)) { // 游戏内无任何帐号记录
            ActivityController handler;
            LogUtil2.Alert.log("====new account login=====");
            if (!TextUtils.isEmpty(new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLastAccount())) {
                return createForLoginType(activity, LoginType.GUEST, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, data.getCallback()));
            } else if (SdkContext.getSessionState().isLoginTypeEnabled(LoginType.GOOGLE)) {
                handler = createForLoginType(activity, LoginType.GOOGLE, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.QUERY, data.getCallback()));
            } else {
                handler = createForLoginType(activity, LoginType.GUEST, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, data.getCallback()));
            }

            return handler;
        }

        //  游戏内有缓存帐号信息
        if (TextUtils.isEmpty(loginInfo.token)) {
            loginInfo.refreshType();
            LogUtil2.Alert.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\ntype:" + loginInfo.loginType.name() + "\naccount:" + loginInfo.account);
            // Without a token, the refreshed stored type decides the controller.
            return createForLoginType(activity, loginInfo.loginType, data);
        }
        return new ChannelLogin(activity, LoginType.TOKEN, data);
    }

    /**
     * Returns a ChannelLogin or a LoginPageDelegate for one type. For INHERIT, PN, STEAM, PSN and
     * NT_PASSPORT it first overwrites data.account with the matching session token, which changes
     * the caller's object. Other types leave account as it is.
     */
    public static ActivityController createForLoginType(Activity activity, LoginType loginType, TransmissionData.LoginData data) {
        switch (loginType) {
            case GUEST:
                return new ChannelLogin(activity, LoginType.GUEST, data);
            case GOOGLE:
                return new ChannelLogin(activity, LoginType.GOOGLE, data);
            case INHERIT:
                data.account = SdkContext.getSessionState().getInheritToken();
                return new LoginPageDelegate(activity, loginType, data);
            case PN:
                data.account = SdkContext.getSessionState().getPnToken();
                return new LoginPageDelegate(activity, loginType, data);
            case NT_PASSPORT_WEB:
            // These two types use the delegate without setting an account.
            case NT_PASSPORT_UPDATE:
                return new LoginPageDelegate(activity, loginType, data);
            case STEAM:
                data.account = SdkContext.getSessionState().getSteamToken();
                return new LoginPageDelegate(activity, loginType, data);
            case PSN:
                data.account = SdkContext.getSessionState().getPsnToken();
                return new LoginPageDelegate(activity, loginType, data);
            case NT_EMAIL:
                return new ChannelLogin(activity, loginType, data);
            case NT_PASSPORT:
                data.account = SdkContext.getSessionState().getNtPassportToken();
                return new ChannelLogin(activity, loginType, data);
            // GUEST, GOOGLE, NT_EMAIL and any unlisted type all get a plain ChannelLogin.
            default:
                return new ChannelLogin(activity, loginType, data);
        }
    }

    private static ActivityController createForRestoredAccount(Activity activity, TransmissionData.LoginData data) {
        AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
        LoginCache cache;
        // sessionId serves as the key of the history entry to restore.
        cache = accountLoader.getHistory().getAccount(data.sessionId);
        LoginInfo loginInfo = cache != null ? cache.toLoginInfo() : null;
        // No history entry or no uid returns null, so createHandler yields no controller for
        // action 30.
        if (loginInfo == null || TextUtils.isEmpty(loginInfo.uid)) { // 游戏内无任何帐号记录
            // 历史缓存不存在, 不处理
            return null;
        }

        // QUICK_LOGIN_GUIDE goes through the stored type even when a token exists; otherwise only
        // a missing token takes this path.
        if (TextUtils.isEmpty(loginInfo.token) || data.loginType == com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_GUIDE) {
            LogUtil2.Alert.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:" + (TextUtils.isEmpty(loginInfo.token) ? "" : "***") + "\ntype:" + loginInfo.loginType.name() + "\naccount:" + loginInfo.account);
            return createForLoginType(activity, loginInfo.loginType, data);
        }
        // Token login that reuses the caller's data.
        return new ChannelLogin(activity, LoginType.TOKEN, data);
    }


}
