/*
 * Shows a screen of remembered accounts. It lists the cached accounts and pre-selects the one
 * matching the last login. It lets the user switch the selection, delete an account, or log in
 * with it. createView loads the last login info and the account history, then initViews builds the
 * list, the header and the click handlers. Selection state lives in selectedAccount,
 * selectedGameType and selectedUserId, which list taps, deletions and the positive button update.
 * onActivityResult later reads that state when results for request codes 27 and 30 come back. From
 * it, the code shows error alerts, removes the account on certain error codes, opens a re-login
 * page after a logout, or finishes on success.
 */
package com.netease.mpay.oversea.channellogin;

import static com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_GUIDE;
import static com.netease.mpay.oversea.ui.LoginResultHandler.ResultType.CANCEL;
import static com.netease.mpay.oversea.ui.LoginResultHandler.ResultType.LOGIN_SUCCESS;
import static com.netease.mpay.oversea.ui.LoginResultHandler.ResultType.LOGOUT;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.EmailLoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.list.DividerDecoration;
import com.netease.mpay.oversea.ui.list.QuickLoginAdapter;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.DeleteWarningDialogs;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class RememberAccountFragment extends BasePage {

    /**
     * Login type code of the account the user last chose to log in with or delete. It starts as
     * UNKNOWN's code, which the LOGOUT branch of onActivityResult treats as no choice, so both
     * re-login routes are skipped.
     */
    private int selectedGameType = LoginType.UNKNOWN.getCode();
    /**
     * Account key paired with selectedGameType. removeAccount is called with it when a login
     * result reports error code 10012 or 10013.
     */
    private String selectedUserId = null;

    private ImageView avatarView;
    private TextView accountView;
    private TextView serverView;
    private TextView roleView;
    private RecyclerView accountListView;

    private View accountContentView;

    QuickLoginAdapter accountAdapter;
    ArrayList<QuickLoginAdapter.QuickLoginAccount> accountItems;

    private AccountHistory accountStore;
    private LoginInfo lastLoginInfo;
    /**
     * Account shown in the header and handed to onQuickLoginSelected. initViews sets it, list taps
     * replace it, and removeAccount moves it to the first remaining item or to null.
     */
    private LoginCache selectedAccount;
    /**
     * True when the session's quick login config turns showRole off. The header then hides the
     * server and role rows, and every list item gets its selected flag set to true.
     */
    private boolean hideServerRole = false;

    /**
     * Result sent by the close button: a CancelResult bound to LOGIN_BIND, built once in
     * createView.
     */
    private LoginResultHandler.Result2 loginParam;

    /**
     * Forgets the key in the stored history, then drops every list item whose account has that key
     * and fixes the selection. Example: with items A, B, C and B selected, removing B leaves A, C
     * and selects A. Removing the last item empties the list, clears the selection and calls
     * closeWindow.
     */
    private void removeAccount(String userId) {
        LogUtil2.Logger.log("key:" + userId);
        new AccountLoader(activity, sessionKey).getHistory().forget(userId);

        // An Iterator lets items be removed while walking the list without a
        // ConcurrentModificationException.
        Iterator<QuickLoginAdapter.QuickLoginAccount> iter = accountItems.iterator();
        while (iter.hasNext()) {
            QuickLoginAdapter.QuickLoginAccount quickLoginAccount = iter.next();
            LoginCache loginCache = quickLoginAccount.accountInfo;
            if (loginCache != null) {
                if (loginCache.accountKey.equals(userId)) {
                    iter.remove();
                }
            }
        }
        // Only a removed selection is moved; removing an unselected account leaves the header as
        // it is.
        if (selectedAccount != null && selectedAccount.accountKey.equals(userId)) {
            if (accountItems.size() > 0) {
                selectedAccount = accountItems.get(0).accountInfo;
            } else {
                selectedAccount = null;
            }
        }
        // The adapter is null until initViews builds it, so this guards calls made before then.
        if (accountAdapter != null) {
            accountAdapter.notifyDataSetChanged();
        }
        if (accountItems.isEmpty()) {
            selectedAccount = null;
            closeWindow();
        }
    }

    /**
     * Leaves this page by asking the callback for the account login page; with no callback nothing
     * happens.
     */
    private void closeWindow() {
        if (pageItem.callback != null) {
            pageItem.callback.onAccountLogin();
        }
    }

    /**
     * Fills the header from a cached account: the icon of the channel button for its login type,
     * and the nickname. Unless hidden, it adds server and role lines built as a localized prefix,
     * a colon, two spaces and the value. Null input leaves the header unchanged, as happens after
     * the last account is removed.
     */
    private void refreshAccountInfo(LoginCache newInfo) {
        if (newInfo == null) {
            return;
        }
        com.netease.mpay.oversea.ui.ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(activity, LoginType.fromCode(newInfo.loginType), true);
        avatarView.setImageDrawable(buttonInfo.getIcon());
        accountView.setText(newInfo.nickName);
        if (hideServerRole) {
            serverView.setVisibility(View.GONE);
            roleView.setVisibility(View.GONE);
        } else {
            String serverPrefix = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_server);
            String rolePrefix = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_role);
            serverView.setText(serverPrefix + ":  " + newInfo.serverName);
            roleView.setText(rolePrefix + ":  " + newInfo.roleName);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both loaders are keyed by the game id. The last login info supplies the uid that picks
        // the expanded, initially selected account.
        lastLoginInfo = (new AccountLoader(activity, SdkContext.getInstance().getGameId())).query().getLoginInfo();
        accountStore = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory();

        View rememberView = inflater.inflate(R.layout.netease_mpay_oversea__passport_history, container, false);

        loginParam = new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND);
        // Must be set before initViews, because both the list items and the first header refresh
        // read it.
        hideServerRole = !SdkContext.getSessionState().getQuickLoginConfig().showRole;

        initViews((ViewGroup) rememberView);
        return rememberView;
    }

    private void initViews(ViewGroup rememberView) {
        View closeButton = rememberView.findViewById(R.id.netease_mpay_oversea__close);
        if (closeButton != null) {
            // When the SDK asks to hide the close button for this channel, it becomes invisible
            // but keeps its space in the layout.
            closeButton.setVisibility(SdkContext.getInstance().shouldHideCloseButton(loginData.channel) ? View.INVISIBLE : View.VISIBLE);
            closeButton.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onLoginResult(loginParam);
                    }
                }
            }.toClickListener());
        }

        View backButton = rememberView.findViewById(R.id.netease_mpay_oversea__back);
        // Back is visible only when the page belongs to a group; either way, its click goes to the
        // account login page.
        if (TextUtils.isEmpty(pageItem.group)) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (pageItem.callback != null) {
                    pageItem.callback.onAccountLogin();
                }
            }
        });

        View titleView = rememberView.findViewById(R.id.netease_mpay_oversea__title);
        // The login type here is fixed to NT_PASSPORT, so the logo depends only on that constant's
        // isLongyiPassport and isEnyiPassport answers. If neither is true, the layout's own
        // background stays.
        LoginType loginType = LoginType.NT_PASSPORT;
        if (loginType.isLongyiPassport()) {
            titleView.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_longeplay));
        } else if(loginType.isEnyiPassport()){
            titleView.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_envoy));
        }

        accountItems = new ArrayList<>();
        // Builds the list in the history's order, skipping ids with no cached account, accounts
        // that report invalid, and disabled ones.
        Iterator<String> iterator = accountStore.getOrderedIds().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            LoginCache accountInfo = accountStore.getAccount(key);

            if (accountInfo == null) {
                continue;
            }

            if(accountInfo.isInvalid()){
                continue;
            }
            if(!accountInfo.enable){
                continue;
            }
            com.netease.mpay.oversea.ui.list.QuickLoginAdapter.QuickLoginAccount account = new com.netease.mpay.oversea.ui.list.QuickLoginAdapter.QuickLoginAccount();
            // The account whose sdkUid matches the last login uid is expanded and becomes the
            // selection; if several match, the later one wins.
            account.expanded = lastLoginInfo != null && lastLoginInfo.uid.equals(accountInfo.sdkUid);
            if (account.expanded) {
                selectedAccount = accountInfo;
            }
            account.selected = hideServerRole;
            account.channelType = LoginType.fromCode(accountInfo.loginType);
            account.accountInfo = accountInfo;

            accountItems.add(account);
        }

        // With no match, the first listed account becomes the selection.
        if (selectedAccount == null) {
            selectedAccount = accountItems.get(0).accountInfo;
        }

        accountView = (TextView) rememberView.findViewById(R.id.netease_mpay_oversea__account);
        serverView = (TextView) rememberView.findViewById(R.id.netease_mpay_oversea__server);
        roleView = (TextView) rememberView.findViewById(R.id.netease_mpay_oversea__role);
        avatarView = (ImageView) rememberView.findViewById(R.id.netease_mpay__login_user_avatar);
        accountListView = rememberView.findViewById(R.id.netease_mpay_oversea__quick_login_list);

        View otherBtn = rememberView.findViewById(R.id.netease_mpay_oversea__more);
        otherBtn.setOnClickListener(new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                if (pageItem.callback != null) {
                    pageItem.callback.onTokenLogin(pageItem.group);
                }
            }
        });

        // The header is filled once here; later changes come from list taps, deletions, and
        // removals after login errors.
        refreshAccountInfo(selectedAccount);

        accountContentView = rememberView.findViewById(R.id.netease_mpay_oversea__account_content);
        // Tapping the header toggles the dropdown list between visible and gone.
        accountContentView.setOnClickListener(new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                if (accountListView != null && accountListView.getVisibility() != View.VISIBLE) {
                    accountListView.setVisibility(View.VISIBLE);
                } else {
                    accountListView.setVisibility(View.GONE);
                }
            }
        });

        View positiveButton = rememberView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Uses the same fixed NT_PASSPORT check as the title, here choosing one of three button
        // backgrounds with the generic passport one as the fallback.
        LoginType passportLoginType = LoginType.NT_PASSPORT;
        if (passportLoginType.isLongyiPassport()) {
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_longe_btn));
        } else if(passportLoginType.isEnyiPassport()){
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_envoy_btn));
        } else{
            positiveButton.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_passport_btn));
        }
        positiveButton.setOnClickListener(new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                if (pageItem.callback != null) {
                    // Type and key are recorded before the callback so that onActivityResult can
                    // later remove this account or choose a re-login page for it.
                    selectedGameType = selectedAccount.loginType;
                    selectedUserId = selectedAccount.accountKey;
                    pageItem.callback.onQuickLoginSelected(selectedAccount);
                }
            }
        });

        accountAdapter = new QuickLoginAdapter(activity, accountItems,
                new QuickLoginAdapter.QuickLoginActionListener() {
                    @Override
                    public void onAccountDelete(int position, LoginCache item) {
                        // Delete records the item as the current choice before asking for
                        // confirmation.
                        selectedGameType = item.loginType;
                        selectedUserId = item.accountKey;
                        confirmDeleteAccount(item);
                        MCountTracker.getInstance().logButtonClick(activity, "remember_account_list", "remember_account_list_delete");
                    }

                    @Override
                    public void onAccountSelect(int position, LoginCache item) {
                        // Selecting makes the item current, closes the list and redraws the
                        // header; no login starts until the positive button is pressed.
                        selectedGameType = item.loginType;
                        selectedUserId = item.accountKey;
                        selectedAccount = item;
                        accountListView.setVisibility(View.GONE);
                        refreshAccountInfo(selectedAccount);
                    }
                });
        accountListView.setAdapter(accountAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        accountListView.setLayoutManager(layoutManager);
        accountListView.addItemDecoration(new DividerDecoration(activity, R.drawable.netease_mpay_oversea__login_userlist_line));
    }

    // 隐藏列表
    @Override
    public void dispatchTouch(MotionEvent ev) {
        // Hides the open dropdown when a tap lands outside both the list and the header. A touch
        // counts as a tap only if it never moves more than 30 from its down point. A move of 18
        // across and 24 down is exactly 30 and is still a tap, while 21 and 24 gives about 31.9
        // and cancels it.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsTouchMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX() - mDownX;
                float moveY = ev.getY() - mDownY;
                if ((float) Math.sqrt(moveX * moveX + moveY * moveY) > 30) {
                    mIsTouchMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mIsTouchMoved) {
                    // Taps on the header are left alone so that its own click listener is the only
                    // thing toggling the list for that tap.
                    if (accountListView != null && accountListView.getVisibility() == View.VISIBLE
                            && !ViewUtil.isTouchInside(accountListView, ev)
                            && !ViewUtil.isTouchInside(accountContentView, ev)) {
                        accountListView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Touch-tracking state for dispatchTouch, reset on every ACTION_DOWN.
     */
    private float mDownX;
    private float mDownY;
    private boolean mIsTouchMoved = false;

    @Override
    public String getPageName() {
        return "remember_account";
    }

    private void confirmDeleteAccount(final LoginCache account) {
        if (account == null) {
            return;
        }

        // Label is the nickname plus the role in parentheses, unless the role is empty or "--".
        // For example, nickname Player1 with role Mage gives "Player1 (Mage)", and with role "--"
        // it gives just "Player1".
        StringBuilder accountName = new StringBuilder();
        accountName.append(account.nickName);
        if (!TextUtils.isEmpty(account.roleName) && !account.roleName.equals("--")) {
            accountName.append(" (").append(account.roleName).append(")");
        }

        MCountTracker.getInstance().logPageSwitch2(activity, "remember_account_list_confirm");
        DeleteWarningDialogs.showDeleteWarningDialog(activity,
                LoginType.fromCode(account.loginType),
                accountName.toString(),
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_delete_warning),
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, the account is removed and the header redrawn from whatever
                        // removeAccount left selected; on cancel only a tracking event is logged.
                        removeAccount(account.accountKey);
                        refreshAccountInfo(selectedAccount);
                        MCountTracker.getInstance().logButtonClick(activity, "remember_account_list_confirm", "remember_account_list_confirm_yes");
                    }
                },
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MCountTracker.getInstance().logButtonClick(activity, "remember_account_list_confirm", "remember_account_list_confirm_no");
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 27 and 30 are parsed through the loading dialog; other codes
        // reach only the base class.
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            // A cancel carrying an ErrorResult shows an alert built from its ErrorInfo; a cancel
            // of any other kind is ignored.
            if (result != null && CANCEL == result.resultType) {
                if (result instanceof LoginResultHandler.ErrorResult) {
                    LoginResultHandler.ErrorResult errorResult = (LoginResultHandler.ErrorResult) result;
                    final ErrorInfo errorInfo = errorResult.errorInfo;
                    LogUtil2.Logger.log("Login Failed:" + errorInfo.code);
                    Alerter.Builder.createFromConfig(activity,
                            errorResult.errorInfo, new Alerter.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // After the user confirms the alert, codes 10012 and 10013
                                    // remove the account recorded in selectedUserId and redraw the
                                    // header; other codes only close the alert.
                                    switch (errorInfo.code) {
                                        case 10012:
                                        case 10013: {
                                            removeAccount(selectedUserId);
                                            refreshAccountInfo(selectedAccount);
                                            break;
                                        }
                                    }
                                }
                            }).runPendingTask();
                }
            } else if (result != null && LOGIN_SUCCESS == result.resultType) {
                // Success is passed on together with the caller's callback from loginData.
                loadingDialog.finishWithResult(result, loginData.getCallback());
            }
        } else if (30 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            // Cancel handling here is the same as for request code 27.
            if (result != null && CANCEL == result.resultType) {
                if(result instanceof LoginResultHandler.ErrorResult) {
                    final ErrorInfo errorInfo = ((LoginResultHandler.ErrorResult)result).errorInfo;
                    LogUtil2.Logger.log("Login Failed:" + errorInfo.code);
                    Alerter.Builder.createFromConfig(activity,
                            errorInfo, new Alerter.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    switch (errorInfo.code) {
                                        case 10012:
                                        case 10013: {
                                            removeAccount(selectedUserId);
                                            refreshAccountInfo(selectedAccount);
                                            break;
                                        }
                                    }
                                }
                            }).runPendingTask();
                }
            } else if(result != null && LOGOUT == result.resultType) {
                // A logout picks a re-login route. With bind type QUICK_LOGIN it uses the recorded
                // login type; with QUICK_LOGIN_GUIDE it uses the result's errorCode as a login
                // type code. Either route needs the recorded type to be known, and the type it
                // uses must be allowed and enabled for the session.
                LoginType loginType = LoginType.fromCode(selectedGameType);
                if (loginType != LoginType.UNKNOWN
                        && result.bindType == com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN
                        && SdkContext.getInstance().isChannelAllowed(selectedGameType)
                        && SdkContext.getSessionState().isLoginTypeEnabled(loginType)) {
                    // Email types open the email page, passport types the passport page, and
                    // anything else the quick login activity. Only this passport page receives
                    // loginData's callback; the others get null.
                    if (loginType.isNtEmail()) {
                        EmailLoginPage emailLoginPage = new EmailLoginPage(activity, pageManager
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, null)
                                .setChannel(loginType),
                                new LoginResultHandler(this.activity, false));
                        emailLoginPage.show();
                    } else if (loginType.isNtPassportType()) {
                        PassportLoginPage passportLoginPage = new PassportLoginPage(activity, pageManager
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, loginData.getCallback())
                                .setChannel(loginType)
                                , new LoginResultHandler(this.activity, false));
                        passportLoginPage.show();
                    } else {
                        ActivityLauncher.openQuickLogin(activity
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, null));
                    }
                } else if (loginType != LoginType.UNKNOWN
                        && result.bindType == com.netease.mpay.oversea.platform.LoginType.QUICK_LOGIN_GUIDE
                        && SdkContext.getInstance().isChannelAllowed(((LoginResultHandler.LogoutResult) result).errorCode)
                        && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode))) {
                    // Here errorCode, not the recorded type, chooses among the email page, the
                    // passport page and the channel login activity, which also receives the code.
                    LoginType logoutLoginType = LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode);
                    if (logoutLoginType.isNtEmail()) {
                        EmailLoginPage emailLoginPage = new EmailLoginPage(activity, pageManager
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, null)
                                .setChannel(logoutLoginType),
                                new LoginResultHandler(this.activity, false));
                        emailLoginPage.show();
                    } else if (logoutLoginType.isNtPassportType()) {
                        PassportLoginPage passportLoginPage = new PassportLoginPage(activity, pageManager
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, null)
                                .setChannel(logoutLoginType)
                                , new LoginResultHandler(this.activity, false));
                        passportLoginPage.show();
                    } else {
                        ActivityLauncher.openChannelLogin(activity, ((LoginResultHandler.LogoutResult) result).errorCode
                                , new TransmissionData.LoginData(QUICK_LOGIN_GUIDE, result.message, null));
                    }
                } else {
                    // Otherwise the result is shown as a dialog alert. The casts assume an
                    // ErrorResult, and any exception, including a failed cast, is caught, so then
                    // nothing is shown.
                    try {
                        ((LoginResultHandler.ErrorResult) result).errorInfo.alertType = AlertType.DIALOG;
                        Alerter.Builder.createFromConfig(activity, ((LoginResultHandler.ErrorResult) result).errorInfo,
                                null).runPendingTask();
                    } catch (Exception e) {
                    }
                }

            } else if (result != null && LOGIN_SUCCESS == result.resultType) {
                // Success finishes the same way as for request code 27.
                loadingDialog.finishWithResult(result, loginData.getCallback());
            }
        }
    }
}
