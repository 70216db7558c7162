/*
 * Lists remembered accounts for quick login. createView loads the stored login info and account
 * history, and initViews fills an AccountListAdapter with enabled, valid history entries in
 * history order, leaving out the logged-in uid. Selecting an item records its login type code and
 * key and passes the entry to the page callback. Deleting asks for confirmation, and removeAccount
 * then drops the entry from history and the list, closing the chooser when the list becomes empty.
 * onActivityResult handles request codes 27 and 30: success results are finished through
 * loadingDialog, some error codes remove the last chosen account, and logout results for 30 open
 * email, passport, quick or channel login.
 */
package com.netease.mpay.oversea.channellogin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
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
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.EmailLoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.list.AccountListAdapter;
import com.netease.mpay.oversea.ui.list.DividerDecoration;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.DeleteWarningDialogs;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 快速登录页面。
 */
public class QuickLoginFragment extends BasePage {
    /**
     * Account history loaded in createView. It must be set before initViews, which iterates it.
     */
    private AccountHistory accountStore;

    /**
     * Stored login info. When it is valid, initViews hides the entry whose sdkUid equals its uid.
     */
    private LoginInfo accountInfo;

    /**
     * Set to the inverse of the quick login config's showRole. It hides the title region, picks
     * the simple item layout, allows two columns in landscape and leaves the role name out of the
     * delete dialog.
     */
    private boolean simpleMode = false;
    /**
     * Toggled by the edit button and copied onto every list item so the adapter draws edit or
     * normal rows.
     */
    private AccountListAdapter.ItemState editMode = AccountListAdapter.ItemState.NORMAL;

    /**
     * Still UNKNOWN if no item was clicked. Result code 30 then skips both login branches and
     * falls through to the alert.
     */
    private int loginTypeCode = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN.getCode(); //最近点击条目的loginType
    /**
     * Key of the last selected or delete-requested account. Error codes 10012/10013 in
     * onActivityResult remove it.
     */
    private String selectedKey = null;
    /**
     * The same list object is handed to the adapter, so each change here must be followed by a
     * notify call on the adapter.
     */
    ArrayList<AccountListAdapter.AccountItem> accounts;
    AccountListAdapter adapter;

    static {
        LoginType quickLogin = LoginType.QUICK_LOGIN;
    }

    public QuickLoginFragment() {
    }

    @Override
    public String getPageName() {
        return "quick_login_list";
    }

    /**
     * Reports back through callback.onAccountLogin; with no callback set, closing does nothing.
     */
    private void closeChooser() {
        if (null != pageItem.callback) {
            pageItem.callback.onAccountLogin();
        }
    }


    @Override
    public boolean onBackPressed() {
        if (null != pageItem.callback) {
            pageItem.callback.onAccountLogin();
            return true;
        }
        return false;
    }


    /**
     * Deletes the entry from history through a loader built with sessionKey, then from the
     * in-memory list. Items with no accountInfo stay. When no items remain, the chooser is closed.
     */
    private void removeAccount(String key) {
        LogUtil2.Logger.log("key:" + key);
        new AccountLoader(activity, sessionKey).getHistory().forget(key);
        // An explicit iterator is used because removing inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<AccountListAdapter.AccountItem> it = accounts.iterator();
        while (it.hasNext()) {
            LoginCache rec = it.next().accountInfo;
            if (null != rec && rec.accountKey.equals(key)) {
                it.remove();
            }
        }
        RecyclerView.Adapter a = adapter;
        if (null != a) {
            a.notifyDataSetChanged();
        }
        if (accounts.isEmpty()) {
            closeChooser();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both stores are loaded before initViews, which reads them.
        accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        accountStore = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory();
        View view = inflater.inflate(R.layout.netease_mpay_oversea__channel_quick_login, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        // With no view or context nothing is built and accounts stays null.
        if (null == view) {
            return;
        }
        Context c = view.getContext();
        if (null == c) {
            return;
        }
        simpleMode = !SdkContext.getSessionState().getQuickLoginConfig().showRole;
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.netease_mpay_oversea__quick_login_list);
        View titleRegion = view.findViewById(R.id.netease_mpay_oversea__title_region);
        titleRegion.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
        // Orientation is read once when the views are built, so the column count and spacing stay
        // as they were until initViews runs again.
        final boolean landscape = isLandscape(c);
        View back = view.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                closeChooser();
            }
        }.toClickListener());
        accounts = new ArrayList<>();
        // Walks history in its stored order and skips missing, invalid and disabled entries.
        for (String key : accountStore.getOrderedIds()) {
            LoginCache rec = accountStore.getAccount(key);
            if (null != rec && !rec.isInvalid()) {
                //有效才展示
                if (rec.enable) {
                    if (accountInfo != null && accountInfo.isValid()) {
                        //登录后展示当前用户之外的账号
                        if (rec.sdkUid.equals(accountInfo.uid)) {
                            continue;
                        }
                    }
                    AccountListAdapter.AccountItem entry = new AccountListAdapter.AccountItem();
                    if (null != accountInfo && !accountInfo.hasLoggedOut()) {
                        accountInfo.uid.equals(rec.sdkUid);
                    }
                    // The numeric loginType stored in history becomes the item's channel type.
                    entry.channelType = com.netease.mpay.oversea.login.model.LoginType.fromCode(rec.loginType);
                    entry.accountInfo = rec;
                    accounts.add(entry);
                }
            }
        }
        recyclerView.addItemDecoration(new DividerDecoration(activity, R.drawable.netease_mpay_oversea__login_popup_line));
        // Two columns only in simple mode and landscape; for example, full mode in landscape stays
        // at one column but still gets spacing.
        int spanCount = 1;
        if (simpleMode && landscape) {
            spanCount = 2;
        }
        if (landscape) {
            int itemSpacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_85);
            recyclerView.addItemDecoration(new SpacingDecoration(spanCount, itemSpacing, 0));
        }
        adapter = new AccountListAdapter(activity, simpleMode ? R.layout.netease_mpay_oversea__channel_quick_login_item_simple : R.layout.netease_mpay_oversea__channel_quick_login_item, spanCount, true,
                accounts, new AccountListAdapter.AccountItemListener() {
            @Override
            public void onItemDelete(int position, LoginCache account) {
                loginTypeCode = account.loginType;
                selectedKey = account.accountKey;
                confirmDelete(account);
            }

            @Override
            public void onItemSelect(int position, LoginCache account) {
                loginTypeCode = account.loginType;
                selectedKey = account.accountKey;
                if (null != pageItem.callback) {
                    pageItem.callback.onQuickLoginSelected(account);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        TextView editIcon = (TextView) view.findViewById(R.id.netease_mpay_oversea__quick_login_edit_icon);
        TextView editText = (TextView) view.findViewById(R.id.netease_mpay_oversea__quick_login_edit_text);
        view.findViewById(R.id.netease_mpay_oversea__quick_login_edit).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // NORMAL switches to EDITOR, hides the icon, shows the complete text and logs
                // "edit". EDITOR reverses this and logs "edit_confirm". Every item takes the new
                // state before the single refresh.
                switch (editMode) {
                    case NORMAL: {
                        editMode = AccountListAdapter.ItemState.EDITOR;
                        editIcon.setVisibility(View.GONE);
                        editText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_complete));
                        for (AccountListAdapter.AccountItem item : accounts) {
                            item.state = editMode;
                        }
                        MCountTracker.getInstance().logViewClicked(activity, "edit");
                        break;
                    }
                    case EDITOR: {
                        editMode = AccountListAdapter.ItemState.NORMAL;
                        editIcon.setVisibility(View.VISIBLE);
                        editText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_editor));
                        for (AccountListAdapter.AccountItem item : accounts) {
                            item.state = editMode;
                        }
                        MCountTracker.getInstance().logViewClicked(activity, "edit_confirm");
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }.toClickListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 27: 登录结果
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            // Only LOGIN_SUCCESS is finished with the loginData callback. Other non-cancel types,
            // and a null result, are ignored.
            if (null == result || LoginResultHandler.ResultType.CANCEL != result.resultType) {
                if (null == result || LoginResultHandler.ResultType.LOGIN_SUCCESS != result.resultType) {

                } else {
                    loadingDialog.finishWithResult(result, loginData.getCallback());
                }
            } else {
                //取消
                if (result instanceof LoginResultHandler.ErrorResult) {
                    // A cancel that carries an error shows an alert. Confirming it removes the
                    // last chosen account only for code 10012.
                    final LoginResultHandler.ErrorResult errorResult = (LoginResultHandler.ErrorResult) result;
                    final ErrorInfo errorInfo = errorResult.errorInfo;
                    LogUtil2.Logger.log("Login Failed:" + errorInfo.code);
                    Alerter.Builder.createFromConfig(activity, errorResult.errorInfo, new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            if (errorInfo.code == 10012) {
                                removeAccount(selectedKey);
                            }
                        }
                    }).runPendingTask();
                }
            }
        // 30: 快速登录引导结果
        } else if (30 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            // Success finishes the login. Cancel errors alert and remove the last chosen account
            // on 10012 or 10013. Logout results are routed below.
            if (null == result || LoginResultHandler.ResultType.CANCEL != result.resultType) {
                if (null == result || LoginResultHandler.ResultType.LOGOUT != result.resultType) {
                    if (null == result || LoginResultHandler.ResultType.LOGIN_SUCCESS != result.resultType) {

                    } else {
                        loadingDialog.finishWithResult(result, loginData.getCallback());
                    }
                } else {
                    com.netease.mpay.oversea.login.model.LoginType channelType = com.netease.mpay.oversea.login.model.LoginType.fromCode(loginTypeCode);
                    // Needs a known clicked type, a QUICK_LOGIN bind type, an allowed channel and
                    // an enabled login type. Email and passport types get their own pages with the
                    // channel set, and any other type opens quick login.
                    if (com.netease.mpay.oversea.login.model.LoginType.UNKNOWN != channelType && result.bindType == LoginType.QUICK_LOGIN && SdkContext.getInstance().isChannelAllowed(loginTypeCode) && SdkContext.getSessionState().isLoginTypeEnabled(channelType)) {
                        //统一登录流程
                        if (channelType.isNtEmail()) {
                            new EmailLoginPage(activity, pageManager, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null).setChannel(channelType), new LoginResultHandler(activity, false)).show();
                        } else if (channelType.isNtPassportType()) {
                            new PassportLoginPage(activity, pageManager, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null).setChannel(channelType), new LoginResultHandler(activity, false)).show();
                        } else {
                            ActivityLauncher.openQuickLogin(activity, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null));
                        }
                    } else if (com.netease.mpay.oversea.login.model.LoginType.UNKNOWN != channelType && result.bindType == LoginType.QUICK_LOGIN_GUIDE && SdkContext.getInstance().isChannelAllowed(((LoginResultHandler.LogoutResult) result).errorCode) && SdkContext.getSessionState().isLoginTypeEnabled(com.netease.mpay.oversea.login.model.LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode))) {
                        //渠道统一登录
                        com.netease.mpay.oversea.login.model.LoginType type = com.netease.mpay.oversea.login.model.LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode);
                        if (type.isNtEmail()) {
                            new EmailLoginPage(activity, pageManager, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null).setChannel(type), new LoginResultHandler(activity, false)).show();
                        } else if (type.isNtPassportType()) {
                            new PassportLoginPage(activity, pageManager, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null).setChannel(type), new LoginResultHandler(activity, false)).show();
                        } else {
                            ActivityLauncher.openChannelLogin(activity, ((LoginResultHandler.LogoutResult) result).errorCode, new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE, result.message, null));
                        }
                    } else {
                        // Forces the error to show as a dialog. If result is not an ErrorResult
                        // the cast throws and the catch leaves nothing shown.
                        try {
                            ((LoginResultHandler.ErrorResult) result).errorInfo.alertType = AlertType.DIALOG;
                            Alerter.Builder.createFromConfig(activity, ((LoginResultHandler.ErrorResult) result).errorInfo, null).runPendingTask();
                        } catch (Exception e) {

                        }
                    }
                    //登出，且可以继续渠道登录
                }
            } else {
                //取消
                if (result instanceof LoginResultHandler.ErrorResult) {
                    final ErrorInfo errorInfo = ((LoginResultHandler.ErrorResult) result).errorInfo;
                    LogUtil2.Logger.log("Login Failed:" + errorInfo.code);
                    Alerter.Builder.createFromConfig(activity, errorInfo, new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            int code = errorInfo.code;
                            if (code == 10012 || code == 10013) {
                                removeAccount(selectedKey);
                            }
                        }
                    }).runPendingTask();
                }
            }
        }
    }

    public boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A null account does nothing. Outside simple mode a role name other than empty or "--" is
     * added, so nick "Ann" with role "Mage" gives "Ann (Mage)". Confirm removes the account and
     * logs "delete_confirmed"; cancel only logs "delete_canceled".
     */
    private void confirmDelete(final LoginCache account) {
        if (null == account) {
            return;
        }
        StringBuilder nickSpanner = new StringBuilder();
        nickSpanner.append(account.nickName);
        if (!simpleMode) {
            if (!TextUtils.isEmpty(account.roleName) && !account.roleName.equals("--")) {
                nickSpanner.append(" (");
                nickSpanner.append(account.roleName);
                nickSpanner.append(")");
            }
        }

        DeleteWarningDialogs.showDeleteWarningDialog(activity, com.netease.mpay.oversea.login.model.LoginType.fromCode(account.loginType),
                nickSpanner.toString(), PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_delete_warning),
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccount(account.accountKey);
                        MCountTracker.getInstance().logViewClicked(activity, "delete_confirmed");
                    }
                },
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MCountTracker.getInstance().logViewClicked(activity, "delete_canceled");
                    }
                });
    }
}
