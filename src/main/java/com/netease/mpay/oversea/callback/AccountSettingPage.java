/*
 * Runs the account settings screen inside a host activity. onCreate reads the login data and
 * target tab from the intent and loads the stored account, closing early with a result when either
 * is missing or the device is refused. initView shows a loading page, then fetchSettings builds
 * the page items from the session's tab config, fetching it with TabConfigTask when none is
 * cached. showPassportUpgradeDialog then either shows one of several passport prompts or opens a
 * tab through selectDefaultTab, all sharing navState, uiState and the account flags set in
 * onCreate. Back presses, activity results, focus and touch events go to the current PageFragment,
 * and startSettings is the static entry that opens this screen.
 */
package com.netease.mpay.oversea.callback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.FlagEvent;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.PageState;
import com.netease.mpay.oversea.event.ViewEvent;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.emailpassword.SecurityMailItems;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.usercenter.task.TabConfigTask;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.ActivityController;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;

public class AccountSettingPage extends ActivityController {
    /**
     * Filled from the stored account in onCreate and used only to decide hasNavTab.
     */
    private String userId;
    private String displayName;
    protected TransmissionData.LoginData loginData;
    /**
     * Holds the requested tab (page name) and content (section) from the intent, which
     * selectDefaultTab later overwrites with the tab actually shown.
     */
    private PageState navState;
    /**
     * True only when the account has neither a security email nor a passport login; it picks which
     * item fills the "setting" slot in fetchSettings.
     */
    boolean useSimpleSetting = false;
    private LoginInfo accountInfo;
    private boolean hasPassport;

    /**
     * True when the stored account has both a uid and an account name; it lets selectDefaultTab
     * fall back to "home" rather than "switch".
     */
    private boolean hasNavTab = false;
    /**
     * Set from the login state's isPassportVerified() for the current uid, first in initView and
     * again after a remote tab config arrives; when true, showPassportUpgradeDialog takes its
     * first branch.
     */
    private boolean needsGuestUpgrade;

    public AccountSettingPage(Activity activity) {
        super(activity);
        // uiState is the page manager that every later step writes items into and switches
        // between.
        uiState = PageManager.createUserCenter(activity);
    }

    /**
     * Builds the page items and nav state from the tab config, then either prompts or opens a tab.
     * A cached config is used at once; otherwise a TabConfigTask fetches it and the handler below
     * does the same work when it succeeds.
     */
    private void fetchSettings() {
        if (SdkContext.getSessionState().getTabConfig() == null) {
            final String gameId = SdkContext.getInstance().getGameId();
            BaseLoginHandler<TabConfig> handler = new BaseLoginHandler<TabConfig>(activity, gameId, loginData.loginType) {
                @Override
                public void onLoginSuccess(String channelName, AccountInfo2 info) {
                    SdkContext.getSessionState().saveAccount(info);
                    // Each callback returns early once the activity is gone or finishing, so no
                    // result is sent after the screen has closed.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // The returned account is marked as a guest login before it is passed back as
                    // a switch-account success.
                    info.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                    loadingHelper.finishWithResult(new LoginResultHandler.LoginSuccessResult(LoginType.SWITCH_ACCOUNT, channelName, info), loginData.getCallback());
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    loadingHelper.finishWithResult(new LoginResultHandler.LogoutResult(LoginType.SWITCH_ACCOUNT, errorInfo), loginData.getCallback());
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    loadingHelper.finishWithResult(new LoginResultHandler.LogoutResult(LoginType.SWITCH_ACCOUNT, errorInfo), loginData.getCallback());
                }

                @Override
                public void onErrorCode(int ec, ErrorInfo errorInfo) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // An error code only closes the view, while onError and onFailure report a
                    // logout result carrying the error info.
                    loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
                }

                @Override
                public void onSuccess(TabConfig tabConfig) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    uiState.loadItems(tabConfig, loginData);
                    // A restore item is added only when a security-email item exists and the
                    // config has no restore item of its own, so one from the config is never
                    // replaced.
                    if (uiState.getItems().containsKey("security_email")
                            && !uiState.getItems().containsKey("restore_account")) {
                        PageItem item = SecurityMailItems.createRetrieveItem(activity, loginData, null);
                        uiState.getItems().put("restore_account", item);
                    }

                    // The "setting" slot is always overwritten: with useSimpleSetting true it
                    // holds the safe-mail item, otherwise the inherit-verify item.
                    uiState.getItems().put("setting",
                            useSimpleSetting ? SecurityMailItems.createSafeMailItem(activity, loginData, null)
                                    : SecurityMailItems.createInheritVerifyItem(activity, loginData, null));
                    navState.setViewModel(tabConfig);
                    navState.setPageViews(uiState.getItems());

                    // The login state is read again here because the fetch may have changed it
                    // since initView ran.
                    LoginState loginState = SdkContext.getSessionState().getLoginState(accountInfo.uid);
                    needsGuestUpgrade = loginState.isPassportVerified();
                    showPassportUpgradeDialog();
                    // Only this remote path dispatches navState to the server request; the cached
                    // path below does not.
                    serverRequest.dispatch(navState);
                }
            };

            new TabConfigTask(activity, gameId, accountInfo, handler).execute();
        } else {
            TabConfig tabConfig = SdkContext.getSessionState().getTabConfig();
            uiState.loadItems(tabConfig, loginData);
            if (uiState.getItems().containsKey("security_email")
                    && !uiState.getItems().containsKey("restore_account")) {
                PageItem item = SecurityMailItems.createRetrieveItem(activity, loginData, null);
                uiState.getItems().put("restore_account", item);
            }
            uiState.getItems().put("setting",
                    useSimpleSetting ? SecurityMailItems.createSafeMailItem(activity, loginData, null)
                            : SecurityMailItems.createInheritVerifyItem(activity, loginData, null));
            navState.setViewModel(tabConfig);
            navState.setPageViews(uiState.getItems());
            showPassportUpgradeDialog();
        }
    }

    /**
     * Opens the tab named by navState.getSection(), or a fallback when that item is missing, not
     * openable, the home item or a login entry. For example, a request for "setting" whose item is
     * openable keeps that section and sets the page name to the item's parent key. A login entry
     * falls back to "home" when hasNavTab is true or the login type is quick or restore, otherwise
     * to "switch".
     */
    private void selectDefaultTab() {
        PageItem defItem = uiState.getItems().get(navState.getSection());

        if (defItem == null
                || !defItem.isOpenable(hasNavTab)
                || defItem.isHome()
                || defItem.isLoginEntry()) {
            if (hasNavTab || LoginType.isQuickLoginType(loginData.loginType) || LoginType.isRestoreAccountType(loginData.loginType)) {
                navState.setSection("home");
                navState.setPageName("home");
            } else {
                navState.setSection("switch");
                navState.setPageName("switch");
            }
            // After a fallback the item is looked up again, so defItem may still be null if the
            // chosen key has no item.
            defItem = uiState.getItems().get(navState.getSection());
        } else {
            navState.setPageName(defItem.getParentKey());
        }

        uiState.switchTo(defItem);
        // An external item cannot be shown in place, so once it has been switched to, the screen
        // moves to "home" instead.
        if (null != defItem && defItem.isExternal()) {
            navState.setSection("home");
            navState.setPageName("home");
            defItem = uiState.getItems().get(navState.getSection());
            uiState.switchTo(defItem);
        }
    }

    @Override
    public boolean onBackPressed() {
        // A PageFragment that intercepts back handles it itself, and the screen stays open.
        if (uiState != null
                && uiState.getCurrentFragment() != null
                && uiState.getCurrentFragment() instanceof PageFragment
                && ((PageFragment) uiState.getCurrentFragment()).isBackIntercepted()) {
            return true;
        }
        // Otherwise the screen closes, reporting whether the session account changed; the method
        // returns true on both paths, so back never reaches default handling.
        loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(SdkContext.getSessionState().isAccountChanged()), loginData.getCallback());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != uiState) {
            uiState.release();
        }
    }

    // Prompts for a passport upgrade when the account state requires it, otherwise opens the default tab.
    protected void showPassportUpgradeDialog() {
        // The branches are checked in order, so the guest prompt wins over the upgrade prompt,
        // which wins over the required-passport prompt; only when none applies is a tab opened
        // directly.
        if (needsGuestUpgrade) {
            String done = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
            String msg = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__security_verify_guest_passport_hint);
            Alerter.Builder.nonCancelableTwoButtonDialog(activity, msg, done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts the NT_PASSPORT_UPDATE channel login with a fresh
                    // LoginData that keeps the caller's callback.
                    TransmissionData.LoginData data = new TransmissionData.LoginData(LoginType.PASSPORT_ANONYMOUS_UPDATE, null, loginData.getCallback())
                            .setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_UPDATE);
                    ActivityLauncher.openChannelLogin(activity, com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT_UPDATE.getCode(), data);
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
                }
            }).runPendingTask();
        } else if (SdkContext.getSessionState().shouldUpgradePassport() && !hasPassport) {
            String done = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
            String msg = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__security_verify_upgrade_passport);
            // Without a security email the upgrade cannot be declined, so a single-button dialog
            // is shown; with one, a cancel button is also offered.
            if (TextUtils.isEmpty(accountInfo.securityEmail)) {
                Alerter.Builder.nonCancelableDialog(activity, msg, done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PassportLoginPage(activity, uiState,
                                new TransmissionData.LoginData(loginData.loginType, "", loginData.getCallback()),
                                new LoginResultHandler(activity, true)).show();
                    }
                }).runPendingTask();
            } else {
                Alerter.Builder.nonCancelableTwoButtonDialog(activity, msg, done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PassportLoginPage(activity, uiState,
                                new TransmissionData.LoginData(loginData.loginType, "", loginData.getCallback()),
                                new LoginResultHandler(activity, true)).show();
                    }
                }, cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining rebuilds the same navigation and non-flagged loading page that
                        // initView shows when no prompt is needed, then opens a tab as usual.
                        PageItem loadingHolder = PageItem.createLoading(loginData);
                        loadingHolder.setFlag(false);
                        uiState.openItem(PageItem.createNavigation(loginData));
                        uiState.switchTo(loadingHolder);
                        selectDefaultTab();
                    }
                }).runPendingTask();
            }
        } else if (!SdkContext.getSessionState().isPassportOptional() && !hasPassport) {
            String done = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String msg = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__security_verify_upgrade_passport);
            // When a passport is required but the passport login type is not enabled, the screen
            // closes with a cancel result carrying error code 1007.
            if (SdkContext.getSessionState().isLoginTypeEnabled(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT)) {
                Alerter.Builder.nonCancelableDialog(activity, msg, done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PassportLoginPage(activity, uiState,
                                new TransmissionData.LoginData(loginData.loginType, "", loginData.getCallback()),
                                new LoginResultHandler(activity, true)).show();
                    }
                }).runPendingTask();
            } else {
                loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, new ErrorInfo(1007, "")), loginData.getCallback());
            }


        } else {
            selectDefaultTab();
        }
    }

    /**
     * Sets the layout and gives uiState its two container views; this must happen before
     * fetchSettings adds items.
     */
    protected void initView() {
        activity.setContentView(R.layout.netease_mpay_oversea__content);

        View ucWidget = activity.findViewById(R.id.netease_mpay_oversea__uc);
        View loginWidget = activity.findViewById(R.id.netease_mpay_oversea__login);

        uiState.setViews(ucWidget, loginWidget);

        LoginState loginState = SdkContext.getSessionState().getLoginState(accountInfo.uid);

        needsGuestUpgrade = loginState.isPassportVerified();
        // This condition joins the three prompt branches of showPassportUpgradeDialog. When a
        // prompt will follow, only a loading page with its flag set is shown; otherwise the
        // navigation item is opened under a non-flagged loading page.
        if ((SdkContext.getSessionState().shouldUpgradePassport() && !hasPassport)
                || needsGuestUpgrade
                || (!SdkContext.getSessionState().isPassportOptional() && !hasPassport)) {
            PageItem defItem = PageItem.createLoading(loginData);
            defItem.setFlag(true);
            uiState.switchTo(defItem);
        } else {
            PageItem defItem = PageItem.createLoading(loginData);
            defItem.setFlag(false);
            uiState.openItem(PageItem.createNavigation(loginData));
            uiState.switchTo(defItem);
        }

        fetchSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any loading dialog still showing from the previous screen is dismissed first.
        LoadingDialog2.getInstance().dismiss();

        navState = new PageState();
        Intent intent = activity.getIntent();
        // A missing bundle or parcel throws inside this block, and the exception is only logged,
        // leaving loginData null so the check below closes the screen.
        try {
            Bundle bundle = intent.getBundleExtra("data");
            loginData = bundle.getParcelable("data");
            navState.setPageName(intent.getStringExtra("NAV_TAB"));
            navState.setSection(intent.getStringExtra("NAV_CONTENT"));
        } catch (Exception e) {
            LogUtil2.Logger.logException(e);
        }
        if (loginData == null) {
            // With no login data there is no callback yet, so the close result is sent with a null
            // callback.
            loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(), null);
            return;
        }

        accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        if (accountInfo == null) {
            loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
            return;
        }
        // hasPassport is true when NT_PASSPORT is among the account's available login types; it
        // gates the upgrade and required-passport prompts.
        hasPassport = accountInfo.availableTypes.contains(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT);
        this.useSimpleSetting = TextUtils.isEmpty(accountInfo.securityEmail) && !hasPassport;

        // The device check runs only when account jump is disabled; a refused device ends the
        // screen with a cancel result carrying error code 1008.
        if (!SdkContext.getSessionState().isAccountJumpEnabled()) {
            if (accountInfo != null && !accountInfo.isDeviceAllowed()) {
                loadingHelper.finishWithResult(new LoginResultHandler.CancelResult(loginData.loginType, new ErrorInfo(1008, "")), loginData.getCallback());
                return;
            }
        }

        userId = accountInfo != null ? accountInfo.uid : null;
        displayName = accountInfo != null ? accountInfo.account : null;
        hasNavTab = (accountInfo != null
                && displayName != null
                && userId != null);
        initView();
    }

    @Override
    public boolean onEvent(Invoker invoker, Event event) {
        // The superclass sees every event first; this method returns true only for the two event
        // types it handles itself.
        super.onEvent(invoker, event);
        if (event instanceof FlagEvent) {
            // A FlagEvent closes the screen, passing its flag on in the close result.
            loadingHelper.finishWithResult(new LoginResultHandler.CloseViewResult(((FlagEvent) event).flag), loginData.getCallback());
            return true;
        } else if (event instanceof ViewEvent) {
            uiState.switchTo(((ViewEvent) event).getView());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiState != null
                && uiState.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
        // A focus change is passed on as a hidden-changed call to the current PageFragment.
        super.onWindowFocus(hasFocus);
        if (uiState != null
                && uiState.getCurrentFragment() != null
                && uiState.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchHiddenChanged(hasFocus);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Touches go to the current page whenever one exists; the cast assumes it is a
        // PageFragment.
        if (uiState != null
                && uiState.getCurrentFragment() != null) {
            ((PageFragment) uiState.getCurrentFragment()).dispatchTouchEvent(event);
        }
    }

    /**
     * Opens the "setting" content and turns each login callback into a ResultWrapper for the
     * caller. A logout becomes ERR_LOGOUT, and a dialog that finishes with no user becomes
     * ERR_CANCEL; with a user it counts as a success.
     */
    public static void startSettings(Activity activity, LoginType loginType, final Callback2<User> callback) {
        ActivityLauncher.openNavContent(activity, "setting",
                new TransmissionData.LoginData(loginType, new LoginCallbackAdapter() {
                    @Override
                    public void onLoginSuccess(User user) {
                        callback.accept(new ResultWrapper<User>(user));
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, int errorType) {
                        callback.accept(new ResultWrapper<User>(errorCode, errorMessage));
                    }

                    @Override
                    public void onUserLogout() {
                        callback.accept(new ResultWrapper<User>(ErrorCode.ERR_LOGOUT, ""));
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        if (user == null) {
                            callback.accept(new ResultWrapper<User>(ErrorCode.ERR_CANCEL, ""));
                        } else {
                            callback.accept(new ResultWrapper<User>(user));
                        }
                    }
                }));
    }
}
