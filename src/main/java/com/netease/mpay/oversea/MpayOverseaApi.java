/*
 * Exposes the game-facing entry points of the SDK: login, auto-login, channel and guest login,
 * account switching, binding and unbinding, user-center pages, payment, token refresh, role sync,
 * feedback and settings. Most public methods log their entry, record it with MCountTracker, reject
 * repeated taps through ClickGuard, check the callback and the stored login, and then open a
 * screen through ActivityLauncher or run a task. The caller's callback is wrapped in an adapter
 * that records tracker and Monitor events before forwarding each result. The instance keeps the
 * current Activity, the application context and the game id, which the AccountLoader lookups and
 * tasks read. Several success paths end in runLoginTypeFlow, which consults LinkAccount and then
 * reports the login with LoginTask.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.boltrend.BoltrendManager;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.config2.ClickGuard;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.guest.GuestManager;
import com.netease.mpay.oversea.launch.LoginFlow;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.link.LinkAccountInfo;
import com.netease.mpay.oversea.link.LinkCallback;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.cache.BitmapCache2;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.loginpage.LoginViewFactory;
import com.netease.mpay.oversea.loginpage.LoginCallback;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;
import com.netease.mpay.oversea.payment.CreateOrderTask;
import com.netease.mpay.oversea.payment.order.CreateOrderResult;
import com.netease.mpay.oversea.platform.PlatformConstants;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.platform.account.request.DynamicWebParams;
import com.netease.mpay.oversea.auth.refresh.AccountRefresher;
import com.netease.mpay.oversea.auth.refresh.TokenRefresher;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask;
import com.netease.mpay.oversea.profile.FeedbackTask;
import com.netease.mpay.oversea.profile.RoleUploadTask;
import com.netease.mpay.oversea.profile.api.RoleResult;
import com.netease.mpay.oversea.thirdapi.LineGameLoginProvider;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.trackers.TrackerConsts;
import com.netease.mpay.oversea.ui.LoginHelper;
import com.netease.mpay.oversea.ui.PermissionRequestActivity;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.OnSpanClickListener;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.Alerter.ConfirmCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Wraps the game's callbacks and forwards them. When a callback is null, most entry points throw
 * an Exception. A repeated call is reported through the callback instead of being thrown, so games
 * should treat failure code 1000 (or 1005, 2003, 3005 depending on the method) as "already in
 * progress" input rather than as a crash.
 */
public class MpayOverseaApi {
    /**
     * Host Activity used for screens, dialogs and every AccountLoader built here. It is replaced
     * only by updateActivity, which ignores null, so after construction this field can become
     * stale (finishing) but not null through this class.
     */
    private Activity activity;
    /**
     * Application context taken once in the constructor. It is used by updateConfig and
     * initMCountTracker because it outlives any single Activity that updateActivity may swap in.
     */
    private Context appContext;

    /**
     * Game id from GameConfig, passed to each AccountLoader here so stored accounts and device
     * records are looked up per game. updateConfig overwrites it. runLoginTypeFlow instead reads
     * the game id from SdkContext for LoginTask.
     */
    private String gameId;

    /**
     * Page keys recognised by presentUserCenterFromViewController. Any other string, including an
     * unknown key, is passed to openCustomTab as a tab name and is not rejected.
     */
    public static final String PAGE_SECURITY_EMAIL = "security_email";

    public static final String PAGE_SWITCH_ACCOUNT = "switch";

    public static final String PAGE_USER_CENTER = "user_center";

    public static final String PAGE_RESTORE_ACCOUNT = "restore_account";

    public static final String PAGE_BIND = "bind";

    /**
     * Initialisation order matters. updateActivity stores the Activity before appContext is read
     * from it, and SdkContext's activity helper is set up before LinkAccount and SdkContext.init
     * run. The assert is only checked when assertions are enabled, so a null activity normally
     * fails with a NullPointerException at getApplicationContext, and a null config fails at
     * config.gameId.
     */
    public MpayOverseaApi(Activity activity, String appChannel, GameConfig config) {
        LogUtil2.Logger.log("MpayOverseaApi", "enter");
        assert (activity != null);
        updateActivity(activity);
        appContext = activity.getApplicationContext();
        this.gameId = config.gameId;

        SdkContext.getInstance().initActivityHelper(activity);
        LinkAccount.getInstance().init(activity);
        SdkContext.getInstance().init(this.activity, appChannel, config);
        BitmapCache2.getInstance().init(activity, gameId);
        // Language resources are initialised with the config's jfGameId, not gameId, and use the
        // stored Activity's Resources.
        PluginHelper.initLanguage(config.jfGameId, this.activity, this.activity.getResources());
        BoltrendManager.getInstance().init(this.activity);
    }

    @Deprecated
    public void enableSaveImageData(boolean enable) {
        LogUtil2.Logger.log("enableSaveImageData", "" + enable);
        MCountTracker.getInstance().restartApiEntry("enableSaveImageData");
        SdkContext.getInstance().setSaveImage(enable);
    }

    /**
     * A null argument is ignored and the previous Activity is kept, so a caller holding a
     * possibly-null Activity cannot clear the state by accident.
     */
    public void updateActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        this.activity = activity;
    }

    /**
     * The entry is recorded before the null check, so a null config is still counted but changes
     * nothing. A non-null config replaces gameId and is pushed into SdkContext with the
     * application context rather than the Activity.
     */
    public void updateConfig(GameConfig config) {
        LogUtil2.Logger.log("updateConfig", "enter");
        MCountTracker.getInstance().logApiEntry("updateConfig");
        if (config == null) {
            return;
        }
        gameId = config.gameId;
        SdkContext.getInstance().updateConfig(appContext, config);
    }

    /**
     * A null callback throws. A second call while ClickGuard reports a repeat gets onFailure(1000,
     * message, 102) and no screen opens. The session login type is reset to UNKNOWN before the
     * screen opens, so the adapter's later getLoginType reads reflect only what this attempt
     * selected.
     */
    public void login(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("login", "enter");
        MCountTracker.getInstance().restartApiEntry("login");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called login().", 102);
            return;
        }

        SdkContext.getSessionState().setLoginType(LoginType.UNKNOWN);

        MCountTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(com.netease.mpay.oversea.platform.LoginType.LOGIN.name());
        // The adapter turns screen events into tracker records, Monitor traces and game callbacks.
        // In each trace here, success passes status 0 with the uid, failure passes 10 with the
        // error code, and logout passes 10 with 100.
        ActivityLauncher.openLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, new LoginCallbackAdapter() {

            @Override
            public void onLoginStatus(LoginInfo loginInfo) {
                // Refreshes the stored account from the LoginInfo the screen reports. The game's
                // callback is not told about this event.
                new AccountRefresher(activity, gameId, loginInfo).refresh();
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int code, String message, int remainTimes) {
                // The type is read before the game callback runs. The cancel record and the trace
                // both use the type chosen during this attempt. With a null type, the tracker gets
                // null and the trace gets an empty map string; a type that is not loginable is
                // traced as "unknown".
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                MCountTracker.getInstance()
                        .logLoginFinish(loginType != null ? loginType.getCode() : null, "cancel");
                callback.onFailure(code, message, remainTimes);
                String mapInfo = "";
                if (loginType != null) {
                    mapInfo = loginType.isLoginable() ? loginType.getKey() : "unknown";
                }
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.LOGIN.name(), mapInfo, "", 10, code);
            }

            @Override
            public void onLoginSuccess(User user) {
                MCountTracker.getInstance().setUserId(user.uid);
                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                // The link-account check and login report start before the game's onLoginSuccess,
                // so the game is notified after those tasks have been launched.
                runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.LOGIN);
                callback.onLoginSuccess(user);
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.LOGIN.name(), loginType.isLoginable() ? loginType.getKey() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onUserLogout() {
                // The type is captured for the trace. reportLoginCancel reads it again itself to
                // record a cancel before the game hears about the logout.
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                reportLoginCancel();
                callback.onUserLogout();
                // User tracking is switched off on every logout path in this class, in addition to
                // the game callback.
                GrowthyTracker.getInstance().disableTrackUser();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.LOGIN.name(), loginType != null ? (loginType.isLoginable() ? loginType.getKey() : "unknown") : "", "", 10, 100);
            }

            // Reopens the login screen with this same adapter instead of reporting the error. The
            // game's callback therefore hears nothing until a later success, failure or logout
            // from the new screen.
            @Override
            public void onLoginError(int code, String error, int retry) {
                ActivityLauncher.openLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.LOGIN, this));
            }

            // Success variant that also carries bind info, which is shown in a welcome dialog. Any
            // Throwable from the dialog is swallowed so it cannot stop onLoginSuccess. Unlike
            // onLoginSuccess, this path does not call runLoginTypeFlow.
            @Override
            public void onLoginSuccess2(String bindInfo, User user) {
                MCountTracker.getInstance().setUserId(user.uid);
                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                try {
                    Alerter.Builder.welcomeDialog(activity, bindInfo).runPendingTask();
                } catch (Throwable e) {
                }
                callback.onLoginSuccess(user);
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.LOGIN.name(), loginType.isLoginable() ? loginType.getKey() : "unknown", user.uid, 0, 0);
            }
        }));
    }

    /**
     * Runs LoginFlow first. Both its failure callback and its success runnable clear the stored
     * login for this game. Only the success path also clears the tracker's user id, logs the
     * logout and disables user tracking. An exception thrown while starting the flow is swallowed,
     * and nothing is cleared in that case.
     */
    public void logout() {
        LogUtil2.Logger.log("logout", "enter");
        MCountTracker.getInstance().restartApiEntry("logout");
        try {
            new LoginFlow().login(activity,
                    new SdkContext.FailureCallback() {
                        @Override
                        public void onFailure(int responseCode, String message) {
                            LoginHelper.clearLogin(activity, gameId);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            MCountTracker.getInstance().setUserId(null);
                            MCountTracker.getInstance().logLogout("api");
                            LoginHelper.clearLogin(activity, gameId);
                            GrowthyTracker.getInstance().disableTrackUser();
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses channel 1 with the START_NEW_GAME_WITHOUT_GUIDE scene. It shares loginWithChannel's
     * guard, type reset and channel check, so it fails with 1003 if LoginType.fromCode(1) is
     * UNKNOWN.
     */
    public void loginNewGuest(MpayLoginCallback callback) throws Exception {
        loginWithChannel(1, com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME_WITHOUT_GUIDE, callback);
    }

    /**
     * Follows the same guard and type-reset sequence as login but opens the inherit-login screen.
     * This adapter overrides neither onLoginError nor onLoginStatus, so those events fall to
     * LoginCallbackAdapter's own handling.
     */
    public void migrateCodeLogin(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("migrateCodeLogin", "enter");
        MCountTracker.getInstance().restartApiEntry("migrateCodeLogin");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called migrateCodeLogin().", 102);
            return;
        }

        SdkContext.getSessionState().setLoginType(LoginType.UNKNOWN);

        MCountTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN.name());
        ActivityLauncher.openInheritLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN,
                new LoginCallbackAdapter() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onFailure(int code, String message, int remainTimes) {
                        // Failure is recorded with a null type code and the label "fail", whatever
                        // type the session selected. The trace that follows still reads the
                        // session type.
                        MCountTracker.getInstance().logLoginFinish((Integer) null, "fail");
                        callback.onFailure(code, message, remainTimes);
                        LoginType loginType = SdkContext.getSessionState().getLoginType();
                        Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN.name(), loginType != null ? (loginType.isLoginable() ? loginType.getKey() : "unknown") : "", "", 10, code);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        MCountTracker.getInstance().setUserId(user.uid);
                        MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                        // In this flow the success trace is written before runLoginTypeFlow and
                        // the game callback, the reverse of login's order.
                        LoginType loginType = SdkContext.getSessionState().getLoginType();
                        Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN.name(), loginType.isLoginable() ? loginType.getKey() : "unknown", user.uid, 0, 0);
                        runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN);
                        callback.onLoginSuccess(user);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                        GrowthyTracker.getInstance().disableTrackUser();
                        LoginType loginType = SdkContext.getSessionState().getLoginType();
                        Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN.name(), loginType != null ? (loginType.isLoginable() ? loginType.getKey() : "unknown") : "", "", 10, 100);
                    }
                }));
    }

    /**
     * Needs both a stored device record with a non-empty deviceId and a valid stored login,
     * because the dynamic web URL is built from them. If either is missing, the result is
     * onFailure(1006, "", 102). In the overridden callbacks, every outcome except logout ends in
     * onDialogFinish(null), so this flow never hands the game a user.
     */
    public void generateMigrateCode(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("generateMigrateCode", "enter");
        MCountTracker.getInstance().restartApiEntry("generateMigrateCode");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called generateMigrateCode().", 102);
            return;
        }

        // Each lookup builds its own AccountLoader. The device record and the login info are read
        // separately.
        KeyValueRecord record = new AccountLoader(activity, gameId).records().getDevice();
        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (record != null && !TextUtils.isEmpty(record.deviceId) && loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openDynamicWeb(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.DYNAMIC_WEB,
                    new LoginCallbackAdapter() {
                        @Override
                        public void onDialogFinish(User user) {
                            callback.onDialogFinish(null);
                        }

                        @Override
                        public void onFailure(int code, String message, int remainTimes) {
                            callback.onDialogFinish(null);
                        }

                        @Override
                        public void onLoginSuccess(User user) {
                            MCountTracker.getInstance().setUserId(user.uid);
                            MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                            // A successful step inside the web page is reported to LinkAccount and
                            // LoginTask under the INHERIT_LOGIN scene, not DYNAMIC_WEB.
                            runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.INHERIT_LOGIN);
                            callback.onDialogFinish(null);
                        }

                        @Override
                        public void onUserLogout() {
                            callback.onUserLogout();
                            GrowthyTracker.getInstance().disableTrackUser();
                        }
                    }).setAccount(DynamicWebParams.Factory.create(activity, gameId, record.deviceId, loginInfo).url));
        } else {
            callback.onFailure(1006, "", 102);
        }
    }

    public boolean reset() {
        return false;
    }

    /**
     * Checks run in this order: a null callback throws; a repeated call gets onFailure(1005, ...);
     * a missing or finishing Activity throws; offline mode gets onFailure(1006, null). Only after
     * all four checks pass is the bind callback wrapped.
     */
    public void bind(int channel, MpayBindCallback callback) throws Exception {
        LogUtil2.Logger.log("bind", "enter");
        MCountTracker.getInstance().restartApiEntry("bind");
        if (callback == null) {
            throw new Exception("MpayBindCallback is null");
        } else if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1005, "you have already called bind().");
            return;
        } else if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        } else if (SdkContext.getSettings().isOfflineMode()) {
            callback.onFailure(1006, null);
            return;
        }

        final MpayBindCallback outerCallback = callback;

        // The wrapper adds runLoginTypeFlow with API_BIND before forwarding success, and disables
        // user tracking after forwarding a logout. Failures pass through unchanged.
        MpayBindCallback bindCallback = new MpayBindCallback() {
            @Override
            public void onBindSuccess(User user) {
                runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.API_BIND);
                outerCallback.onBindSuccess(user);
            }

            @Override
            public void onFailure(int code, String message) {
                outerCallback.onFailure(code, message);
            }

            @Override
            public void onUserLogout() {
                outerCallback.onUserLogout();
                GrowthyTracker.getInstance().disableTrackUser();
            }
        };

        // When the storage hint cannot be shown, a permission request runs first. bindAccount is
        // called in both branches, and onResult ignores success, so a denied permission still
        // proceeds to the bind.
        if (SdkContext.getSessionState().canShowStorageHint(activity)) {
            LoginHelper.bindAccount(activity, null, gameId, channel, bindCallback);
        } else {
            PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    LoginHelper.bindAccount(activity, null, gameId, channel, bindCallback);
                }
            });
        }
    }

    /**
     * Scene LOGIN_BIND. The channel must map to a known LoginType, or loginWithChannel fails with
     * 1003 after recording a login start.
     */
    public void channelLogin(int channel, MpayLoginCallback callback) throws Exception {
        loginWithChannel(channel, com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND, callback);
    }

    /**
     * Reached only through presentUserCenterFromViewController and records no API entry. Without a
     * valid stored login it shows an error dialog built from error 10018. The game's
     * onFailure(1006, message, 102) is sent only after the user confirms that dialog, so the game
     * waits on the dialog.
     */
    private void openSecurityEmail2(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("openSecurityEmail", "enter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have called openSecurityEmail().", 102);
            return;
        }

        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openSecurityEmail(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.SECURITY_EMAIL,
                    new LoginCallbackAdapter() {
                        @Override
                        public void onDialogFinish(User user) {
                            callback.onDialogFinish(user);
                        }

                        @Override
                        public void onFailure(int code, String message, int remainTimes) {
                            callback.onFailure(code, message, remainTimes);
                        }

                        @Override
                        public void onLoginSuccess(User user) {
                            // A login start is recorded here, on success, right before the finish
                            // record, because this flow does not record one on entry.
                            MCountTracker.getInstance().logLoginStart();
                            MCountTracker.getInstance().setUserId(user.uid);
                            MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                            runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.SECURITY_EMAIL);
                            callback.onLoginSuccess(user);
                        }

                        @Override
                        public void onUserLogout() {
                            callback.onUserLogout();
                            GrowthyTracker.getInstance().disableTrackUser();
                        }
                    }));
        } else {
            final ErrorInfo errorInfo = new ErrorInfo(10018, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__no_account));
            Alerter.Builder.createFromConfig(activity, errorInfo, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    callback.onFailure(1006, errorInfo.message, 102);
                }
            }).runPendingTask();
        }
    }

    /**
     * Requires a valid stored login before the bind screen opens. Otherwise an error dialog for
     * 1003 is shown, and onFailure(1003, message, 102) fires only after the user confirms it.
     */
    public void openBindCenter(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("openBindCenter", "enter");
        MCountTracker.getInstance().restartApiEntry("openBindCenter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have called openBindCenter().", 102);
            return;
        }

        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openBind(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.BIND_USER,
                    new LoginCallbackAdapter() {
                        @Override
                        public void onDialogFinish(User user) {
                            callback.onDialogFinish(user);
                        }

                        @Override
                        public void onFailure(int code, String message, int remainTimes) {
                            callback.onFailure(code, message, remainTimes);
                        }

                        @Override
                        public void onLoginSuccess(User user) {
                            MCountTracker.getInstance().setUserId(user.uid);
                            MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                            runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.BIND_USER);
                            callback.onLoginSuccess(user);
                        }

                        @Override
                        public void onUserLogout() {
                            callback.onUserLogout();
                            GrowthyTracker.getInstance().disableTrackUser();
                        }
                    }));
        } else {
            final ErrorInfo errorInfo = new ErrorInfo(1003,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__bind_error_required_login));
            Alerter.Builder.createFromConfig(activity, errorInfo, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    callback.onFailure(1003, errorInfo.message, 102);
                }
            }).runPendingTask();
        }
    }

    /**
     * Equivalent to openCustomTab("home", callback). The PAGE_USER_CENTER key routes here.
     */
    public void openUserCenter(MpayLoginCallback callback) throws Exception {
        openCustomTab("home", callback);
    }

    /**
     * Unlike the other page openers, this one neither checks the stored login nor resets the
     * session login type, and it does not record an API entry. A login start is recorded up front.
     * On failure, the finish record has a null type and is written after the game callback.
     */
    private void openRestoreAccount2(MpayLoginCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have called openRestoreAccount().", 102);
            return;
        }
        MCountTracker.getInstance().logLoginStart();
        ActivityLauncher.openRestoreAccount(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.RESTORE_ACCOUNT,
                new LoginCallbackAdapter() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onFailure(int code, String message, int remainTimes) {
                        callback.onFailure(code, message, remainTimes);
                        MCountTracker.getInstance().logLoginFinish((Integer) null, "fail");
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        MCountTracker.getInstance().setUserId(user.uid);
                        MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                        runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.RESTORE_ACCOUNT);
                        callback.onLoginSuccess(user);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                        GrowthyTracker.getInstance().disableTrackUser();
                    }
                }));
    }

    /**
     * Records the entry and returns LoginHelper.syncApiAuth's boolean as-is. The credentials
     * themselves come back through apiAuthCallback.
     */
    public boolean getThirdPartyCredentials(int bindApiId, SyncApiAuthCallback apiAuthCallback) {
        LogUtil2.Logger.log("getThirdPartyCredentials", "" + bindApiId);
        MCountTracker.getInstance().restartApiEntry("getThirdPartyCredentials");
        return LoginHelper.syncApiAuth(activity, gameId, bindApiId, apiAuthCallback);
    }

    /**
     * Synchronous counterpart: it returns LoginHelper's string for the given bind api id directly,
     * with no callback.
     */
    public String getThirdPartyCredentialsInfo(int bindApiId) {
        LogUtil2.Logger.log("getThirdPartyCredentialsInfo", "" + bindApiId);
        MCountTracker.getInstance().restartApiEntry("getThirdPartyCredentialsInfo");
        return LoginHelper.getApiAuthString(activity, gameId, bindApiId);
    }

    /**
     * Same shape as getThirdPartyCredentials but delegates to syncThirdApiAuth. The boolean is
     * LoginHelper's return value.
     */
    public boolean loginThirdApi(int bindApiId, SyncApiAuthCallback apiAuthCallback) {
        LogUtil2.Logger.log("loginThirdApi", "" + bindApiId);
        MCountTracker.getInstance().restartApiEntry("loginThirdApi");
        return LoginHelper.syncThirdApiAuth(activity, gameId, bindApiId, apiAuthCallback);
    }

    /**
     * Returns LoginHelper.checkApiAuth's boolean. The validity result itself is delivered to
     * checkApiAuthCallback.
     */
    public boolean isThirdPartyAuthValid(int bindApiId, CheckApiAuthCallback checkApiAuthCallback) {
        LogUtil2.Logger.log("isThirdPartyAuthValid", "" + bindApiId);
        MCountTracker.getInstance().restartApiEntry("isThirdPartyAuthValid");
        return LoginHelper.checkApiAuth(activity, gameId, bindApiId, checkApiAuthCallback);
    }

    /**
     * A null callback and then a missing or finishing Activity throw before any dialog appears.
     * After that, each exit path dismisses the loading dialog before answering exactly once: a
     * LoginFlow failure or an exception while starting it answers false. Success answers
     * LoginHelper.canAutoLogin, after a permission request when the storage hint cannot be shown.
     */
    public void shouldAutoLogin(final CheckAutoLoginCallback checkAutoLoginCallback) throws Exception {
        LogUtil2.Logger.log("shouldAutoLogin", "enter");
        MCountTracker.getInstance().restartApiEntry("shouldAutoLogin");
        if (checkAutoLoginCallback == null) {
            throw new Exception("CheckAutoLoginCallback is null");
        }
        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        try {
            LoadingDialog2.getInstance().show(activity);
            new LoginFlow().login(activity,
                    new SdkContext.FailureCallback() {
                        @Override
                        public void onFailure(int responseCode, String message) {
                            LoadingDialog2.getInstance().dismiss();
                            checkAutoLoginCallback.shouldAutoLogin(false);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (SdkContext.getSessionState().canShowStorageHint(activity)) {
                                LoadingDialog2.getInstance().dismiss();
                                boolean ret = LoginHelper.canAutoLogin(activity, gameId);
                                checkAutoLoginCallback.shouldAutoLogin(ret);
                            } else {
                                // The permission result is ignored. canAutoLogin is asked whether
                                // or not permission was granted.
                                PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        LoadingDialog2.getInstance().dismiss();
                                        boolean ret = LoginHelper.canAutoLogin(activity, gameId);
                                        checkAutoLoginCallback.shouldAutoLogin(ret);
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception ignored) {
            LoadingDialog2.getInstance().dismiss();
            checkAutoLoginCallback.shouldAutoLogin(false);
        }
    }

    /**
     * Same guard, type reset and trace pattern as login, with AUTO_LOGIN as the scene. Here
     * onFailure records "fail" rather than "cancel". onLoginError reports the error to the game as
     * a failure instead of reopening the screen.
     */
    public void autoLogin(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("autoLogin", "enter");
        MCountTracker.getInstance().restartApiEntry("autoLogin");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called autoLogin().", 102);
            return;
        }

        SdkContext.getSessionState().setLoginType(LoginType.UNKNOWN);

        MCountTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name());
        ActivityLauncher.openAutoLogin(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN, new LoginCallbackAdapter() {

            @Override
            public void onLoginStatus(LoginInfo loginInfo) {
                new AccountRefresher(activity, gameId, loginInfo).refresh();
            }

            @Override
            public void onDialogFinish(User user) {
                callback.onDialogFinish(user);
            }

            @Override
            public void onFailure(int code, String message, int remainTimes) {
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                MCountTracker.getInstance()
                        .logLoginFinish(loginType != null ? loginType.getCode() : null, "fail");
                callback.onFailure(code, message, remainTimes);
                String mapInfo = "";
                if (loginType != null) {
                    mapInfo = loginType.isLoginable() ? loginType.getKey() : "unknown";
                }
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name(), mapInfo, "", 10, code);
            }

            @Override
            public void onLoginSuccess(User user) {
                MCountTracker.getInstance().setUserId(user.uid);
                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN);
                callback.onLoginSuccess(user);
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name(), loginType.isLoginable() ? loginType.getKey() : "unknown", user.uid, 0, 0);
            }

            @Override
            public void onUserLogout() {
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                reportLoginCancel();
                callback.onUserLogout();
                GrowthyTracker.getInstance().disableTrackUser();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name(), loginType != null ? (loginType.isLoginable() ? loginType.getKey() : "unknown") : "", "", 10, 100);
            }

            // Errors from the auto-login screen end the attempt. The tracker logs a cancel, the
            // game gets onFailure with the retry count as remainTimes, and the trace uses the
            // error code.
            @Override
            public void onLoginError(int code, String error, int retry) {
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                MCountTracker.getInstance()
                        .logLoginFinish(loginType != null ? loginType.getCode() : null, "cancel");
                callback.onFailure(code, error, retry);
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name(), loginType != null ? (loginType.isLoginable() ? loginType.getKey() : "unknown") : "", "", 10, code);
            }

            // Shows the bind info welcome dialog and swallows any failure from it. As in login,
            // this success variant does not run runLoginTypeFlow.
            @Override
            public void onLoginSuccess2(String bindInfo, User user) {
                MCountTracker.getInstance().setUserId(user.uid);
                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                try {
                    Alerter.Builder.welcomeDialog(activity, bindInfo).runPendingTask();
                } catch (Throwable e) {
                }
                callback.onLoginSuccess(user);
                LoginType loginType = SdkContext.getSessionState().getLoginType();
                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.AUTO_LOGIN.name(), loginType.isLoginable() ? loginType.getKey() : "unknown", user.uid, 0, 0);
            }
        }));
    }

    /**
     * Returns null when the Activity is missing or finishing, when there is no stored login, when
     * the login is marked logged out, or when there is no device record with a deviceId. Only
     * hasLogout is tested here, not isValid. Example: a stored login with hasLogout false and a
     * device record holding an id yields a User carrying that id and the login's fields.
     */
    public User getCurrentUser() {
        LogUtil2.Logger.log("getCurrentUser", "enter");
        MCountTracker.getInstance().restartApiEntry("getCurrentUser");

        User user = null;
        if (activity != null && !activity.isFinishing()) {
            KeyValueRecord latest_kv = new AccountLoader(activity, gameId).records().getDevice();
            LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
            if (loginInfo != null && !loginInfo.hasLogout && latest_kv != null && latest_kv.deviceId != null) {
                // The login type is passed as its mapped code, and the available types are
                // converted to codes through LoginType.toCodes before the User is built.
                user = new User(loginInfo.uid, loginInfo.token,
                        loginInfo.nickname, loginInfo.loginType.getMappedCode(), latest_kv.deviceId, loginInfo.securityEmail,
                        loginInfo.minorStatus, loginInfo.isoCode,
                        LoginType.toCodes(loginInfo.availableTypes), loginInfo.bindIdList);
            }
        }
        return user;
    }

    /**
     * Stored in SdkContext settings. This call does not record an API entry.
     */
    public void setGameRegionISOCode(String isoCode) {
        SdkContext.getSettings().setRegionIsoCode(isoCode);
    }

    /**
     * Sets LinkAccount's restore-allowed flag on its shared instance, the same instance
     * runLoginTypeFlow uses.
     */
    public void setAcceptLinkAccount(boolean accepted) {
        LinkAccount.getInstance().setRestoreAllowed(accepted);
    }

    /**
     * Stored in SdkContext settings with no logging or API entry.
     */
    public void setOrientation(int orientation) {
        SdkContext.getSettings().setOrientation(orientation);
    }

    public void setLanguage(GameLanguage language) {
        LogUtil2.Logger.log("setLanguage", "enter");
        MCountTracker.getInstance().restartApiEntry("setLanguage");
        // Records the entry before handing the language to SdkContext.
        SdkContext.getInstance().setLanguage(language);
    }

    public void setSkinPath(String skinPath) {
        LogUtil2.Logger.log("setSkinPath", skinPath);
        MCountTracker.getInstance().logApiEntry("setSkinPath");
        // The skin path itself is written to the log as the second argument.
        SdkContext.getInstance().setSkinPath(skinPath);
    }

    /**
     * Besides SdkContext's flag, debug mode makes syncRoleInfo show its upload result in a dialog.
     */
    public void enableDebugMode(boolean isDebug) {
        LogUtil2.Logger.log("enableDebugMode", "" + isDebug);

        SdkContext.getInstance().setDebug(isDebug);
    }

    /**
     * Uses the Activity argument for the guest login, while runLoginTypeFlow inside still uses the
     * stored activity field. There is no null-callback or ClickGuard check. Failures are recorded
     * with the GUEST type code, and success runs the flow with the LOGIN scene.
     */
    public void transferPNGuest(Activity activity, final MpayLoginCallback callback) {
        LogUtil2.Logger.log("transferPNGuest", "enter");
        MCountTracker.getInstance().logLoginStart();
        GuestManager.getInstance().loginWithGuest(
                activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.USER_CENTER,
                        new LoginCallbackAdapter() {
                            @Override
                            public void onDialogFinish(User user) {
                                callback.onDialogFinish(user);
                            }

                            @Override
                            public void onFailure(int code, String message, int remainTimes) {
                                MCountTracker.getInstance().logLoginFinish(LoginType.GUEST.getCode(), "fail");
                                callback.onFailure(code, message, remainTimes);
                            }

                            @Override
                            public void onLoginSuccess(User user) {
                                MCountTracker.getInstance().setUserId(user.uid);
                                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                                MpayOverseaApi.this.runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.LOGIN);
                                callback.onLoginSuccess(user);
                                MCountTracker.getInstance().setUserId(user.uid);
                            }

                            @Override
                            public void onUserLogout() {
                                callback.onUserLogout();
                                reportLoginCancel();
                                GrowthyTracker.getInstance().disableTrackUser();
                            }
                        }));
    }

    /**
     * Passes only the result's data string on to the callback. A null callback discards the
     * result, but the guest check still runs.
     */
    public void needTransferPNGuest(Activity activity, final Callback<String> callback) {
        LogUtil2.Logger.log("needTransferPNGuest", "enter");
        GuestManager.getInstance().checkGuestState(activity, new Callback2<String>() {
            @Override
            public void accept(ResultWrapper<String> result) {
                if (callback != null) {
                    callback.onFinish(result.getData());
                }
            }
        });
    }

    /**
     * A null callback throws before dispatch. Because Java's switch on a String dereferences it, a
     * null viewController throws a NullPointerException. The private page openers are reachable
     * only through this method.
     */
    public void presentUserCenterFromViewController(String viewController, MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("presentUserCenterFromViewController", "enter");
        MCountTracker.getInstance().restartApiEntry("presentUserCenterFromViewController");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }

        switch (viewController) {
            case PAGE_USER_CENTER:
                openUserCenter(callback);
                break;
            case PAGE_SWITCH_ACCOUNT:
                presentAccountSwitch(callback);
                break;
            case PAGE_SECURITY_EMAIL:
                openSecurityEmail2(callback);
                break;
            case PAGE_RESTORE_ACCOUNT:
                openRestoreAccount2(callback);
                break;
            case PAGE_BIND:
                openBindCenter(callback);
                break;
            default:
                openCustomTab(viewController, callback);
        }
    }

    /**
     * Same guard pattern as the other page openers. No stored-login check is made before the
     * switch screen opens.
     */
    public void presentAccountSwitch(MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("presentAccountSwitch", "enter");
        MCountTracker.getInstance().restartApiEntry("presentAccountSwitch");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called presentAccountSwitch().", 102);
            return;
        }

        ActivityLauncher.openSwitch(activity, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT,
                new LoginCallbackAdapter() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onFailure(int code, String message, int remainTimes) {
                        callback.onFailure(code, message, remainTimes);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        // A login start is recorded on success because the switch flow does not
                        // record one on entry. Together with the finish record, this makes a
                        // complete start–finish pair.
                        MCountTracker.getInstance().logLoginStart();
                        MCountTracker.getInstance().setUserId(user.uid);
                        MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                        runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT);
                        callback.onLoginSuccess(user);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                        GrowthyTracker.getInstance().disableTrackUser();
                    }
                }));
    }

    /**
     * Logged and recorded under the name openUserCenter whatever the tab, so the tracker does not
     * distinguish tabs. The tab string is passed unchanged to ActivityLauncher.openHome.
     */
    public void openCustomTab(String tab, MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("openUserCenter", "enter:" + tab);
        MCountTracker.getInstance().restartApiEntry("openUserCenter");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have called presentAccountSwitch().", 102);
            return;
        }

        ActivityLauncher.openHome(activity, tab, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.USER_CENTER,
                new LoginCallbackAdapter() {
                    @Override
                    public void onDialogFinish(User user) {
                        callback.onDialogFinish(user);
                    }

                    @Override
                    public void onFailure(int code, String message, int remainTimes) {
                        callback.onFailure(code, message, remainTimes);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        MCountTracker.getInstance().logLoginStart();
                        MCountTracker.getInstance().setUserId(user.uid);
                        MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                        // A login completed from the user center is reported to LinkAccount and
                        // LoginTask under the LOGIN scene, not USER_CENTER.
                        runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.LOGIN);
                        callback.onLoginSuccess(user);
                        MCountTracker.getInstance().setUserId(user.uid);
                    }

                    @Override
                    public void onUserLogout() {
                        callback.onUserLogout();
                        GrowthyTracker.getInstance().disableTrackUser();
                    }
                }));
    }

    /**
     * Only sets SdkContext's permission-request flag. That flag governs later permission prompts
     * such as the one in bind, unBind and shouldAutoLogin only as far as SdkContext applies it.
     */
    public void enableRequestSdcardPermission(boolean enable) {
        LogUtil2.Logger.log("enableRequestSdcardPermission", "" + enable);
        MCountTracker.getInstance().restartApiEntry("enableRequestSdcardPermission");
        SdkContext.getInstance().setPermissionRequestEnabled(enable);
    }

    /**
     * Only toggles SdkContext's retry flag, after recording the entry.
     */
    public void enablePermissionRetry(boolean enable) {
        LogUtil2.Logger.log("enablePermissionRetry", "" + enable);
        MCountTracker.getInstance().restartApiEntry("enablePermissionRetry");
        SdkContext.getInstance().setPermissionRetryEnabled(enable);
    }

    /**
     * True when there is no usable Activity. Since the constructor fails on a null Activity and
     * updateActivity ignores null, after construction only a finishing Activity makes this true.
     */
    public boolean isNeedInit() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Shows the text in a welcome dialog on the stored Activity without any entry logging.
     */
    public void showWelcomeToast(String text) {
        Alerter.Builder.welcomeDialog(activity, text).runPendingTask();
    }

    /**
     * With no usable Activity it returns without calling back at all. Without a valid stored login
     * it calls onFailure, when a callback exists. Otherwise the feedback screen receives the
     * callback itself.
     */
    public void openFeedback(final FeedbackCallback callback) {
        LogUtil2.Logger.log("openFeedback", "enter");
        if (activity == null || activity.isFinishing()) {
            return;
        }
        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openFeedback(activity, new TransmissionData.FeedbackData(callback));
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Returns FeedbackTask.submitFeedback's result directly to the caller. No login check is made
     * here.
     */
    public MpayFeedbackResult uploadEmail(String message, String hyFbToken) {
        LogUtil2.Logger.log("uploadEmail", "enter");
        MCountTracker.getInstance().restartApiEntry("uploadEmail");
        return FeedbackTask.submitFeedback(activity, gameId, message, hyFbToken);
    }

    /**
     * Records the entry as openLVU. Needs a valid stored login, otherwise
     * onFailed(ERR_REQUIRE_LOGIN, "") for a non-null callback. The page is resolved by
     * LoginViewFactory.pageNameOf(300) with the CALL_REGISTER_LVU scene, and a null
     * UpdateBirthdayResult is passed on as "".
     */
    public void openCPT(final OnCPTCallback callback) {
        LogUtil2.Logger.log("openCPT", "enter");
        MCountTracker.getInstance().restartApiEntry("openLVU");
        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openPage(activity,
                    LoginViewFactory.pageNameOf(300),
                    new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.CALL_REGISTER_LVU, new LoginCallback() {
                        @Override
                        public void onDataReady(String token, String info, UpdateBirthdayResult result) {
                            LogUtil2.Logger.log("openCPT", "success!");
                            callback.onSuccess(token, info, result != null ? result.toString() : "");
                        }

                        @Override
                        public void onFailure(int code, String message, int remainTimes) {
                            LogUtil2.Logger.log("openCPT", "failed");
                            callback.onFailed(code, message);
                        }
                    }));
        } else {
            if (callback != null) {
                callback.onFailed(ErrorCode.ERR_REQUIRE_LOGIN, "");
            }
        }
    }

    /**
     * Opens the same page as openCPT but with the PAY_REGISTER_LVU scene. Success forwards only
     * the token and info and drops the UpdateBirthdayResult.
     */
    @Deprecated
    public void openLVU(final OnLVUCallback callback) {
        LogUtil2.Logger.log("openLVU", "enter");
        MCountTracker.getInstance().restartApiEntry("openLVU");

        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            ActivityLauncher.openPage(activity,
                    LoginViewFactory.pageNameOf(300),
                    new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.PAY_REGISTER_LVU, new LoginCallback() {
                        @Override
                        public void onDataReady(String token, String info, UpdateBirthdayResult result) {
                            LogUtil2.Logger.log("openLVU", "success!");
                            callback.onSuccess(token, info);
                        }

                        @Override
                        public void onFailure(int code, String message, int remainTimes) {
                            LogUtil2.Logger.log("openLVU", "failed");
                            callback.onFailed(code, message);
                        }
                    }));
        } else {
            if (callback != null) {
                callback.onFailed(ErrorCode.ERR_REQUIRE_LOGIN, "");
            }
        }
    }

    /**
     * Outcomes in order: a null callback throws; a repeated call gets 2003; a null or invalid
     * request gets 2001; no valid stored login gets 2004. Otherwise an order is created, and only
     * a result with a non-empty redirectUrl opens the payment page, which then owns the callback.
     */
    public void pay(final PaymentRequest request, final PaymentCallback callback) throws Exception {
        LogUtil2.Logger.log("pay", "enter");
        MCountTracker.getInstance().restartApiEntry("pay");

        if (callback == null) {
            throw new Exception("PaymentCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onPaymentFinish(2003);
            return;
        }

        if (request == null || !request.isValid()) {
            callback.onPaymentFinish(2001);
            return;
        }

        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo != null && loginInfo.isValid()) {
            KeyValueRecord latest = new AccountLoader(activity, gameId).records().getDevice();
            // A missing device record sends an empty deviceId rather than stopping the payment.
            new CreateOrderTask(activity, gameId, latest != null ? latest.deviceId : "", loginInfo, request.payMethod,
                    request.currency, request.orderId, request.goodsId, request.goodsName,
                    request.goodsCount, request.price, request.orderInfo,
                    new BaseLoginHandler<CreateOrderResult>(activity, gameId, com.netease.mpay.oversea.platform.LoginType.PAYMENT) {
                        @Override
                        public void onSuccess(CreateOrderResult result) {
                            // A null result or an empty redirect URL counts as an order error,
                            // code 2001, the same as the two error callbacks below.
                            if (result == null || TextUtils.isEmpty(result.redirectUrl)) {
                                callback.onPaymentFinish(2001);
                                return;
                            }
                            ActivityLauncher.openPayment(activity, result.redirectUrl, callback);
                        }

                        @Override
                        public void onErrorCode(int errCode, ErrorInfo error) {
                            callback.onPaymentFinish(2001);
                        }

                        @Override
                        public void onError(int what, ErrorInfo error) {
                            callback.onPaymentFinish(2001);
                        }

                        @Override
                        public void onFailure(ErrorInfo error) {
                            callback.onPaymentFinish(2004);
                        }

                        // A re-login during order creation saves the new account into the session
                        // but still reports 2004. The order is not retried here, so the game has
                        // to call pay again.
                        @Override
                        public void onLoginSuccess(String token, AccountInfo2 accountInfo) {
                            SdkContext.getSessionState().saveAccount(accountInfo);
                            callback.onPaymentFinish(2004);
                        }

                        @Override
                        public void onError(ErrorInfo error) {
                            callback.onPaymentFinish(2004);
                        }
                    }).execute();
        } else {
            callback.onPaymentFinish(2004);
        }
    }

    public void setSoundVolume(float scale) {
        LogUtil2.Logger.log("setSoundVolume", "enter");
        MCountTracker.getInstance().restartApiEntry("setSoundVolume");
        // The scale is set before loadSounds2 runs, so the reload uses the new volume.
        SdkContext.getInstance().setScale(scale);
        PluginHelper.loadSounds2();
    }

    /**
     * A null callback throws, and a repeated call gets onFailure() without throwing. A missing or
     * finishing Activity is checked only after that and throws. A refresh needs the session config
     * loaded and any stored login; validity is left to TokenRefresher. On success,
     * runLoginTypeFlow with REFRESH runs before the game hears onSuccess.
     */
    public void refresh(final RefreshCallback callback) throws Exception {
        LogUtil2.Logger.log("refresh", "enter");
        MCountTracker.getInstance().restartApiEntry("refresh");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (ClickGuard.isRepeatedCall()) {
            callback.onFailure();
            return;
        }

        if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }

        LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (SdkContext.getSessionState().isConfigLoaded() && loginInfo != null) {
            new TokenRefresher(activity).refresh(new RefreshCallback() {
                @Override
                public void onFailure() {
                    callback.onFailure();
                }

                @Override
                public void onLogout() {
                    callback.onLogout();
                }

                @Override
                public void onSuccess(User user) {
                    runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.REFRESH);
                    callback.onSuccess(user);
                }
            });
        } else {
            callback.onFailure();
        }
    }

    public boolean showAASDialog(final String title, final String content,
                                 final OnSpanClickListener onSpanClickListener, final String leftButton, final DialogInterface.OnClickListener leftCallback,
                                 final String rightButton, final DialogInterface.OnClickListener rightCallback) {
        // The dialog is built and queued on the stored Activity. The method returns true without
        // checking whether it was shown.
        Alerter.Builder.progressDialog(activity, title, content, onSpanClickListener, leftButton, leftCallback, rightButton, rightCallback).runPendingTask();

        return true;
    }

    /**
     * Steps run in this order: validate inputs, build a readable summary, serialise the map to
     * JSON, skip it if its MD5 hex digest equals the last one, check that the stored login is
     * valid and belongs to uid, update the cached role and server, then upload. An empty map or
     * uid, a null map or a null Activity return before anything is recorded.
     */
    public void syncRoleInfo(String uid, HashMap<String, String> roleinfo) {
        LogUtil2.Logger.log("syncRoleInfo", "enter");
        MCountTracker.getInstance().restartApiEntry("syncRoleInfo");

        if (activity == null || TextUtils.isEmpty(uid) || roleinfo == null || roleinfo.isEmpty()) {
            return;
        }
        String message = "";
        try {
            // A failure building the summary leaves message empty. The sync continues and uses the
            // empty summary in the debug dialog.
            message = RoleInfoKeys.getRoleInfo(roleinfo);
        } catch (Exception e) {
        }

        LogUtil2.Logger.log("Enter syncRoleInfo \n" + message);
        // Read before serialising. It is null when the map has no "role_id" key, and it is passed
        // to the upload as-is.
        String roleid = roleinfo.get("role_id");

        String roleinfoStr;
        try {
            JSONObject roleinfoObj = new JSONObject(roleinfo);
            roleinfoStr = roleinfoObj.toString();
            // Skip the upload when the role info has not changed since the last sync.
            String digest = ByteCodec.toHex(ByteCodec.md5(roleinfoStr.getBytes()));
            // Because the digest is saved before the login checks below, resending the same map is
            // skipped even when the earlier call stopped at those checks.
            if (PlatformConstants.defaultState.equals(digest)) {
                return;
            } else {
                // An empty digest is stored as "NONE", so defaultState never holds an empty string
                // after this point.
                PlatformConstants.defaultState = TextUtils.isEmpty(digest) ? "NONE" : digest;
            }
        } catch (Exception e) {
            LogUtil2.Logger.log(e);
            return;
        } catch (OutOfMemoryError error) {
            LogUtil2.Logger.log(error);
            return;
        } catch (Throwable t) {
            return;
        }

        final LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo == null || !loginInfo.isValid()) {
            LogUtil2.Logger.log("Enter syncRoleInfo, user has logout");
            return;
        } else if (!loginInfo.uid.equals(uid)) {
            return;
        } else {
            // The history entry for this uid gets the "host_name" and "nickname" values from the
            // map and is written back. When no history entry exists, this step is skipped and the
            // upload still happens.
            LoginCache loginCache = new AccountLoader(activity, gameId).getHistory().getAccount(loginInfo.uid);
            if (loginCache != null) {
                loginCache.setRoleAndServer(roleinfo.get("host_name"), roleinfo.get("nickname"));
                new AccountLoader(activity, gameId).getHistory().saveAccount(loginCache);
            }
        }

        final String roleMessage = message;
        // The upload carries the JSON string, not the readable summary. The summary is used only
        // when showing a successful result.
        new RoleUploadTask(activity, gameId, loginInfo, roleid, roleinfoStr, new RoleUploadTask.UploadListener() {
            @Override
            public void onSuccess2(RoleResult result, final String hexsubject) {
                if (result != null) {
                    showResult(hexsubject, roleMessage);
                }
            }

            @Override
            public void onError(int code, final String subject, final String content) {
                // Here the error content is passed as showResult's subject and the subject as its
                // content.
                showResult(content, subject);
            }

            // The dialog appears only in debug mode and is posted to the UI thread because the
            // listener may run elsewhere. Outside debug mode, only the separator lines are logged.
            private void showResult(final String subject, final String content) {
                LogUtil2.Logger.log("*****************");
                if (activity != null && !activity.isFinishing()) {
                    if (SdkContext.getInstance().isDebug()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Alerter.Builder.scrollDialog(activity, subject + "\n" + content, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), null).runPendingTask();
                            }
                        });
                    }
                    LogUtil2.Logger.log("*****************");
                }
            }
        }).execute();
    }

    /**
     * Returns 0 in offline mode without reading storage. Otherwise it returns the code of the
     * stored login's type; this assumes query().getLoginType() is non-null.
     */
    public int getLastLoginType() {
        LogUtil2.Logger.log("getLastLoginType", "enter");
        MCountTracker.getInstance().restartApiEntry("getLastLoginType");
        if (SdkContext.getSettings().isOfflineMode()) {
            return 0;
        }
        return new AccountLoader(activity, gameId).query().getLoginType().getCode();
    }

    public String getLineGameAccount() {
        LogUtil2.Logger.log("getLineGameAccount", "enter");
        MCountTracker.getInstance().restartApiEntry("getLineGameAccount");
        // The id comes from the user-tracking singleton, not from stored login data.
        return GrowthyTracker.getInstance().getUserId();
    }

    /**
     * Safe to call only after an Activity is set; otherwise it logs a warning and returns. The
     * tracker is initialised with the application context and the stored device id, or "" when
     * there is no device record. The app info then combines a fixed version string, gameId and
     * SdkContext's app channel.
     */
    public void initMCountTracker() {
        if (activity == null) {
            LogUtil2.Logger.warn("initMCountTracker ignore");
            return;
        }
        LogUtil2.Logger.log("initMCountTracker", "enter");
        String appChannel = SdkContext.getInstance().getAppChannel();
        KeyValueRecord record = new AccountLoader(activity, gameId).records().getDevice();
        MCountTracker.getInstance()
                .init(appContext, TrackerConsts.TRACKER_APP_KEY, "oversea", record != null ? record.deviceId : "", gameId);
        MCountTracker.getInstance().setAppInfo("a3.5.0", gameId, appChannel);
    }

    /**
     * Same check order as bind: a null callback throws; a repeated call gets onFailure(3005, ...);
     * a missing or finishing Activity throws; offline mode gets onFailure(1006, null). The game's
     * callback is handed straight to LoginHelper without wrapping.
     */
    public void unBind(int thirdPlatform, UnBindCallback callback) throws Exception {
        LogUtil2.Logger.log("unBind", "enter");
        MCountTracker.getInstance().restartApiEntry("unBind");

        if (callback == null) {
            throw new Exception("UnBindCallback is null");
        } else if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(3005, "you have already called unbind().");
            return;
        } else if (activity == null || activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        } else if (SdkContext.getSettings().isOfflineMode()) {
            callback.onFailure(1006, null);
            return;
        }

        // As in bind, the permission result is ignored and unbind runs in both branches.
        if (SdkContext.getSessionState().canShowStorageHint(activity)) {
            LoginHelper.unbind(activity, gameId, thirdPlatform, callback);
        } else {
            PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    LoginHelper.unbind(activity, gameId, thirdPlatform, callback);
                }
            });
        }

    }

    /**
     * Static so it can be called before an instance exists. It returns the provider's readiness
     * for the given Activity.
     */
    public static boolean initLineGame(Activity activity) {
        LogUtil2.Logger.log("initLineGame", "enter");
        return LineGameLoginProvider.isSdkReady(activity);
    }

    /**
     * Registers the callback on the shared Monitor and returns this instance so calls can be
     * chained.
     */
    public MpayOverseaApi addTraceCallback(Monitor.Callback callback) {
        Monitor.getInstance().addTraceCallback(callback);
        return this;
    }

    public void updateMinorStatus(int status) {
        // Writes straight into the session state with no logging or API entry.
        SdkContext.getSessionState().setMinorStatus(status);
    }

    /**
     * Shared by channelLogin and loginWithChannel's other caller, loginNewGuest. The start record
     * and trace are written before the channel check. An unsupported channel therefore leaves a
     * start with no finish record and gets onFailure(1003, localised text, 102). Example:
     * channelLogin(c) where LoginType.fromCode(c) is UNKNOWN opens no screen.
     */
    private void loginWithChannel(final int channel, final com.netease.mpay.oversea.platform.LoginType scene, final MpayLoginCallback callback) throws Exception {
        LogUtil2.Logger.log("channelLogin", "enter");
        MCountTracker.getInstance().restartApiEntry("channelLogin");
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        } else if (ClickGuard.isRepeatedCall()) {
            callback.onFailure(1000, "you have already called channelLogin().", 102);
            return;
        }

        SdkContext.getSessionState().setLoginType(LoginType.UNKNOWN);

        MCountTracker.getInstance().logLoginStart();
        Monitor.getInstance().traceLoginStart(scene.name());
        // The resolved type is kept final for the failure path, which logs its code instead of the
        // session type.
        final LoginType channelType = LoginType.fromCode(channel);
        if (channelType == LoginType.UNKNOWN) {
            callback.onFailure(1003, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_channel_not_support), 102);
            return;
        }
        ActivityLauncher.openChannelLogin(
                activity,
                channel,
                new TransmissionData.LoginData(scene,
                        new LoginCallbackAdapter() {
                            @Override
                            public void onLoginStatus(LoginInfo loginInfo) {
                                new AccountRefresher(activity, gameId, loginInfo).refresh();
                            }

                            @Override
                            public void onLoginError(int code, String error, int retry) {
                                // An error reopens the same channel screen with the same scene and
                                // this adapter, so the game hears nothing until a later outcome.
                                ActivityLauncher.openChannelLogin(activity, channel, new TransmissionData.LoginData(scene, this));
                            }

                            @Override
                            public void onDialogFinish(User user) {
                                // Finishing the dialog is recorded as a success using the user's
                                // login type, so this path dereferences user.
                                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                                callback.onDialogFinish(user);
                            }

                            @Override
                            public void onFailure(int code, String message, int remainTimes) {
                                MCountTracker.getInstance().logLoginFinish(channelType.getCode(), "fail");
                                callback.onFailure(code, message, remainTimes);
                                String mapInfo = "";
                                LoginType currentType = SdkContext.getSessionState().getLoginType();
                                if (currentType != null) {
                                    mapInfo = currentType.isLoginable() ?
                                            currentType.getKey() : "unknown";
                                }
                                // The failure trace is labelled LOGIN whatever the scene, while
                                // the success and logout traces below use the scene's own name.
                                Monitor.getInstance().traceLoginDone(com.netease.mpay.oversea.platform.LoginType.LOGIN.name(), mapInfo, "", 10, code);
                            }

                            @Override
                            public void onLoginSuccess(User user) {
                                MCountTracker.getInstance().setUserId(user.uid);
                                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                                // Success from either caller is reported to LinkAccount and
                                // LoginTask as LOGIN_BIND, even for loginNewGuest's scene.
                                runLoginTypeFlow(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND);
                                callback.onLoginSuccess(user);
                                LoginType currentType = SdkContext.getSessionState().getLoginType();
                                String mapInfo = "";
                                if (currentType != null) {
                                    mapInfo = currentType.isLoginable() ? currentType.getKey() : "unknown";
                                }
                                Monitor.getInstance().traceLoginDone(scene.name(), mapInfo, user.uid, 0, 0);
                            }

                            @Override
                            public void onUserLogout() {
                                reportLoginCancel();
                                callback.onUserLogout();
                                GrowthyTracker.getInstance().disableTrackUser();
                                LoginType currentType = SdkContext.getSessionState().getLoginType();
                                String mapInfo = "";
                                if (currentType != null) {
                                    mapInfo = currentType.isLoginable() ? currentType.getKey() : "unknown";
                                }
                                Monitor.getInstance().traceLoginDone(scene.name(), mapInfo, "", 10, 100);
                            }

                            @Override
                            public void onLoginSuccess2(String bindInfo, User user) {
                                MCountTracker.getInstance().setUserId(user.uid);
                                MCountTracker.getInstance().logLoginFinish(user.loginType, "success");
                                try {
                                    Alerter.Builder.welcomeDialog(activity, bindInfo).runPendingTask();
                                } catch (Throwable e) {
                                }
                                callback.onLoginSuccess(user);
                                LoginType currentType = SdkContext.getSessionState().getLoginType();
                                String mapInfo = "";
                                if (currentType != null) {
                                    mapInfo = currentType.isLoginable() ? currentType.getKey() : "unknown";
                                }
                                Monitor.getInstance().traceLoginDone(scene.name(), mapInfo, user.uid, 0, 0);
                            }
                        }));
    }

    /**
     * Records a cancelled login finish with the current session type's code, or null when none has
     * been set. Logout handlers call it before notifying the game.
     */
    private void reportLoginCancel() {
        LoginType loginType = SdkContext.getSessionState().getLoginType();
        MCountTracker.getInstance()
                .logLoginFinish(loginType != null ? loginType.getCode() : null, "cancel");
    }

    /**
     * Does nothing without a valid stored login. Otherwise LinkAccount.startLogin decides whether
     * a linked account applies. On success, LoginTask gets the link info and a callback that shows
     * the returned account-list message in a welcome dialog. On failure or skip, LoginTask runs
     * without link info and with a null callback. The game id comes from SdkContext, not the
     * gameId field.
     */
    private void runLoginTypeFlow(final com.netease.mpay.oversea.platform.LoginType scene) {
        final LoginInfo loginInfo = new AccountLoader(activity, gameId).query().getLoginInfo();
        if (loginInfo == null || !loginInfo.isValid()) {
            return;
        }

        LinkAccount.getInstance().startLogin(activity, scene, loginInfo, new LinkCallback<LinkAccountInfo>() {
            @Override
            public void onSuccess(LinkAccountInfo linkAccountInfo) {
                new LoginTask(activity,
                        SdkContext.getInstance().getGameId(),
                        scene, loginInfo.uid, loginInfo.token, loginInfo.loginType, linkAccountInfo, false, new LoginTask.LoginCallback(activity, SdkContext.getInstance().getGameId(), scene) {
                    @Override
                    public void onResult(LoginState loginState) {
                        // A welcome dialog appears only when the state carries an account list.
                        // Any Throwable from the dialog is swallowed so it cannot escape the task
                        // callback.
                        if (loginState != null && loginState.accountList != null) {
                            try {
                                Alerter.Builder.welcomeDialog(activity, loginState.accountList.message).runPendingTask();
                            } catch (Throwable t) {
                            }
                        }
                    }

                    @Override
                    public void onSuccess(LoginState loginState) {
                        // Same dialog handling as onResult, for the success callback.
                        if (loginState != null && loginState.accountList != null) {
                            try {
                                Alerter.Builder.welcomeDialog(activity, loginState.accountList.message).runPendingTask();
                            } catch (Throwable t) {
                            }
                        }
                    }
                }).execute();
            }

            @Override
            public void onFailed(int code, String error) {
                // Without link info, the login is still reported so the server records it for this
                // scene. A link failure and a skip behave identically.
                new LoginTask(activity,
                        SdkContext.getInstance().getGameId(),
                        scene, loginInfo.uid, loginInfo.token, loginInfo.loginType, false, null).execute();
            }

            @Override
            public void onSkipped() {
                new LoginTask(activity,
                        SdkContext.getInstance().getGameId(),
                        scene, loginInfo.uid, loginInfo.token, loginInfo.loginType, false, null).execute();
            }
        });
    }
}
