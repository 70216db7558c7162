/*
 * Runs one third-party channel sign-in inside an activity and turns its outcome into a single
 * result for resultCallback. show() picks a PageView state (a guided flow or a direct API flow)
 * and creates the channel helper. If a saved guest is about to be replaced, it first runs a
 * confirmation flow; otherwise it calls the state's refreshView, which leads to startLogin. A
 * successful channel login, or a Command event received in onEvent, goes to startLoginTask, which
 * builds LoginParams and runs LoginTask2 with the current state as its listener. That state's
 * callbacks then end the flow through finishWithResult, or through finish after handing off to
 * guest login. The fields state, thirdApiHelper, useApi and guideShown are shared by all these
 * paths, and startLogin needs show() to have set the first two.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.platform.PlatformLabel;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.AccountEvent;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.Listener2;
import com.netease.mpay.oversea.event.Command;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.thirdapi.AbstractThirdApi;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.ui.presenter.PageView;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.ConfirmDialog;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.LoginGuideDialog;

import java.util.Set;

/**
 * Acts as the receiver registered with the event hub, so Command events reach onEvent and can
 * start the login task directly.
 */
public class LoginPresenter implements Listener2<Invoker> {
    protected Activity activity;
    protected PageManager viewCallback;
    protected LoginResultHandler resultCallback;
    /**
     * The channel being signed into, a different enum from loginData.loginType, which holds the
     * intent (LOGIN, BIND_USER, SWITCH_ACCOUNT and so on).
     */
    protected final com.netease.mpay.oversea.login.model.LoginType platform;
    /**
     * Display name of the channel, used to format most dialog and error texts.
     */
    protected String accountName;
    /**
     * The constructor accepts null here, but show(), startLogin and most callbacks read
     * loginData.loginType and loginData.getCallback(), so the flow needs it set.
     */
    protected TransmissionData.LoginData loginData;
    /**
     * Holds the game id from SdkContext, and every AccountLoader in this class is keyed by it.
     */
    protected String currentUserId;
    /**
     * Saved login info read once at construction. It may be null, and every later use checks for
     * that and treats null as having no saved user.
     */
    protected LoginInfo lastUser;
    protected LoginParams loginTask;
    /**
     * The PageView chosen by createLoginState. It is passed to LoginTask2 as the listener, and
     * forwardError and startLogin report to it.
     */
    protected PageView state;
    /**
     * Set by show() from canAutoLogin and passed to the helper's login call. Retry paths clear it
     * first, and dispatchLoginResult uses it to allow one fallback attempt.
     */
    protected boolean useApi;
    protected AbstractThirdApi thirdApiHelper;
    protected Receiver eventDispatcher;
    /**
     * Filled by ApiLoginCallback.onSuccess so that showQueryError can rerun the task with the same
     * session id and token.
     */
    private String sessionId;
    private String sessionToken;
    /**
     * True once the guided state is chosen. It makes startLoginTask send no bound credentials,
     * switches buildLoginError to the retry wording, and stops the fallback retry in
     * dispatchLoginResult.
     */
    protected boolean guideShown = false;
    /**
     * Set in show() for bind-with-ticket intents. In that mode startLoginTask sends the existing
     * account's uid and token, and show() skips the guest confirmation flow.
     */
    protected boolean isBindMode = false;

    /**
     * Both setLoginType calls go to the same session setter, and the call with loginType runs
     * last. The hub registration here is what makes onEvent reachable before show() runs.
     */
    public LoginPresenter(Activity activity, PageManager viewCallback, com.netease.mpay.oversea.login.model.LoginType loginType, TransmissionData.LoginData loginData, LoginResultHandler callback) {
        this.activity = activity;
        this.viewCallback = viewCallback;
        this.resultCallback = callback;
        this.platform = loginType;
        this.accountName = ThirdPartyAuthManager.getLoginTypeName(activity, loginType);
        this.loginData = loginData;
        currentUserId = SdkContext.getInstance().getGameId();
        this.lastUser = new AccountLoader(this.activity, currentUserId).query().getLoginInfo();
        this.eventDispatcher = createEventDispatcher(activity);
        if (loginData != null) {
            SdkContext.getSessionState().setLoginType(loginData.channel);
        }
        SdkContext.getSessionState().setLoginType(loginType);
    }

    /**
     * Precondition: thirdApiHelper and state are set, as show() does. When the helper reports
     * itself unavailable, no login is attempted and the failure goes through state.onItemUpdated
     * with id 10006, the same path a failed task takes.
     */
    protected void startLogin() {
        if (!thirdApiHelper.isAvailable(activity)) {
            com.netease.mpay.oversea.login.model.LoginType loginType = this.platform;
            // Four channel types get their own not-found text, LINK_RESTORE_ACCOUNT_PGS gets an
            // empty message, and every other channel gets the connect-error text formatted with
            // accountName.
            String message = loginType == com.netease.mpay.oversea.login.model.LoginType.VK ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_vk_not_found) : loginType == com.netease.mpay.oversea.login.model.LoginType.WECHAT ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_wechat_not_found) : loginType == com.netease.mpay.oversea.login.model.LoginType.TIKTOK ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_tiktok_not_found) : loginType == com.netease.mpay.oversea.login.model.LoginType.TWITTER ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_twitter_not_found) : loginType == com.netease.mpay.oversea.login.model.LoginType.LINK_RESTORE_ACCOUNT_PGS ? "" : PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, accountName);
            state.onItemUpdated(10006, new ErrorInfo(10006, message));
        } else {
            // Sets the helper to the intent's login type again before each attempt, because
            // retries call startLogin without going through show().
            thirdApiHelper.setLoginType(this.activity, loginData.loginType);
            // For bind, API bind, switch and quick-login intents, the login call is posted through
            // runOnActivity. The return below stops it from also running directly.
            if (LoginType.BIND_USER == loginData.loginType || LoginType.API_BIND == loginData.loginType || LoginType.SWITCH_ACCOUNT == loginData.loginType || LoginType.isQuickLoginType(loginData.loginType)) {
                thirdApiHelper.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        thirdApiHelper.login(activity, useApi, new ApiLoginCallback(LoginPresenter.this));
                    }
                });
                return;
            }
            thirdApiHelper.login(activity, useApi, new ApiLoginCallback(this));
        }
    }

    /**
     * Static nested class holding an explicit presenter reference. Being nested, it can still
     * write the presenter's private session fields.
     */
    static protected class ApiLoginCallback implements LoginCallback {
        LoginPresenter presenter;

        public ApiLoginCallback(LoginPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onSuccess(String sessionId, String token, Set<String> openIdSetView) {
            presenter.sessionId = sessionId;
            presenter.sessionToken = token;
            presenter.startLoginTask(sessionId, token);
        }

        @Override
        public void onFailed(LoginFailure failure) {
            // A cancel goes to onLoginCancel, which reports with id 10003. Any other failure goes
            // to onApiLoginFailed, which reports with the error's own code as the id.
            if (failure.type == LoginFailure.FailureType.LOGIN_CANCEL) {
                presenter.onLoginCancel();
            } else {
                presenter.onApiLoginFailed(failure);
            }
        }
    }

    /**
     * The id passed on is 10003, while the ErrorInfo from buildLoginError carries code 10010 for a
     * cancel in every one of its branches. So the state sees id 10003 and error.code 10010.
     */
    public void onLoginCancel() {
        LogUtil2.Logger.log("dealApiLoginCancel");
        forwardError(10003, buildLoginError(new LoginFailure(LoginFailure.FailureType.LOGIN_CANCEL)));
    }

    /**
     * True only for a plain LOGIN intent whose saved user is valid and on this same channel. For
     * example, a LOGIN intent on the guest channel with a valid guest saved gives true, while an
     * AUTO_LOGIN intent always gives false.
     */
    protected boolean canAutoLogin() {
        return LoginType.LOGIN == loginData.loginType && isSameLastUser(lastUser, platform);
    }

    public void onCancel2() {
        onLoginCancel();
    }

    /**
     * Registers this presenter with a hub created for the activity and keeps the returned receiver
     * for reply() calls in the states.
     */
    protected Receiver createEventDispatcher(Activity activity) {
        return EventHub.createEventHub(activity).registerReceiver(this);
    }

    /**
     * May return null, in which case show() returns false and no login starts.
     */
    protected AbstractThirdApi createThirdApi() {
        return ThirdPartyAuthManager.createLoginHandler(platform);
    }

    // The guide flow is used when a saved user has to sign in again.
    public final PageView createLoginState() {
        // Only LOGIN and AUTO_LOGIN intents can lead to the guided flow; every other intent uses
        // ApiLoginState.
        boolean isLoginIntent = (LoginType.LOGIN == this.loginData.loginType || LoginType.AUTO_LOGIN == this.loginData.loginType);
        // True when the store holds a non-empty current user id, even if no saved login info was
        // read.
        boolean isGoogleSession = !TextUtils.isEmpty(new AccountLoader(this.activity, currentUserId).query().getCurrentUserId());
        // For example, a LOGIN intent with a saved user whose token is empty or who has logged out
        // gives the guide. A LOGIN intent with no saved info but a stored current user id also
        // gives the guide. Any other combination gives the API state.
        boolean needGuide = isLoginIntent &&
                (((lastUser != null && (TextUtils.isEmpty(lastUser.token) || lastUser.hasLoggedOut())) || (lastUser == null && isGoogleSession)));
        if (needGuide == true) {
            guideShown = true;
            return new GuideLoginState();
        } else {
            return new ApiLoginState();
        }
    }

    /**
     * Lets the helper cancel first. If the helper reports it did not cancel, or there is no helper
     * yet, a cancel is reported to the state. It always returns true, so the back press is
     * consumed here.
     */
    public boolean onBackPressed() {
        if (thirdApiHelper != null) {
            if (!thirdApiHelper.asBase().cancel()) {
                onLoginCancel();
            }
        } else {
            onLoginCancel();
        }
        return true;
    }

    /**
     * Takes no action on touch events.
     */
    public void onTouchEvent(final MotionEvent event) {

    }

    /**
     * The lifecycle forwards below do nothing until show() has created the helper.
     */
    public void onStart() {
        if (thirdApiHelper != null) {
            thirdApiHelper.asBase().onStart();
        }
    }

    public void onResume() {
        if (thirdApiHelper != null) {
            thirdApiHelper.asBase().onResume();
        }
    }

    public void onPause() {
        if (thirdApiHelper != null) {
            thirdApiHelper.asBase().onPause();
        }
    }

    /**
     * The order matters: bind mode and the state (which may set guideShown) are settled before the
     * helper is created and configured. It returns false only when no helper can be created;
     * otherwise it returns true, even while the confirmation flow is still open.
     */
    public final boolean show() {
        isBindMode = LoginType.isBindWithTicketType(this.loginData.loginType);

        state = createLoginState();

        useApi = canAutoLogin();
        thirdApiHelper = createThirdApi();
        if (thirdApiHelper != null) {
            thirdApiHelper.setLoginType(this.activity, this.loginData.loginType);
        }
        if (thirdApiHelper == null) {
            return false;
        }
        if (!isBindMode) {
            // User tracking is turned off for every intent except bind-with-ticket ones.
            GrowthyTracker.getInstance().disableTrackUser();
        }
        // The saved user counts as a guest if its type is GUEST by identity or by code, and only
        // if it also has an open id.
        boolean isGuest = (lastUser != null && (com.netease.mpay.oversea.login.model.LoginType.GUEST == lastUser.loginType || com.netease.mpay.oversea.login.model.LoginType.GUEST.getCode() == lastUser.loginType.getCode()) && !TextUtils.isEmpty(lastUser.openId));

        boolean isQuickLogin = (LoginType.START_NEW_GAME == this.loginData.loginType || LoginType.QUICK_LOGIN == this.loginData.loginType);

        // Login-bind or switch-account intents need the check only when moving to a channel other
        // than guest or token.
        boolean isLoginBindOrSwitchLogin = ((LoginType.LOGIN_BIND == this.loginData.loginType) || (LoginType.SWITCH_ACCOUNT == this.loginData.loginType)) && com.netease.mpay.oversea.login.model.LoginType.GUEST != platform && com.netease.mpay.oversea.login.model.LoginType.TOKEN != platform;
        boolean isNeedCheckUser = isQuickLogin || isLoginBindOrSwitchLogin;

        // For quick-login intents, the check survives only if it was already needed and the
        // history entry for loginData.sessionId belongs to another uid. For example, a cache uid
        // of "A" and a saved uid of "B" keep it true; a matching uid, or a missing cache entry or
        // saved user, clears it.
        if (LoginType.isQuickLoginType(this.loginData.loginType)) {
            LoginCache cache = new AccountLoader(this.activity, SdkContext.getInstance().getGameId()).getHistory().getAccount(this.loginData.sessionId);
            if (isNeedCheckUser && lastUser != null && cache != null && !cache.sdkUid.equals(lastUser.uid)) {
                isNeedCheckUser = true;
            } else {
                isNeedCheckUser = false;
            }
        }

        // A guest that is about to be replaced by another account goes through the confirmation flow first.
        if (isNeedCheckUser && isGuest && !isBindMode) {
            // Error and cancel end the whole flow with a CancelResult; cancel uses code 10003 with
            // an empty message. Continue proceeds exactly as the non-guest path does.
            new LoginFlowHelper().start(activity, SdkContext.getInstance().getGameId(), loginData.loginType, lastUser, new LoginFlowHelper.LoginFlowListener() {
                @Override
                public void onError(ErrorInfo error) {
                    resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, error), loginData.getCallback());
                }

                @Override
                public void onCancel() {
                    resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, new ErrorInfo(10003, "")), loginData.getCallback());
                }

                @Override
                public void onContinue() {
                    state.refreshView();
                }
            });
            return true;
        } else {
            // ApiLoginState starts the channel login at once, while GuideLoginState may first show
            // an expiry alert or a guide dialog.
            state.refreshView();
        }
        return true;
    }

    /**
     * Guest and token channels get fixed texts, an email channel passes the failure's own message,
     * and the web passport channel gets an empty message. Other channels build a platform label
     * from the connect-error text and the failure code, with -1 when there is none. For example, a
     * cancel with code 5 gives error code 10010 and a label carrying 5; when guideShown is set,
     * the message is replaced with the retry-wording label.
     */
    public ErrorInfo buildLoginError(LoginFailure failure) {
        int code = 10006;
        if (platform == com.netease.mpay.oversea.login.model.LoginType.GUEST || platform == com.netease.mpay.oversea.login.model.LoginType.TOKEN) {
            if (failure.type == LoginFailure.FailureType.LOGIN_CANCEL) {
                return new ErrorInfo(10010, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_error_cancel));
            } else {
                return new ErrorInfo(10006, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_network_err_others));
            }
        } else if (platform == com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL) {
            // The code is 10010 here whether or not the failure was a cancel.
            return new ErrorInfo(10010, (failure != null) ? failure.message : PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_error_cancel));
        } else if (platform == com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_WEB) {
            return new ErrorInfo(10010, "");
        }
        // Outside the special channels, only a cancel changes the code from 10006 to 10010.
        if (failure != null && failure.type == LoginFailure.FailureType.LOGIN_CANCEL) {
            code = 10010;
        }
        PlatformLabel label = new PlatformLabel.Builder(SdkContext.getInstance().getGameId()).setSuffix(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, accountName)).setSuffixWithCode(activity, failure != null && failure.code != null ? failure.code : -1).build();
        ErrorInfo error = new ErrorInfo(code, label.getRawLabel());
        // Each label that is built is reported, so a guided flow reports two labels for one
        // failure.
        label.report();
        if (guideShown) {
            PlatformLabel label2 = new PlatformLabel.Builder(SdkContext.getInstance().getGameId()).setSuffix(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_retry, accountName)).setSuffixWithCode(activity, failure != null && failure.code != null ? failure.code : -1).build();
            error.message = label2.getRawLabel();
            label2.report();
        }
        return error;
    }

    /**
     * Valid and same channel by enum identity; a null saved user gives false.
     */
    private boolean isSameLastUser(LoginInfo u1, com.netease.mpay.oversea.login.model.LoginType loginType) {
        return u1 != null && u1.isValid() && loginType == u1.loginType;
    }

    /**
     * Results are forwarded only once the helper exists, so a result arriving before show() is
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (thirdApiHelper != null) {
            thirdApiHelper.asBase().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (null != thirdApiHelper) {
            thirdApiHelper.asBase().onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * The error's own code becomes the id the state sees, for example 10006 or 10010.
     */
    protected void onApiLoginFailed(LoginFailure failure) {
        LogUtil2.Logger.log("dealApiLoginFailed");
        final ErrorInfo error = buildLoginError(failure);
        forwardError(error.code, error);
    }

    /**
     * The loading dialog shown here is dismissed by the state callbacks. The lazy creation below
     * lets a Command event that arrives before show() still find a helper and a state.
     */
    protected void startLoginTask(final String sessionId, final String token) {
        LoadingDialog2.getInstance().show(activity);

        if (thirdApiHelper == null) {
            thirdApiHelper = createThirdApi();
        }
        if (state == null) {
            state = createLoginState();
        }

        // The guided path sends no existing uid or token and passes false as the sixth argument,
        // where the other path passes true. The ticket id is the quick-login session id, or else
        // the saved user's uid.
        if (guideShown) {
            final com.netease.mpay.oversea.login.model.LoginType ticketType = thirdApiHelper.getChannel();
            final String ticketId = LoginType.isQuickLoginType(this.loginData.loginType) ? loginData.sessionId : (lastUser != null ? lastUser.uid : null);
            loginTask = LoginParams.create(ticketType, token, null, null, ticketId, false, loginData.loginType, thirdApiHelper
                    .createParamsFor(activity, sessionId, token));
            // nickname takes the session id and accessToken the token, set after create in both
            // paths.
            loginTask.nickname = sessionId;
            loginTask.accessToken = token;
            LogUtil2.Logger.log("Event:LoginTask state:" + state + ", this:" + this);
            // The state passed here receives the task's outcome, so the result lands in whichever
            // PageView createLoginState chose.
            new LoginTask2(activity, currentUserId, loginTask, false, state).execute();
        } else {
            final String loginId;
            final String loginToken;
            // Only bind mode sends existing credentials. Quick-login intents take them from the
            // history entry for loginData.sessionId, and others take them from the saved user; a
            // missing source gives nulls.
            if (isBindMode) {
                if (LoginType.isQuickLoginType(this.loginData.loginType)) {
                    LoginCache loginCache = new AccountLoader(this.activity, SdkContext.getInstance().getGameId()).getHistory().getAccount(loginData.sessionId);
                    loginId = loginCache != null ? loginCache.sdkUid : null;
                    loginToken = loginCache != null ? loginCache.sdkToken : null;
                } else
                    {
                    loginId = lastUser == null ? null : lastUser.uid;
                    loginToken = lastUser == null ? null : lastUser.token;
                }
            } else {
                loginId = null;
                loginToken = null;
            }
            final com.netease.mpay.oversea.login.model.LoginType ticketType = thirdApiHelper.getChannel();
            final String ticketId = LoginType.isQuickLoginType(this.loginData.loginType) ? loginData.sessionId : (lastUser != null ? lastUser.uid : null);
            loginTask = LoginParams.create(ticketType, token, loginId, loginToken, ticketId, true, loginData.loginType, thirdApiHelper.
                    createParamsFor(activity, sessionId, token));
            loginTask.nickname = sessionId;
            loginTask.accessToken = token;
            LogUtil2.Logger.log("Event:LoginTask state:" + state + ", this:" + this);
            new LoginTask2(activity, currentUserId, loginTask, false, state).execute();
        }
    }

    // Either switches to a forced guest login or lets the user decide before finishing with the error.
    private void showConnectError(final LoginType loginType, final ErrorInfo error) {
        // When guest login is forced, it hands off at once to a forced guest login aimed at this
        // channel and closes this flow with finish() rather than a result.
        if (SdkContext.getSessionState().isForceGuestLogin()) {
            GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(LoginType.FORCE_LOGIN_GUEST, loginData.getCallback()).setTargetChannel(this.platform));
            resultCallback.finish();
        } else {
            String message = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, accountName);
            // Confirming starts the same forced guest login. Cancelling clears the message and
            // ends with a CancelResult for the given intent.
            new ConfirmDialog(activity, platform, accountName)
                    .show(activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(LoginType.FORCE_LOGIN_GUEST, loginData.getCallback()).setTargetChannel(platform));
                            resultCallback.finish();
                        }
                    }, activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            error.message = null;
                            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType, error), loginData.getCallback());
                        }
                    }, message, true);
        }
    }

    /**
     * Gives exactly one fallback. If the API path was in use and no guide was shown, useApi is
     * cleared and login restarts, and the same error on the second attempt finishes with a
     * CancelResult. For example, with useApi true and guideShown false, the first call retries and
     * the second finishes.
     */
    public void dispatchLoginResult(final LoginType loginType, final ErrorInfo error) {
        thirdApiHelper.runOnActivity(activity, new Runnable() {
            @Override
            public void run() {
                if (!guideShown && useApi) {
                    LogUtil2.Logger.log("api login failed, try to connect api service");
                    useApi = false;
                    startLogin();
                } else {
                    resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType, error), loginData.getCallback());
                }
            }
        });
    }

    /**
     * Opens the login page of a concrete channel with the error text (or the guide text) and
     * returns true; UNKNOWN or MORE returns false and opens nothing.
     */
    public final boolean handleLoginError(com.netease.mpay.oversea.login.model.LoginType accountType, ErrorInfo error) {
        String message = error != null && !TextUtils.isEmpty(error.message) ? error.message : PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guide_msg);
        if (com.netease.mpay.oversea.login.model.LoginType.UNKNOWN != accountType && com.netease.mpay.oversea.login.model.LoginType.MORE != accountType) {
            ActivityLauncher.openChannelLogin(activity, accountType.getCode(), new TransmissionData.LoginData(loginData.loginType, message, loginData.getCallback()));
            return true;
        }
        return false;
    }

    /**
     * The local copy guards against the state changing between the null check and the call. Before
     * show() has set a state, errors are dropped.
     */
    public void forwardError(int code, ErrorInfo error) {
        PageView state = this.state;
        if (state != null) {
            state.onItemUpdated(code, error);
        }
    }

    @Override
    public boolean onEvent(Invoker invoker, Event event) {
        // A Command's key is used as the session id and its value as the token. Returning true
        // marks the event as handled.
        if (event instanceof Command) {
            Command command = (Command) event;
            startLoginTask(command.key, command.value);
            return true;
        }
        return false;
    }

    /**
     * The intent is copied when the state is created, and only showQueryError changes it later, to
     * LOGIN.
     */
    private class ApiLoginState implements PageView {
        LoginType loginType;

        public ApiLoginState() {
            this.loginType = loginData.loginType;
        }

        @Override
        public LoginType getViewState() {
            return loginType;
        }

        @Override
        public void onDataLoaded(final String sessionId, final AccountInfo2 info, final boolean isNewGuest) {
            LogUtil2.Logger.log("Event:ApiStateImpl：onSuccess");
            eventDispatcher.reply(new AccountEvent(info));
            if (!TextUtils.isEmpty(info.extra) && !(LoginType.BIND_WITH_TICKET == loginType)) {
                LogUtil2.Logger.log("Event:ApiStateImpl：onSuccess");
                Alerter.Builder.scrollSpanDialog(activity, info.extra, null, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkSameAccount(sessionId, info, isNewGuest);
                    }
                }).runPendingTask();
            } else {
                LogUtil2.Logger.log("Event:ApiStateImpl：filterSameAccounts");
                checkSameAccount(sessionId, info, isNewGuest);
            }
        }

        @Override
        public void onItemChanged(ErrorInfo error) {
            // Results reported through onItemChanged go through the one-retry fallback.
            dispatchLoginResult(loginType, error);
        }

        @Override
        public void onItemUpdated(int id, final ErrorInfo error) {
            LogUtil2.Logger.log("ApiStateImpl:" + id);
            LoadingDialog2.getInstance().dismiss();
            if (id == 9001) {
                finishWithError(sessionId, loginData, error);
                return;
            }
            if (LoginType.QUERY == loginType) {
                if (id != 10007 && id != 10009 && id != 10008) {
                    String retry = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry);
                    String sure = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                    Alerter.Builder.nonCancelableTwoButtonDialog(activity, PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_guest_tips, accountName), retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // useApi is cleared so the retry calls the helper with false.
                            useApi = false;
                            thirdApiHelper.runOnActivity(activity, new Runnable() {
                                @Override
                                public void run() {
                                    startLogin();
                                }
                            });
                        }
                    }, sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            thirdApiHelper.runOnActivity(activity, new Runnable() {
                                @Override
                                public void run() {
                                    GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(LoginType.LOGIN, loginData.getCallback()));
                                    resultCallback.finish();
                                }
                            });
                        }
                    }).runPendingTask();
                } else {
                    thirdApiHelper.runOnActivity(activity, new Runnable() {
                        @Override
                        public void run() {
                            GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(LoginType.LOGIN, loginData.getCallback()));
                            resultCallback.finish();
                        }
                    });
                }
                return;
            }
            // For QUICK_LOGIN_GUIDE, a hub receiver may take the error first. Only code 10011 gets
            // the retry dialog, whose "sure" button closes with finish() and no result. Other
            // codes fall through to the general path below, which replies to the hub again.
            if (LoginType.QUICK_LOGIN_GUIDE == loginType) {
                boolean consumed = eventDispatcher.reply(new AccountEvent(error));
                if (consumed) {
                    return;
                }
                if (error != null && error.code == 10011) {
                    Alerter.Builder.nonCancelableTwoButtonDialog(activity, (error.message == null) ? (PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_retry, accountName)) : error.message, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            useApi = false;
                            thirdApiHelper.runOnActivity(activity, new Runnable() {
                                @Override
                                public void run() {
                                    startLogin();
                                }
                            });
                        }
                    }, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            thirdApiHelper.runOnActivity(activity, new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.finish();
                                }
                            });
                        }
                    }).runPendingTask();
                    return;
                }
            }
            thirdApiHelper.runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    // If no receiver takes the error, the guest, web passport and inherit
                    // channels, and any channel when guest login is disabled, finish with a
                    // CancelResult; the rest offer guest login through showConnectError.
                    boolean consumed = eventDispatcher.reply(new AccountEvent(error));
                    if (!consumed) {
                        if (platform == com.netease.mpay.oversea.login.model.LoginType.GUEST || platform == com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_WEB || platform == com.netease.mpay.oversea.login.model.LoginType.INHERIT ||
                                (!SdkContext.getSessionState().isGuestLoginEnabled())) {
                            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType, error), loginData.getCallback());
                        } else {
                            showConnectError(loginType, error);
                        }
                    }
                }
            });
        }

        @Override
        public void onItemRemoved(final ErrorInfo error) {
            if (LoginType.QUERY == loginType) {
                showQueryError(error);
            } else {
                thirdApiHelper.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (platform == com.netease.mpay.oversea.login.model.LoginType.GUEST || platform == com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_WEB || platform == com.netease.mpay.oversea.login.model.LoginType.INHERIT ||
                                (!SdkContext.getSessionState().isGuestLoginEnabled())) {
                            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginType, error), loginData.getCallback());
                        } else {
                            showConnectError(loginType, error);
                        }
                    }
                });
            }
        }

        @Override
        public void refreshView() {
            startLogin();
        }

        /**
         * Confirming switches this state to LOGIN and replays the stored session id and token, so
         * the next result goes through the non-QUERY branches. Cancelling starts a guest login.
         */
        private void showQueryError(final ErrorInfo error) {
            String msg = error.message;
            Alerter.Builder.nonCancelableTwoButtonDialog(activity, msg, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loginType = LoginType.LOGIN;
                    startLoginTask(sessionId, sessionToken);
                }
            }, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    thirdApiHelper.runOnActivity(activity, new Runnable() {
                        @Override
                        public void run() {
                            GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(LoginType.LOGIN, loginData.getCallback()));
                            resultCallback.finish();
                        }

                    });
                }
            }).runPendingTask();
        }

        /**
         * The returned type keeps the server's value unless it is UNKNOWN; otherwise it is GUEST
         * for a new guest, or this channel. For example, UNKNOWN with newGuest false becomes
         * platform.
         */
        private void finishWithUser(String sessionId, AccountInfo2 info, boolean newGuest) {
            LoadingDialog2.getInstance().dismiss();
            com.netease.mpay.oversea.login.model.LoginType accountType = newGuest ? com.netease.mpay.oversea.login.model.LoginType.GUEST : platform;
            com.netease.mpay.oversea.login.model.LoginType current = info.loginType;
            info.loginType = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN != current ? current : accountType;
            resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginType, sessionId, info), loginData.getCallback());
        }

        private void showSwitchSameAccountWarning(final String sessionId, final AccountInfo2 info, final boolean newGuest) {
            // The dialog has a single button, so it can only lead on to finishing with this same
            // user.
            Alerter.Builder.cancelableDialog(activity, PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__switch_same_account_warning, accountName), PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithUser(sessionId, info, newGuest);
                }
            }).runPendingTask();
        }

        /**
         * The warning is shown only when switching accounts on a non-guest, non-inherit channel
         * lands on the saved uid and isMinorAllowed() is false.
         */
        private void checkSameAccount(final String sessionId, final AccountInfo2 info, final boolean newGuest) {
            if (lastUser != null) {
                if (platform != com.netease.mpay.oversea.login.model.LoginType.GUEST && platform != com.netease.mpay.oversea.login.model.LoginType.INHERIT) {
                    if ((LoginType.SWITCH_ACCOUNT == loginType) && (TextUtils.equals(lastUser.uid, info.id) && !info.isMinorAllowed())) {
                        showSwitchSameAccountWarning(sessionId, info, newGuest);
                        return;
                    }
                }
            }
            // A switch-account intent, or a login-bind intent that lands on a uid other than the
            // saved one, first resets the stored login options. For example, LOGIN_BIND from saved
            // uid "A" to "B" resets them, while a plain LOGIN does not.
            if (LoginType.SWITCH_ACCOUNT != loginType && !((lastUser != null) && (LoginType.LOGIN_BIND == loginType) && !TextUtils.equals(lastUser.uid, info.id))) {
                finishWithUser(sessionId, info, newGuest);
            } else {
                SdkConfigStore store = new AccountLoader(activity, SdkContext.getInstance().getGameId()).optionsStore();

                LoginOptions options = store.getSdkConfig();
                options.reset();
                store.saveSdkConfig(options);

                finishWithUser(sessionId, info, newGuest);
            }
        }
    }

    /**
     * The userId argument is not read. The type comes from the loginData passed in, while the
     * callback always comes from this presenter's loginData. Needs thirdApiHelper set, since the
     * result is posted through it.
     */
    public void finishWithError(String userId, final TransmissionData.LoginData loginData, final ErrorInfo error) {
        thirdApiHelper.runOnActivity(activity, new Runnable() {
            @Override
            public void run() {
                resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, error), LoginPresenter.this.loginData.getCallback());
            }
        });
    }

    /**
     * Its view state is always the current loginData.loginType, so getViewState reflects the
     * intent rather than a copy.
     */
    private class GuideLoginState implements PageView {

        @Override
        public LoginType getViewState() {
            return loginData.loginType;
        }

        @Override
        public void onDataLoaded(String sessionId, AccountInfo2 info, boolean isNewGuest) {
            LogUtil2.Logger.log("Event:LoginWithGuideStateImpl：onSuccess");
            if (isNewGuest) {
                LogUtil2.Logger.log("Event:LoginWithGuideStateImpl：onSuccess ：isNewGuest");
                info.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, info), loginData.getCallback());
            } else {
                if (lastUser != null && !TextUtils.isEmpty(lastUser.uid) && !info.id.equals(lastUser.uid)) {
                    LogUtil2.Logger.log("Event:LoginWithGuideStateImpl：onSuccess ：switch user");
                    showAccountChanged(sessionId, info);
                } else {
                    LogUtil2.Logger.log("Event:LoginWithGuideStateImpl：onSuccess ：last user");
                    saveAndFinish(sessionId, info);
                }
            }
        }

        private void showAccountChanged(final String sessionId, final AccountInfo2 info) {
            // Retry restarts the channel login with useApi cleared; "sure" accepts the new account
            // and saves it.
            Alerter.Builder.nonCancelableTwoButtonDialog(activity, PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_account_changed, accountName, accountName), PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retryLogin();
                }
            }, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish(sessionId, info);
                }
            }).runPendingTask();
        }

        private void saveAndFinish(final String sessionId, final AccountInfo2 info) {
            // The record is built for this channel with the saved user as its original info. The
            // account name is then replaced by the session's name for its type, if the session
            // knows this uid.
            LoginInfo currentUser = new LoginInfo.LoginInfoBuilder(info.id, info.token, info.loginToken, info.account, platform, info.boundAccountIds, info.boundAccountTypes, info.quickLoginEnabled).setSecurityEmail(info.securityEmail).setOriginalInfo(lastUser).setAgeStatus(info.ageStatus).setMinorStatus(info.minorStatus).setDeviceStatus(info.deviceStatus).applyLoginType(loginData.loginType).build();
            LoginState sessionState = SdkContext.getSessionState().getLoginState(currentUser.uid);
            if (sessionState != null) {
                currentUser.account = sessionState.getAccountName(currentUser.loginType);
            }
            // A guest that needs a permission request is saved and finished only from the
            // callback, whatever that callback's result is. The return keeps the flow from also
            // finishing below.
            if (currentUser.loginType == com.netease.mpay.oversea.login.model.LoginType.GUEST && SdkContext.getSessionState().shouldRequestPermission(activity)) {
                PermissionRequestActivity.startPermissionRequest(activity, new PermissionRequestActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean b) {
                        new AccountLoader(activity, currentUserId).query().saveLoginInfo(currentUser);
                        info.loginType = currentUser.loginType;
                        resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, info), loginData.getCallback());
                    }
                });
                return;
            }
            new AccountLoader(activity, currentUserId).query().saveLoginInfo(currentUser);
            info.loginType = currentUser.loginType;
            LogUtil2.Logger.log("Event:LoginWithGuideStateImpl：onSuccess ：finishWithResult");
            resultCallback.finishWithResult(new LoginResultHandler.LoginSuccessResult(loginData.loginType, sessionId, info), loginData.getCallback());
        }

        @Override
        public void onItemUpdated(int id, ErrorInfo error) {
            LogUtil2.Logger.log("LoginWithGuideStateImpl:" + id);
            LoadingDialog2.getInstance().dismiss();
            if (id == 9001) {
                finishWithError(sessionId, loginData, error);
                return;
            }
            boolean canRetry = !SdkContext.getInstance().isHiddenGuest() && (LoginType.AUTO_LOGIN != getViewState());
            boolean showCancel = (LoginType.AUTO_LOGIN == getViewState()) && (id == 10002 || id == 10004);
            if (id == 10007) {
                if (error == null) {
                    error = new ErrorInfo(10006, "");
                }
                if (TextUtils.isEmpty(error.message)) {
                    error.message = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_google_unsupported);
                }
            }
            showErrorDialog(canRetry, showCancel, error);
        }

        @Override
        public void onItemRemoved(final ErrorInfo error) {
            boolean canRetry = !SdkContext.getInstance().isHiddenGuest() && (LoginType.AUTO_LOGIN != getViewState());
            boolean showCancel = LoginType.AUTO_LOGIN != getViewState();
            showErrorDialog(canRetry, showCancel, error);
        }

        @Override
        public void onItemChanged(ErrorInfo error) {
            dispatchLoginResult(getViewState(), error);
        }

        @Override
        public void refreshView() {
            String removeTitle;
            if (platform == com.netease.mpay.oversea.login.model.LoginType.GUEST) {
                startLogin();
            } else if (platform == com.netease.mpay.oversea.login.model.LoginType.UNKNOWN || !SdkContext.getSessionState().isLoginTypeEnabled(platform)) {
                ErrorInfo loginExpiredErr = new ErrorInfo(1003, PlatformSupport.getStringById(activity, R.string.netease_mpay_oversea__login_expired));
                Alerter.Builder.createFromConfig(activity, loginExpiredErr, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (LoginType.AUTO_LOGIN == loginData.loginType) {
                            SdkContext.getSessionState().canAutoLogin.set(false);
                            finishCanceled();
                        } else {
                            ActivityLauncher.openHomeTab(activity, new TransmissionData.LoginData(LoginType.USER_CENTER, loginData.getCallback()));
                            resultCallback.finish();
                        }
                    }
                }).runPendingTask();
            } else {
                // With guest login visible, the generic guide text is the title. Otherwise the
                // title is loginData.sessionId, or the expiry text when that is empty.
                removeTitle = !SdkContext.getInstance().isHiddenGuest() ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guide_msg) :
                        (TextUtils.isEmpty(loginData.sessionId) ? PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_expired) : loginData.sessionId);
                (new LoginGuideDialog()).setTrackingKeys("login_guide", "login", "close")
                        .show(
                                activity,
                                removeTitle,
                                platform,
                                ChannelButtons.createLoginButton(activity, platform, false),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startLogin();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The close button offers guest options only when retry is
                                        // allowed. Otherwise it cancels, and under AUTO_LOGIN it
                                        // also turns auto login off.
                                        boolean canRetry = !SdkContext.getInstance().isHiddenGuest() && (LoginType.AUTO_LOGIN != getViewState());
                                        if (canRetry) {
                                            handleGuestState();
                                        } else {
                                            if (LoginType.AUTO_LOGIN == getViewState()) {
                                                SdkContext.getSessionState().canAutoLogin.set(false);
                                            }
                                            finishCanceled();
                                        }
                                    }
                                }
                        );
            }
        }

        private void showErrorDialog(final boolean canRetry, final boolean showCancel, final ErrorInfo error) {
            // Codes 10014, 10013 and 10003 get a single confirm alert that turns auto login off
            // and cancels. Any other code gets a retry/cancel dialog.
            if (10014 == error.code || 10013 == error.code || 10003 == error.code) {
                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        SdkContext.getSessionState().canAutoLogin.set(false);
                        finishCanceled();
                    }
                }).runPendingTask();
            } else {
                String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry);
                String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
                Alerter.Builder.cancelableTwoButtonDialog(activity, error.message, confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryLogin();
                    }
                }, cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel either moves to the guest options or stores showCancel as the
                        // auto-login flag and cancels. For example, AUTO_LOGIN with id 10002 gives
                        // canRetry false and showCancel true, so auto login stays enabled.
                        if (canRetry) {
                            handleGuestState();
                        } else {
                            SdkContext.getSessionState().canAutoLogin.set(showCancel);
                            finishCanceled();
                        }
                    }
                }).runPendingTask();
            }
        }

        /**
         * Posts the guest login with the given intent to the activity, then closes this flow with
         * finish() and no result.
         */
        private void startWithMode(final LoginType loginType) {
            thirdApiHelper.runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    GuestLogin.loginAsGuest(activity, new TransmissionData.LoginData(loginType, loginData.getCallback()));
                    resultCallback.finish();
                }
            });
        }

        private void retryLogin() {
            // Clearing useApi first means the retry calls the helper with false, as the other
            // retry paths do.
            useApi = false;
            thirdApiHelper.runOnActivity(activity, new Runnable() {
                @Override
                public void run() {
                    startLogin();
                }
            });
        }

        private void finishCanceled() {
            // Ends with a CancelResult that carries no error.
            resultCallback.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType), loginData.getCallback());
        }

        private void handleGuestState() {
            // With no saved user, or a saved guest while on a non-guest channel, it offers a new
            // game with a different hint; otherwise it offers guest login.
            if (lastUser == null) {
                showNewGameTips(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_new_guest_tips));
            } else if (com.netease.mpay.oversea.login.model.LoginType.GUEST == lastUser.loginType && com.netease.mpay.oversea.login.model.LoginType.GUEST != platform) {
                showNewGameTips(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_bounded_tips));
            } else {
                showGuestTips();
            }
        }

        private void showGuestTips() {
            String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
            Alerter.Builder.cancelableTwoButtonDialog(activity, PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_guest_tips, accountName), confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming continues as a guest under the LOGIN intent; cancelling ends the
                    // flow.
                    startWithMode(LoginType.LOGIN);
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishCanceled();
                }
            }).runPendingTask();
        }

        private void showNewGameTips(String hint) {
            String confirm = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
            Alerter.Builder.cancelableTwoButtonDialog(activity, hint, confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts a new game without the guide; cancelling ends the flow.
                    startWithMode(LoginType.START_NEW_GAME_WITHOUT_GUIDE);
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishCanceled();
                }
            }).runPendingTask();
        }
    }
}
