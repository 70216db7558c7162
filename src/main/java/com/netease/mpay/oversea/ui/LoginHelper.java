/*
 * Static entry points for logging in, binding, unbinding and checking or syncing third-party API
 * auth for one product key. Most flows first read the stored LoginInfo through AccountLoader and
 * report an error code to the caller's callback when that record is missing or unusable. Login and
 * bind requests go through doLogin, which builds a LoginData and either shows an email or passport
 * page inside an MpayActivity or launches a separate login screen. Flags in SdkContext's session
 * state decide whether auto-login is offered and whether unbinding needs a verification step
 * first, and the API-auth methods hand straight off to ThirdPartyAuthManager.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.callback.AccountSettingPage;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.usercenter.task.UnbindTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.storage.LoginInfoStore;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2;

public class LoginHelper {
    /**
     * When the stored login is missing, logged out or invalid, the answer depends only on whether
     * LinkAccount can restore an account; otherwise the session's canAutoLogin flag also counts,
     * so either one returns true.
     */
    public static boolean canAutoLogin(final Activity activity, String productKey) {
        LoginInfo info = new AccountLoader(activity, productKey).query().getLoginInfo();

        if (info == null || info.hasLoggedOut() || info.isValid() == false) {
            return LinkAccount.getInstance().canRestoreAccount();
        }

        return SdkContext.getSessionState().canAutoLogin.get() || LinkAccount.getInstance().canRestoreAccount();
    }

    /**
     * Has three outcomes: no usable stored login reports 1006, a stored login without a token goes
     * through the channel login for its type, and one with a token goes to TokenLoginPage; each
     * successful launch then finishes the hosting activity.
     */
    public static void autoLogin(final Activity activity, String productKey, final LoginCallbackAdapter callback) {
        final LoginInfo info = new AccountLoader(activity, productKey).query().getLoginInfo();
        if (info == null || info.hasLoggedOut()) {
            // The third argument is the stored minorStatus, or 102 when nothing is stored at all.
            callback.onFailure(1006, "", info != null ? info.minorStatus : 102);
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            return;
        }

        // With no token, a silent token login is impossible, so the stored login type is used to
        // run the full channel login in AUTO_LOGIN mode.
        if (TextUtils.isEmpty(info.token)) {
            info.refreshType();
            // The token is masked as *** so it never appears in the log.
            LogUtil2.Logger.log("new LoginInfo:\nuid:" + info.uid + "\ntoken:" + "***" + "\ntype:" + info.loginType.name() + "\naccount:" + info.account);
            try {
                // No PageManager is passed here. doLogin throws IllegalArgumentException only for
                // LoginType.UNKNOWN, which is the case handled by the catch below.
                doLogin(activity, null, info.loginType, com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN, callback);
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            } catch (IllegalArgumentException e) {
                // For an UNKNOWN stored type, error 10018 with the login-expired text is shown in
                // an alert; the callback and the finish are deferred until the user confirms it.
                final ErrorInfo error = new ErrorInfo(10018, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_expired));
                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // auto login failed, cancel pending state.
                        SdkContext.getSessionState().canAutoLogin.set(false);
                        // Reported as 1006 with the alert's message, after the session's
                        // canAutoLogin flag is cleared so auto-login is not offered again this
                        // session.
                        callback.onFailure(1006, error.message, info.minorStatus);
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                }).runPendingTask();

            }
        } else {
            LogUtil2.Logger.log("LoginInfo:\nuid:" + info.uid + "\ntoken:" + "***" + "\ntype:" + info.loginType.name() + "\naccount:" + info.account);
            // A token exists, so TokenLoginPage handles the login. No channel is set on this
            // LoginData, unlike the ones built in doLogin.
            TokenLoginPage.startLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN, callback));
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Runs the login in LOGIN_BIND mode; an UNKNOWN type is turned into failure 1003 with the
     * channel-not-supported text and extra 102.
     */
    public static void loginByType(Activity activity, PageManager parent, final LoginType type, LoginCallbackAdapter callback) {
        try {
            doLogin(activity, parent, type, com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND, callback);
        } catch (IllegalArgumentException e) {
            callback.onFailure(1003,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_channel_not_support),
                    102);
        }
    }

    /**
     * Binding needs a valid stored login that has a login type and at least one available type,
     * else 1006. GUEST or UNKNOWN as the target type gives 1007 before any UI opens.
     */
    public static void bindAccount(Activity activity, PageManager parent, String productKey, int loginTypeCode, final MpayBindCallback bindCallback) {
        LoginInfo loginInfo = new AccountLoader(activity, productKey).query().getLoginInfo();
        if (loginInfo == null || loginInfo.isValid() == false || loginInfo.loginType == null || loginInfo.availableTypes == null || loginInfo.availableTypes.isEmpty()) {
            bindCallback.onFailure(1006, null);

            return;
        }

        LoginType type = LoginType.fromCode(loginTypeCode);
        if (LoginType.GUEST == type || LoginType.UNKNOWN == type) {
            bindCallback.onFailure(1007, null);
            return;
        }

        // Adapts login results to bind results: 1000 becomes 1004, 1001 and 1006 stay as they are,
        // 1002 and 1003 both become 1003, and any other code becomes 1005; for example a 1002
        // reaches the caller as 1003.
        LoginCallbackAdapter callbackAdapter = new LoginCallbackAdapter() {
            @Override
            public void onDialogFinish(User user) {
                // Every method of this adapter checks for a null bindCallback before calling it.
                if (bindCallback == null) {
                    // callback required
                    return;
                }
                if (user != null) {
                    //normal bind success process
                    bindCallback.onBindSuccess(user);
                } else {
                    // A dialog that finishes without a user counts as bind failure 1004.
                    bindCallback.onFailure(1004, null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, int errorExtra) {
                switch (errorCode) {
                    case 1000:
                        if (bindCallback != null) {
                            bindCallback.onFailure(1004, errorMessage);
                        }
                        break;
                    case 1001:
                        if (bindCallback != null) {
                            bindCallback.onFailure(1001, errorMessage);
                        }
                        break;
                    case 1002:
                    case 1003:
                        if (bindCallback != null) {
                            bindCallback.onFailure(1003, errorMessage);
                        }
                        break;
                    case 1006:
                        if (bindCallback != null) {
                            bindCallback.onFailure(1006, errorMessage);
                        }
                        break;
                    default:
                        if (bindCallback != null) {
                            bindCallback.onFailure(1005, errorMessage);
                        }
                        break;
                }
            }

            @Override
            public void onUserLogout() {
                if (bindCallback != null) {
                    bindCallback.onUserLogout();
                }
            }

            @Override
            public void onLoginSuccess(User user) {
                if (bindCallback != null) {
                    bindCallback.onBindSuccess(user);
                }
            }
        };

        // API_BIND makes doLogin mark the data silent. GUEST and UNKNOWN were rejected above, so
        // the UNKNOWN exception cannot occur here.
        doLogin(activity, parent, type, com.netease.mpay.oversea.platform.LoginType.API_BIND, callbackAdapter);
    }

    public static boolean checkApiAuth(final Activity activity, String productKey, int authId, final CheckApiAuthCallback checkCallback) {
        return ThirdPartyAuthManager.checkApiAuth(activity, productKey, authId, checkCallback);
    }

    /**
     * Returns true whenever it does not throw. The only throw is for LoginType.UNKNOWN, and it
     * happens before any data is built.
     */
    private static boolean doLogin(Activity activity, PageManager parent, LoginType type, com.netease.mpay.oversea.platform.LoginType loginType, LoginCallbackAdapter callback) throws IllegalArgumentException {
        if (type == LoginType.UNKNOWN) {
            throw new IllegalArgumentException();
        }

        TransmissionData.LoginData data = new TransmissionData.LoginData(loginType, callback).setChannel(type);

        // Both API bind modes mark the data silent; LOGIN_BIND and AUTO_LOGIN leave it as built.
        if (com.netease.mpay.oversea.platform.LoginType.API_BIND == loginType
                || com.netease.mpay.oversea.platform.LoginType.API_BIND_VERIFY == loginType) {
            data.setSilent(true);
        }
        // Email and passport types are shown as pages inside an MpayActivity, using a
        // LoginResultHandler built with false. Any other activity opens the bind tab instead, and
        // all other channel types go to openChannelLogin with the type's code.
        if (type.isNtEmail()) {
            if (activity instanceof MpayActivity) {
                new EmailLoginPage(activity, parent, data, new LoginResultHandler(activity, false)).show();
            } else {
                data.setChannel(type);
                ActivityLauncher.openBindTab(activity, data);
            }
        } else if (type.isNtPassportType()) {
            if (activity instanceof MpayActivity) {
                new PassportLoginPage(activity, parent, data, new LoginResultHandler(activity, false)).show();
            } else {
                data.setChannel(type);
                ActivityLauncher.openBindTab(activity, data);
            }
        } else {
            ActivityLauncher.openChannelLogin(activity, type.getCode(), data);
        }
        return true;
    }

    /**
     * Same arguments as syncApiAuth below, but calls the manager's fallback variant.
     */
    public static boolean syncThirdApiAuth(final Activity activity, String productKey, int apiId, final SyncApiAuthCallback syncApiAuthCallback) {
        return ThirdPartyAuthManager.syncApiAuthWithFallback(activity, productKey, apiId, syncApiAuthCallback);
    }

    /**
     * Request unbind login account
     */
    public static void unbind(final Activity activity, final String productKey, final int loginTypeCode, final UnBindCallback callback) {
        // Needs the same valid stored login as bindAccount, but reports 3003 when it is missing.
        final LoginInfo info = new AccountLoader(activity, productKey).query().getLoginInfo();
        if (info == null || info.isValid() == false || info.loginType == null || info.availableTypes == null || info.availableTypes.isEmpty()) {
            callback.onFailure(3003, null);
            return;
        }

        // A verification step through the settings page is added only when the session requires it
        // and the account has a security email or NT_PASSPORT among its available types.
        if (SdkContext.getSessionState().needsVerifyBeforeUnbind()
                && (!TextUtils.isEmpty(info.securityEmail) || info.availableTypes.contains((LoginType.NT_PASSPORT)))) {
            AccountSettingPage.startSettings(activity, com.netease.mpay.oversea.platform.LoginType.BIND_FOR_UNBIND, new Callback2<User>() {
                @Override
                public void accept(ResultWrapper<User> ret) {
                    // After a successful verification, the unbind runs with the LoginInfo captured
                    // before the settings page opened.
                    if (ret.isSuccess()) {
                        // Ask for unbind account
                        LoginHelper.unbindAccount(activity, productKey, loginTypeCode, info, callback);
                    } else {
                        // Failures from verification are passed on with their own code and
                        // message, without remapping.
                        callback.onFailure(ret.getCode(), ret.getMessage());
                    }
                }
            });
        } else  {
            unbindAccount(activity, productKey, loginTypeCode, info, callback);
        }
    }

    /**
     * Request unbind login account
     */
    private static void unbindAccount(Activity activity, String productKey, int loginTypeCode, LoginInfo target, UnBindCallback callback) {
        // NT_EMAIL is rejected here along with GUEST and UNKNOWN, all reported as 3004 with the
        // unbind-not-supported text, although bindAccount accepts an NT_EMAIL target.
        LoginType unbindType = LoginType.fromCode(loginTypeCode);
        if (LoginType.GUEST == unbindType || LoginType.UNKNOWN == unbindType || LoginType.NT_EMAIL == unbindType) {
            callback.onFailure(3004, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__unbind_not_support));
            return;
        }

        // The request uses the stored uid and token. The handler gets the activity and product key
        // twice, in the argument positions shown, and runs in BIND_USER mode.
        new UnbindTask(
                activity, productKey, target.uid, target.token, unbindType,
                new UnBindHandler(activity, productKey, com.netease.mpay.oversea.platform.LoginType.BIND_USER, callback, activity, productKey))
                .execute();
    }

    public static boolean syncApiAuth(final Activity activity, String productKey, int apiId, final SyncApiAuthCallback syncApiAuthCallback) {
        return ThirdPartyAuthManager.syncApiAuth(activity, productKey, apiId, syncApiAuthCallback);
    }

    /**
     * Returns the auth-id JSON string that the manager builds for this product and API id.
     */
    public static String getApiAuthString(final Activity activity, String productKey, int apiId) {
        return ThirdPartyAuthManager.getAuthIdJson(activity, productKey, apiId);
    }

    /**
     * Logout: sign out of the third-party accounts and forget the current login
     */
    public static void clearLogin(final Activity activity, String productKey) {
        // Revocation reads the stored LoginInfo to find which channels to sign out of, so it runs
        // before the store's logout.
        revokeThirdPartyAuth(activity, productKey);
        LoginInfoStore.getInstance(activity, productKey).logout();
    }

    public static void revokeThirdPartyAuth(final Activity activity, String productKey) {
        // Does nothing until the config is loaded, and does nothing when no login is stored.
        if (SdkContext.getSessionState().isConfigLoaded()) {
            final LoginInfo info = new AccountLoader(activity, productKey).query().getLoginInfo();
            if (info == null) {
                return;
            }

            // Each available type that isSelectable against the current login type gets
            // handleAuthAction with its code, so a login with several linked channels revokes each
            // of them in turn.
            for (LoginType loginType: info.availableTypes) {
                if (loginType.isSelectable(info.loginType)) {
                    ThirdPartyAuthManager.handleAuthAction(activity, loginType.getCode());
                }
            }
        }
    }
}
