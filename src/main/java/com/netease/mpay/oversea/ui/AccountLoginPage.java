/*
 * Runs the account and login screen. onCreate reads the LoginData and the requested tab and
 * section from the launching intent and loads a saved account; it can finish early with a cancel
 * or close result before any view exists. initContentView shows a loading page and calls
 * fetchAccountList, whose TabConfigTask fills uiState with page items. chooseInitialTab then picks
 * the first page, or hands a loginable channel straight to handleAccountType. Afterwards onEvent
 * routes page events to closing, switching views, or opening email, passport, channel or quick
 * login, and every exit goes through loadingHelper.finishWithResult with the callback held in
 * loginData.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.usercenter.task.TabConfigTask;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.FlagEvent;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.LoginEvent;
import com.netease.mpay.oversea.event.PageState;
import com.netease.mpay.oversea.event.ViewEvent;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask;
import com.netease.mpay.oversea.ui.LoginResultHandler.CancelResult;
import com.netease.mpay.oversea.ui.LoginResultHandler.CloseViewResult;
import com.netease.mpay.oversea.ui.LoginResultHandler.LoginSuccessResult;
import com.netease.mpay.oversea.ui.LoginResultHandler.LogoutResult;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.emailpassword.SecurityMailItems;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.HashMap;

/**
 * The fields are filled in onCreate and read later by task callbacks and event handlers, so their
 * values depend on onCreate having run to the point where initContentView is called.
 */
public class AccountLoginPage extends ActivityController {

    /**
     * Parsed from the intent's "data" bundle. When it is null, onCreate finishes at once, so every
     * later method assumes it is set.
     */
    protected TransmissionData.LoginData loginData;
    /**
     * For quick-login types this is the history entry that matches loginData.sessionId; otherwise
     * it is the currently stored account. It may be null in both cases, and it feeds both the tab
     * request and the auto-login check.
     */
    private LoginInfo accountInfo;
    private String userId;
    private String sessionToken;
    /**
     * True only when accountInfo, its uid and its token are all non-null. chooseInitialTab uses it
     * to test whether an item is openable and whether home is preferred.
     */
    private boolean hasSavedAccount = false;
    /**
     * Starts as the NAV_TAB and NAV_CONTENT values from the intent. chooseInitialTab overwrites it
     * with the tab and section actually shown, and it is dispatched once the tab config arrives.
     */
    private PageState navState;

    public AccountLoginPage(Activity activity) {
        super(activity);
        // The page manager is created in the constructor rather than in onCreate, so it exists for
        // every later callback; those callbacks still null-check it.
        uiState = PageManager.createUserCenter(activity);
    }

    /**
     * Requests the tab configuration for the current game and account, then builds the pages from
     * it. Every outcome except onSuccess ends the activity through finishWithResult, so the
     * loading page from initContentView is not left on screen after a failed request.
     */
    private void fetchAccountList() {
        String gameId = SdkContext.getInstance().getGameId();
        new TabConfigTask(activity, gameId, accountInfo, new BaseLoginHandler<TabConfig>(activity, gameId, loginData.loginType) {
            @Override
            public void onSuccess(TabConfig tabConfig) {
                // The config is saved to the session before the finishing check, so it is kept
                // even if the activity is already closing.
                SdkContext.getSessionState().saveTabConfig(tabConfig);
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                uiState.loadItems(tabConfig, loginData);

                // If a security_email page exists without a restore_account page, a retrieve item
                // is added under that key so the restore section can be reached. An existing
                // restore_account item is left as it is.
                if (uiState.getItems().containsKey("security_email") && !uiState.getItems().containsKey("restore_account")) {
                    HashMap<String, PageItem> items = uiState.getItems();
                    items.put("restore_account", SecurityMailItems.createRetrieveItem(activity, loginData, null));
                }

                // The view model and page set are stored first, and chooseInitialTab runs before
                // dispatch, so navState carries the tab actually chosen and not the raw intent
                // values.
                navState.setViewModel(tabConfig);
                navState.setPageViews(uiState.getItems());
                chooseInitialTab();
                serverRequest.dispatch(navState);
            }

            @Override
            public void onErrorCode(int code, ErrorInfo error) {
                if (activity != null && !activity.isFinishing()) {
                    // An error code closes the view without the account-changed flag that
                    // onBackPressed passes.
                    loadingHelper.finishWithResult(new CloseViewResult(), loginData.getCallback());
                }
            }

            @Override
            public void onFailure(ErrorInfo error) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Both onFailure and onError report a logout result tagged SWITCH_ACCOUNT that
                // carries the error.
                loadingHelper.finishWithResult(new LogoutResult(LoginType.SWITCH_ACCOUNT, error), loginData.getCallback());
            }

            @Override
            public void onLoginSuccess(String loginToken, AccountInfo2 account) {
                SdkContext.getSessionState().saveAccount(account);
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The account is marked GUEST after saveAccount has been called with it and before
                // it is placed in the success result.
                account.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                loadingHelper.finishWithResult(new LoginSuccessResult(LoginType.SWITCH_ACCOUNT, loginToken, account), loginData.getCallback());
            }

            @Override
            public void onError(final ErrorInfo error) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingHelper.finishWithResult(new LogoutResult(LoginType.SWITCH_ACCOUNT, error), loginData.getCallback());
            }
        }).execute();
    }

    @Override
    public boolean onBackPressed() {
        // If the current page is a PageFragment that intercepts back, the activity stays open.
        // Otherwise back closes the view and reports whether the account changed during the
        // session.
        if (uiState != null && uiState.getCurrentFragment() != null && uiState.getCurrentFragment() instanceof PageFragment) {
            if (((PageFragment) uiState.getCurrentFragment()).isBackIntercepted()) {
                return true;
            }
        }

        loadingHelper.finishWithResult(new CloseViewResult(SdkContext.getSessionState().isAccountChanged()), loginData.getCallback());
        // Returns true in both branches, so back is always consumed here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(uiState != null) {
            // The page manager is released only after the base teardown has run.
            uiState.release();
        }
    }


    /**
     * Chooses the first page. If the requested section maps to an item that is openable, is not
     * home and is not the login entry, that item is shown under its parent tab. Otherwise home is
     * chosen when there is a saved account or the login type is quick-login or restore-account,
     * and switch is chosen in every other case. Example: no saved account, a normal login type and
     * an unknown section give both section and tab the value "switch".
     */
    protected void chooseInitialTab() {
        PageItem item = null;
        // A loginable channel in a non-interactive request skips page selection entirely and is
        // handled by handleAccountType.
        if (loginData.getChannel().isLoginable() && !loginData.interactive) {
            handleAccountType(loginData.getChannel());
            return;
        }

        // 根据控制结构，跳转到合适的页面
        item = uiState.getItems().get(navState.getSection());
        if (item != null && item.isOpenable(hasSavedAccount) && !item.isHome() && !item.isLoginEntry()) {
            // The section keeps its requested value while the tab becomes the item's parent key,
            // so a sub-page opens under the tab that owns it.
            navState.setPageName(item.getParentKey());
        } else {
            // 优先home页面
            if (hasSavedAccount || LoginType.isQuickLoginType(loginData.loginType)
                    || LoginType.isRestoreAccountType(loginData.loginType)) {
                navState.setSection("home");
                navState.setPageName("home");
            } else {
                navState.setSection("switch");
                navState.setPageName("switch");
            }
            // The item is looked up again because the section was just replaced; it can still be
            // null if the config has no item under that key.
            item = uiState.getItems().get(navState.getSection());
        }

        uiState.switchTo(item);

        // An external item cannot stay in this window. After the switch to it, the page falls back
        // to home, so an external item never remains the shown page.
        if(item != null && item.isExternal()) {
            // 当前窗口不能显示
            navState.setSection("home");
            navState.setPageName("home");
            item = uiState.getItems().get(navState.getSection());

            uiState.switchTo(item);
        }


    }

    /**
     * Inflates the container layout, gives the user-center and login views to uiState, shows a
     * loading item and starts fetchAccountList. Both branches fetch; they differ only in the
     * loading item's flag and whether the navigation item is opened first.
     */
    protected void initContentView() {
        activity.setContentView(R.layout.netease_mpay_oversea__content);

        View vgUc = activity.findViewById(R.id.netease_mpay_oversea__uc);
        View vgLogin = activity.findViewById(R.id.netease_mpay_oversea__login);

        uiState.setViews(vgUc, vgLogin);

        // Ticket binding on the NT passport channel shows a flagged loading item with no
        // navigation item. Every other case opens navigation first and then switches to an
        // unflagged loading item.
        if (LoginType.isBindWithTicketType(loginData.loginType)
                && com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT == loginData.channel) {
            PageItem item = PageItem.createLoading(loginData);
            item.setFlag(true);
            uiState.switchTo(item);
            fetchAccountList();
        } else {

            PageItem item = PageItem.createLoading(loginData);
            item.setFlag(false);
            uiState.openItem(PageItem.createNavigation(loginData));
            uiState.switchTo(item);
            fetchAccountList();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any loading dialog left from the caller is dismissed before this screen is built.
        LoadingDialog2.getInstance().dismiss();
        this.navState = new PageState();

        Intent intent = activity.getIntent();
        // Parse errors are only logged. A missing bundle leaves loginData null, and the check
        // below handles that case.
        try {
            loginData = (TransmissionData.LoginData) intent.getBundleExtra("data").getParcelable("data");
            this.navState.setPageName(intent.getStringExtra("NAV_TAB"));
            this.navState.setSection(intent.getStringExtra("NAV_CONTENT"));


        } catch (Exception e) {
            LogUtil2.Logger.log(e);
        }

        if (loginData == null) {
            // Without loginData there is no callback to reach, so the close result is sent with
            // null.
            loadingHelper.finishWithResult(new CloseViewResult(), null);
            return;
        }

        // 跳转到特殊的section
        if(navState.isSpecialSection()) {
            if(!SdkContext.getSessionState().isSectionJumpEnabled()) {
                loadingHelper.finishWithResult(new CancelResult(loginData.loginType, new ErrorInfo(1007, "")), loginData.getCallback());
                return;
            }
        }

        // Quick-login types resolve the account from history by session id, and other types use
        // the stored account. In both cases accountInfo may be null.
        if(LoginType.isQuickLoginType(loginData.loginType)) {
            AccountLoader loader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginCache cache = loader.getHistory().getAccount(loginData.sessionId);
            accountInfo = (cache != null) ? cache.toLoginInfo() : null;
        } else {
            accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        }

        // With account jumps disabled, a known account whose device is not allowed cancels with
        // error code 1008. A null account passes this check.
        if(!SdkContext.getSessionState().isAccountJumpEnabled() && null != accountInfo && !accountInfo.isDeviceAllowed()) {
            loadingHelper.finishWithResult(new CancelResult(loginData.loginType, new ErrorInfo(1008, "")), loginData.getCallback());
            return;
        }

        userId = accountInfo != null ? accountInfo.uid : null;
        sessionToken = accountInfo != null ? accountInfo.token : null;
        // Example: an account whose uid is set but whose token is null gives hasSavedAccount
        // false, so chooseInitialTab will not prefer home for that reason.
        hasSavedAccount = accountInfo != null && sessionToken != null && userId != null;

        // For the restore_account section after a guest login, matched either by enum identity or
        // by code, LoginFlowHelper runs first and initContentView waits for its onContinue.
        if(navState.getSection().equals("restore_account") && accountInfo != null && (com.netease.mpay.oversea.login.model.LoginType.GUEST == accountInfo.loginType || com.netease.mpay.oversea.login.model.LoginType.GUEST.getCode() == this.accountInfo.loginType.getCode())) {
            // 上次登录的是游客账号时，先交由LoginFlowHelper处理
            LoginFlowHelper loginFlowHelper = new LoginFlowHelper();
            loginFlowHelper.start(activity, SdkContext.getInstance().getGameId(), loginData.loginType, accountInfo, new LoginFlowHelper.LoginFlowListener() {
                @Override
                public void onError(ErrorInfo error) {
                    // An error shows an alert and leaves the activity open, with no content view
                    // built on this path.
                    LoadingDialog2.getInstance().dismiss();

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Do nothing.
                        }
                    }).runPendingTask();
                }

                @Override
                public void onCancel() {
                    LoadingDialog2.getInstance().dismiss();
                    // Cancelling the helper ends the request with error code 1004.
                    loadingHelper.finishWithResult(new CancelResult(loginData.loginType, new ErrorInfo(1004, "")), loginData.getCallback());
                }

                @Override
                public void onContinue() {
                    LoadingDialog2.getInstance().dismiss();
                    initContentView();
                }
            });

            // Returning here keeps initContentView from also running below.
            return;
        }

        initContentView();
    }

    @Override
    public boolean onEvent(Invoker invoker, Event event) {
        // The base class sees every event first. The return value is true only for the three event
        // types handled here.
        super.onEvent(invoker, event);
        if (event instanceof FlagEvent) {
            // A FlagEvent cancels when binding with a ticket or in silent mode. In every other
            // case it closes the view and reports whether the account changed.
            if (loginData.loginType == LoginType.BIND_WITH_TICKET || loginData.silent) {
                loadingHelper.finishWithResult(new CancelResult(loginData.loginType), loginData.getCallback());
            } else {
                loadingHelper.finishWithResult(new CloseViewResult(SdkContext.getSessionState().isAccountChanged()), loginData.getCallback());
            }
            return true;
        } else if (event instanceof ViewEvent) {
            uiState.switchTo(((ViewEvent) event).getView());
            return true;
        } else if (event instanceof LoginEvent) {
            handleNavigationEvent((LoginEvent) event);
            return true;
        }
        return false;
    }

    /**
     * Opens the login for the chosen channel. Email and passport pages get a new LoginData that
     * keeps this page's callback, so their result reaches the original caller. Codes 27 and 28
     * take identical paths, and any other code does nothing.
     */
    private void handleNavigationEvent(LoginEvent event) {
        com.netease.mpay.oversea.login.model.LoginType loginType = event.getSession();
        TransmissionData.LoginData loginData = event.getLoginData();
        // The channel is set on the event's own LoginData before the switch, so it travels with
        // openChannelLogin.
        loginData.setChannel(loginType);
        // 只处理27、28、30三种事件码，其余忽略
        switch (event.getCode()) {
            case 27:
                // Email and passport pages open in place only when the host is an MpayActivity;
                // otherwise the separate channel login activity is launched.
                if (activity instanceof MpayActivity && loginType.isNtEmail()) {
                    TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                    new EmailLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                } else if (activity instanceof MpayActivity && loginType.isNtPassportType()) {
                    TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                    new PassportLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                } else {
                    ActivityLauncher.openChannelLogin(activity, loginType.getCode(), loginData);
                }
                break;
            case 28:
                if (activity instanceof MpayActivity && loginType.isNtEmail()) {
                    TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                    new EmailLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                } else if (activity instanceof MpayActivity && loginType.isNtPassportType()) {
                    TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                    new PassportLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                } else {
                    ActivityLauncher.openChannelLogin(activity, loginType.getCode(), loginData);
                }
                break;
            case 30: {
                // Without a result, the quick-login activity is opened with loginData. With a
                // result, that channel replaces the one set above and decides which page opens.
                if (!event.hasResult()) {
                    ActivityLauncher.openQuickLogin(activity, loginData);
                } else {
                    com.netease.mpay.oversea.login.model.LoginType result = event.getResult();
                    loginData.setChannel(result);
                    if (result.isNtEmail()) {
                        TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                        emailLoginData.setChannel(result);
                        new EmailLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                    } else if (result.isNtPassportType()) {
                        TransmissionData.LoginData emailLoginData = new TransmissionData.LoginData(loginData.loginType, loginData.sessionId, this.loginData.getCallback());
                        emailLoginData.setChannel(result);
                        new PassportLoginPage(activity, uiState, emailLoginData, new LoginResultHandler(activity, false)).show();
                    } else {
                        ActivityLauncher.openChannelLogin(activity, result.getCode(), loginData);
                    }
                }
                }
                break;
        }
    }

    /**
     * Reached from chooseInitialTab when the channel is loginable and the request is
     * non-interactive.
     */
    private void handleAccountType(com.netease.mpay.oversea.login.model.LoginType loginType) {
        // Ticket binding opens the channel's login directly with the original loginData and a
        // result handler created with true.
        if (loginData.loginType == LoginType.BIND_WITH_TICKET) {
            if (loginType.isNtEmail()) {
                new EmailLoginPage(activity, uiState, loginData, new LoginResultHandler(activity, true)).show();
            } else if (loginType.isNtPassportType()) {
                new PassportLoginPage(activity, uiState, loginData, new LoginResultHandler(activity, true)).show();
            } else {
                ActivityLauncher.openChannelLogin(activity, loginType.getCode(), loginData);
            }
        } else {

            // Other types first check the current account's login state. loginDataW keeps the
            // session id only for quick-login types and copies the silent flag.
            boolean isTicketLogin = LoginType.isQuickLoginType(loginData.loginType);
            TransmissionData.LoginData loginDataW = new TransmissionData.LoginData(
                    loginData.loginType, isTicketLogin ? loginData.sessionId : null, loginData.getCallback());
            loginDataW.setSilent(loginData.silent);
            // Without a valid account there is nothing to check, so the view closes.
            if (accountInfo != null && accountInfo.isValid()) {
                new LoginTask(activity, SdkContext.getInstance().getGameId(), loginData.loginType, accountInfo.uid, accountInfo.token, accountInfo.loginType, false, new BaseLoginHandler<LoginState>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {
                    @Override
                    public void onSuccess(LoginState loginState) {
                        // If the account already has this channel, the view closes with true and
                        // no login page opens. Otherwise the channel's login is opened with
                        // loginDataW.
                        if (loginState != null && loginState.hasType(loginType)) {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            loadingHelper.finishWithResult(new CloseViewResult(true), loginData.getCallback());
                            return;
                        }

                        if (loginType.isNtEmail()) {
                            new EmailLoginPage(activity, uiState, loginDataW, new LoginResultHandler(activity, true)).show();
                        } else if (loginType.isNtPassportType()) {
                            new PassportLoginPage(activity, uiState, loginDataW, new LoginResultHandler(activity, true)).show();
                        } else {
                            ActivityLauncher.openChannelLogin(activity, loginType.getCode(), loginDataW);
                        }
                    }

                    @Override
                    public void onLoginSuccess(String loginToken, AccountInfo2 account) {
                        SdkContext.getSessionState().saveAccount(account);
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // As in fetchAccountList, the account is marked GUEST after saveAccount
                        // and before it goes into the success result.
                        account.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                        loadingHelper.finishWithResult(new LoginSuccessResult(LoginType.SWITCH_ACCOUNT, loginToken, account), loginData.getCallback());
                    }

                    @Override
                    public void onErrorCode(int code, ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadingHelper.finishWithResult(new CloseViewResult(), loginData.getCallback());
                    }

                    @Override
                    public void onFailure(ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // Unlike fetchAccountList, failures here are tagged with the request's own
                        // login type rather than SWITCH_ACCOUNT.
                        loadingHelper.finishWithResult(new LogoutResult(loginData.loginType, error), loginData.getCallback());
                    }

                    @Override
                    public void onError(final ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadingHelper.finishWithResult(new LogoutResult(loginData.loginType, error), loginData.getCallback());
                    }
                }).execute();
            } else {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                loadingHelper.finishWithResult(new CloseViewResult(), loginData.getCallback());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded, after the base handling, only when the current page is a
        // PageFragment.
        if (uiState != null && uiState.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
        super.onWindowFocus(hasFocus);
        if (uiState != null && uiState.getCurrentFragment() != null) {
            // Window focus changes are passed to the current page through dispatchHiddenChanged.
            if (uiState.getCurrentFragment() instanceof PageFragment) {
                ((PageFragment) uiState.getCurrentFragment()).dispatchHiddenChanged(hasFocus);
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Touch events reach the current page whenever one exists.
        if (uiState != null && uiState.getCurrentFragment() != null) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchTouchEvent(event);
        }
    }

}
