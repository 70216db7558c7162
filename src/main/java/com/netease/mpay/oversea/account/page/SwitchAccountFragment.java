/*
 * Builds the switch-account page: a grid of login channel buttons built from the session's login
 * configuration, and a quick-login list of accounts read from the stored account history.
 * createView sets up the title bar, then calls setupChannelList and then setupQuickLogin; this
 * order matters because the orientation flag set by the first feeds the visible-row limit used by
 * the second. The quick-login list moves between three modes (NORMAL, NORMAL_ALL, EDITOR), which
 * shift items between the shown and hidden lists and switch the surrounding views on or off.
 * Channel taps post login events with request code 27 and account taps post them with code 30.
 * onActivityResult turns the returned results into finishing the page, a retry, an alert or
 * deleting a stored account.
 */
package com.netease.mpay.oversea.account.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.event.LoginEvent;
import com.netease.mpay.oversea.event.ViewEvent;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.account.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginFlowHelper;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.list.AccountListAdapter;
import com.netease.mpay.oversea.ui.list.ChannelItemAdapter;
import com.netease.mpay.oversea.ui.list.DividerDecoration;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.DeleteWarningDialogs;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.Iterator;

public class SwitchAccountFragment extends BasePage {
    /**
     * Source type passed with every channel-button login event, and used again when a logout
     * result from request 27 is reported back.
     */
    private static final LoginType ACCOUNT_SOURCE = LoginType.SWITCH_ACCOUNT;

    /**
     * Stored account history, reloaded in createView and resume; loadAccounts reads the order,
     * entries and enabled flags from it.
     */
    private AccountHistory accountStore;

    private AccountListAdapter quickLoginAdapter;

    /**
     * selectedKey, selectedChannelType and selectedIndex are set whenever a quick-login item is
     * selected or deleted; selectedKey names the entry deleteQuickLogin forgets, and
     * selectedChannelType drives the retry decision for request 30.
     */
    private String selectedKey = null;

    private int selectedChannelType = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN.getCode();
    private int selectedIndex;

    private RecyclerView channelList;

    private View moreButton;
    private View moreEmpty;

    private TextView tipsText;

    private TextView tipsText01;
    private TextView quickLoginTips;
    private View quickLoginTitle;

    /**
     * accounts is the list the adapter displays; hiddenAccounts holds the overflow beyond
     * visibleLimit in NORMAL mode and is empty in EDITOR and NORMAL_ALL.
     */
    private ArrayList<AccountListAdapter.AccountItem> accounts;
    private ArrayList<AccountListAdapter.AccountItem> hiddenAccounts;

    private RecyclerView quickLoginList;
    private View quickLoginEdit;
    private TextView editText;
    private TextView editIcon;

    /**
     * Login state read from storage; the account it points at is left out of the quick-login list,
     * and a guest login here adds an extra flow before restoring an account.
     */
    private LoginInfo currentChannel;

    /**
     * visibleLimit is the most rows shown in NORMAL mode; visibleCount is how many are actually
     * shown, never above the limit.
     */
    private int visibleLimit;
    private int visibleCount;

    /**
     * True when no enabled account exists, quick login is turned off, or nothing is left to show;
     * showNormalView then hides the whole quick-login section.
     */
    private boolean emptyState;
    private boolean landscape;

    /**
     * True when the quick-login config does not ask for role display; it picks the compact item
     * layout, drops role names from delete prompts and raises the landscape row limit.
     */
    private boolean simpleMode = true;
    private AccountListAdapter.ItemState mode = AccountListAdapter.ItemState.NORMAL;

    /**
     * Rebuilds both lists from storage in the current mode. An empty result forces NORMAL so that
     * showNormalView can draw the empty-state tips, while NORMAL_ALL only needs the more button
     * hidden.
     */
    private void refresh() {
        loadAccounts();
        emptyState = accountStore.noEnabledAccount() || !SdkContext.getSessionState().getQuickLoginConfig().enabled || accounts.isEmpty();
        if (emptyState) {
            mode = AccountListAdapter.ItemState.NORMAL;
        }
        if (mode == AccountListAdapter.ItemState.NORMAL_ALL) {
            hideMoreButton();
        } else {
            showNormalView();
        }

        if (quickLoginAdapter != null) {
            quickLoginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the selected account from persistent history and from the in-memory list. It then
     * moves the first hidden item into view so the visible count stays the same, before refresh
     * rebuilds everything.
     */
    private void deleteQuickLogin() {
        LogUtil2.Logger.log("deleteQuickLoginInfo, key:" + selectedKey);
        // The key comes from the last item selection or deletion, so this depends on onItemSelect
        // or onItemDelete having run first.
        new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory().forget(selectedKey);

        // An iterator is used so that matching items can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<AccountListAdapter.AccountItem> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            AccountListAdapter.AccountItem item = iterator.next();
            LoginCache account = item.accountInfo;
            if (account != null && account.accountKey.equals(selectedKey)) {
                iterator.remove();
            }
        }

        if (hiddenAccounts != null && !hiddenAccounts.isEmpty()) {
            accounts.add(hiddenAccounts.remove(0));
        }
        refresh();
    }

    /**
     * Switches the list to deletion mode. Hidden items are merged into the visible list so every
     * stored account can be deleted, and each item's state is set to EDITOR so the adapter draws
     * the edit controls.
     */
    private synchronized void enterEditMode() {
        if (mode == AccountListAdapter.ItemState.EDITOR) {
            return;
        }
        mode = AccountListAdapter.ItemState.EDITOR;
        if (!hiddenAccounts.isEmpty()) {
            accounts.addAll(hiddenAccounts);
            hiddenAccounts.clear();
        }

        for (AccountListAdapter.AccountItem item : accounts) {
            item.state = mode;
        }

        showEditorView();
        if (quickLoginAdapter != null) {
            quickLoginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves EDITOR or NORMAL_ALL and trims the list back to the visible limit. For example, with
     * 5 accounts and a limit of 3, items 0 to 2 stay and items 3 and 4 move to hiddenAccounts,
     * which brings back the more button.
     */
    private synchronized void exitEditMode() {
        if (mode == AccountListAdapter.ItemState.NORMAL) {
            return;
        }
        mode = AccountListAdapter.ItemState.NORMAL;

        for (AccountListAdapter.AccountItem item : accounts) {
            item.state = mode;
        }
        final int accountCount = accounts.size();
        if (accountCount > visibleLimit) {
            visibleCount = visibleLimit;
            hiddenAccounts.clear();
            // The subList is copied into hiddenAccounts before removeAll changes accounts, because
            // a subList view stops being valid once its backing list is modified.
            hiddenAccounts.addAll(accounts.subList(visibleLimit, accountCount));
            accounts.removeAll(hiddenAccounts);
        } else {
            visibleCount = accountCount;
            hiddenAccounts.clear();
        }
        showNormalView();
        
        if (quickLoginAdapter != null) {
            quickLoginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reveals every account without entering edit mode: the hidden items are appended and the more
     * button is removed. Item states are not changed here.
     */
    private synchronized void showAllAccounts() {
        if (mode == AccountListAdapter.ItemState.NORMAL_ALL) {
            return;
        }
        mode = AccountListAdapter.ItemState.NORMAL_ALL;
        accounts.addAll(hiddenAccounts);
        hiddenAccounts.clear();
        hideMoreButton();

        if (quickLoginAdapter != null) {
            quickLoginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collapses the entire quick-login section, used when there are no accounts to offer.
     */
    private void hideAllViews() {
        quickLoginEdit.setVisibility(View.GONE);
        quickLoginTips.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        moreEmpty.setVisibility(View.GONE);
        quickLoginTitle.setVisibility(View.GONE);
        quickLoginList.removeAllViews();
        quickLoginList.setVisibility(View.GONE);
    }

    /**
     * Collects the channel buttons to show, keeping the order of the configured login items.
     * Disabled, UNKNOWN, GAME_CENTER and EPIC entries are dropped. WECHAT, TIKTOK and VK require
     * the matching app to be installed, and GUEST is dropped when guest login is hidden.
     */
    private ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> buildChannelList() {
        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> channels = new ArrayList<>();

        for (GameConfig2.LoginItem loginItem : SdkContext.getSessionState().getLoginItems()) {
            com.netease.mpay.oversea.login.model.LoginType loginType = loginItem.type;
            if (!loginItem.enabled) {
                continue;
            }

            if (com.netease.mpay.oversea.login.model.LoginType.UNKNOWN == loginType) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.GAME_CENTER == loginType) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.EPIC == loginType) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.WECHAT == loginType && !PlatformSupport.isWechatInstalled(activity)) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.TIKTOK == loginType && !PlatformSupport.isTiktokInstalled(activity)) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.VK == loginType && !PlatformSupport.isVkInstalled(activity)) {
                continue;
            }
            if (com.netease.mpay.oversea.login.model.LoginType.GUEST == loginType && SdkContext.getInstance().isHiddenGuest()) {
                continue;
            }

            // STEAM, PSN, NT_PASSPORT and INHERIT buttons carry an extra value (a session token or
            // a built URL) in their holder. STEAM, PSN and INHERIT are skipped when that value is
            // empty.
            ChannelButtons.ButtonHolder buttonHolder;
            if (com.netease.mpay.oversea.login.model.LoginType.STEAM == loginType) {
                String steamId = SdkContext.getSessionState().getSteamToken();
                if (TextUtils.isEmpty(steamId)) {
                    continue;
                }
                buttonHolder = new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(activity, com.netease.mpay.oversea.login.model.LoginType.STEAM, false), steamId);
            } else if (com.netease.mpay.oversea.login.model.LoginType.PSN == loginType) {
                String psnOid = SdkContext.getSessionState().getPsnToken();
                if (TextUtils.isEmpty(psnOid)) {
                    continue;
                }
                buttonHolder = new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(activity, com.netease.mpay.oversea.login.model.LoginType.PSN, false), psnOid);
            } else if (com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT == loginType) {
                String ntDeviceId = SdkContext.getSessionState().getNtPassportToken();
                if (!loginType.isLongyiPassport() && !loginType.isEnyiPassport() && TextUtils.isEmpty(ntDeviceId)) {
                    continue;
                }
                buttonHolder = new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(activity, com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT, false), ntDeviceId);
            } else if (com.netease.mpay.oversea.login.model.LoginType.INHERIT == loginType) {
                // When no device record is stored, an empty device id is passed; the button is
                // still skipped if the built URL comes back empty.
                KeyValueRecord accountRecord = new AccountLoader(activity, SdkContext.getInstance().getGameId()).records().getDevice();
                String url = MigrateCodeLoginRequest.buildUrl(activity,
                        SdkContext.getInstance().getGameId(),
                        accountRecord != null ? accountRecord.deviceId : "", SdkContext.getSessionState().getInheritToken());
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                buttonHolder = new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(activity, com.netease.mpay.oversea.login.model.LoginType.INHERIT, false), url);
            } else {
                buttonHolder = new ChannelButtons.ButtonHolder(ChannelButtons.createLoginButton(activity, loginType, false));
            }
            channels.add(new ChannelButtons<>(loginType, buttonHolder));
        }

        return channels;
    }

    /**
     * Fills accounts and hiddenAccounts from the ordered history ids. Null, invalid and disabled
     * entries are skipped, as is the account already logged in through currentChannel. landscape
     * and simpleMode must be set before this runs, because they pick the row limit.
     */
    private synchronized void loadAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<>();
        } else {
            accounts.clear();
        }
        if (hiddenAccounts == null) {
            hiddenAccounts = new ArrayList<>();
        } else {
            hiddenAccounts.clear();
        }
        visibleCount = 0;
        // Accounts shown before the "more" button appears
        visibleLimit = landscape
                ? (simpleMode ? 4 : 2)
                : 3;
        for (String key : accountStore.getOrderedIds()) {
            LoginCache account = accountStore.getAccount(key);
            if (account == null) {
                continue;
            }
            if (account.isInvalid()) {
                continue;
            }
            if (!account.enable) {
                continue;
            }

            if (currentChannel != null && currentChannel.isValid()
                    && account.sdkUid.equals(currentChannel.uid)) {
                continue;
            }
            AccountListAdapter.AccountItem accountItem = new AccountListAdapter.AccountItem();
            final boolean active = currentChannel != null && !currentChannel.hasLoggedOut() && currentChannel.uid.equals(account.sdkUid);
            accountItem.channelType = com.netease.mpay.oversea.login.model.LoginType.fromCode(account.loginType);
            accountItem.accountInfo = account;
            accountItem.state = mode;
            // In NORMAL mode only the first visibleLimit items are shown and the rest are hidden;
            // in EDITOR or NORMAL_ALL every item goes straight to the shown list. For example,
            // with 6 accounts and a limit of 4, 4 are shown and 2 are hidden.
            if (visibleCount < visibleLimit || mode != AccountListAdapter.ItemState.NORMAL) {
                accounts.add(accountItem);
                visibleCount = Math.min(accounts.size(), visibleLimit);
            } else {
                hiddenAccounts.add(accountItem);
            }
        }
        // Computed the same way as in refresh, so callers that only load, such as setupQuickLogin,
        // still get a correct empty flag.
        emptyState = accountStore.noEnabledAccount() || !SdkContext.getSessionState().getQuickLoginConfig().enabled || accounts.isEmpty();
    }

    /**
     * The edit toggle stays visible in every mode. Only in EDITOR are the channel grid, tips, more
     * button and edit icon hidden, and the toggle's label is changed to the completion text.
     */
    private void showEditorView() {
        quickLoginEdit.setVisibility(View.VISIBLE);
        if (mode != AccountListAdapter.ItemState.EDITOR) {
            return;
        }

        moreButton.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        tipsText.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);

        editText.setVisibility(View.VISIBLE);
        editText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_complete));
    }

    /**
     * Only acts in NORMAL_ALL, where hiddenAccounts has already been merged into the list.
     */
    private void hideMoreButton() {
        if (mode != AccountListAdapter.ItemState.NORMAL_ALL) {
            return;
        }
        moreButton.setVisibility(View.GONE);
    }

    /**
     * Draws the quick-login section for NORMAL mode; other modes only get the edit toggle and the
     * more placeholder set. In the empty state, hideAllViews also hides the toggle again, and only
     * the optional switch-account description is shown.
     */
    private void showNormalView() {
        quickLoginEdit.setVisibility(View.VISIBLE);
        moreEmpty.setVisibility(View.INVISIBLE);
        if (mode != AccountListAdapter.ItemState.NORMAL) {
            return;
        }

        GameConfig2.UserDescriptions descriptions = SdkContext.getSessionState().getUserDescriptions();
        if (emptyState) {
            hideAllViews();
            if (descriptions != null && !TextUtils.isEmpty(descriptions.switchAccountDescription)) {
                tipsText01.setText(descriptions.switchAccountDescription);
                tipsText01.setVisibility(View.VISIBLE);
                tipsText.setVisibility(View.GONE);
            } else {
                tipsText01.setVisibility(View.GONE);
                tipsText.setVisibility(View.GONE);
            }
        } else {
            quickLoginList.setVisibility(View.VISIBLE);
            // The more button appears only when NORMAL mode has hidden rows; its listener is set
            // again on each call.
            if (hiddenAccounts != null && !hiddenAccounts.isEmpty()) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        showAllAccounts();
                    }
                }.toClickListener());
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // The load confirmation tip and the switch-account description take turns in the same
            // area; showing one hides the other.
            if (descriptions != null && !TextUtils.isEmpty(descriptions.loadUserConfirm)) {
                tipsText.setText(descriptions.loadUserConfirm);
                tipsText.setVisibility(View.VISIBLE);
                tipsText01.setVisibility(View.GONE);
            } else {
                tipsText.setVisibility(View.GONE);
            }

            if (descriptions != null && !TextUtils.isEmpty(descriptions.switchOtherAccounts)) {
                quickLoginTips.setText(descriptions.switchOtherAccounts);
                quickLoginTips.setVisibility(View.VISIBLE);
            } else {
                quickLoginTips.setVisibility(View.GONE);
            }

            editText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_editor));
            editIcon.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
        }
        channelList.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads login state and history when the page comes back, then leaves edit or show-all mode.
     * exitEditMode returns at once when the mode is already NORMAL.
     */
    @Override
    public void resume() {
        currentChannel = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        accountStore = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory();

        exitEditMode();
    }

    /**
     * A guest login first goes through LoginFlowHelper, and the restore page opens only when that
     * flow continues. Any other login, or none, opens the restore page directly. Each callback
     * dismisses the loading dialog.
     */
    private void restoreAccount(final PageItem item) {
        if (currentChannel != null && (com.netease.mpay.oversea.login.model.LoginType.GUEST == currentChannel.loginType || com.netease.mpay.oversea.login.model.LoginType.GUEST.getCode() == currentChannel.loginType.getCode())) {
            new LoginFlowHelper().start(activity,
                    SdkContext.getInstance().getGameId(),
                    loginData.loginType,
                    currentChannel, new LoginFlowHelper.LoginFlowListener() {
                        @Override
                        public void onError(ErrorInfo error) {
                            LoadingDialog2.getInstance().dismiss();
                            // The alert is skipped if the activity has gone away while the flow
                            // was running.
                            if (activity != null && !activity.isFinishing()) {
                                Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                }).runPendingTask();
                            }
                        }

                        @Override
                        public void onCancel() {
                            LoadingDialog2.getInstance().dismiss();
                        }

                        @Override
                        public void onContinue() {
                            LoadingDialog2.getInstance().dismiss();
                            requestHandle.post(new ViewEvent(item));
                        }
                    });
        } else {
            requestHandle.post(new ViewEvent(item));
        }
    }

    /**
     * Loads state, wires the restore button and the title, then builds both sections. The restore
     * button is hidden when the page manager has no restore_account item.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentChannel = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        accountStore = new AccountLoader(activity, SdkContext.getInstance().getGameId()).getHistory();

        final View view = inflater.inflate(R.layout.netease_mpay_oversea__switch, container, false);

        final PageItem restoreItem = pageManager.getItem("restore_account");
        ImageView restoreAccount = view.findViewById(R.id.netease_mpay_oversea__title_bar_restore_account);
        if (restoreItem != null) {
            restoreItem.setGroup(pageItem.key);
            restoreAccount.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    restoreAccount(restoreItem);
                }
            }.toClickListener());
        } else {
            restoreAccount.setVisibility(View.GONE);
        }

        View contentContainer = view.findViewById(R.id.netease_mpay_oversea__switch_account_content);
        contentContainer.setVisibility(View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageManager.getCurrentItem().text);

        // setupChannelList returns true only when the layout lacks the channel list, and then the
        // page has already been finished, so quick login is not built.
        if (setupChannelList(view)) return view;

        setupQuickLogin(view);

        return view;
    }

    /**
     * Finds the tip views and builds the channel grid. It also reads the orientation flag that
     * loadAccounts uses later. If no channel survives filtering the page is finished, but false is
     * still returned, so setupQuickLogin still runs.
     */
    private boolean setupChannelList(View view) {
        tipsText = view.findViewById(R.id.netease_mpay_oversea__select_login_channels_tips);
        tipsText01 = view.findViewById(R.id.netease_mpay_oversea__select_login_channels_tips_01);
        channelList = view.findViewById(R.id.netease_mpay_oversea__login_channel_list);
        if (channelList == null) {
            loadingDialog.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
            return true;
        }

        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> buttons = buildChannelList();
        landscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        if (buttons.size() < 1) {
            loadingDialog.finishWithResult(new LoginResultHandler.CloseViewResult(), loginData.getCallback());
        } else {
            // The grid has 3 columns in landscape and 2 in portrait; the spacing decoration uses
            // the same span count.
            int spanCount = landscape ? 3 : 2;
            channelList.setLayoutManager(new GridLayoutManager(activity, spanCount));
            int horizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
            int verticalMargin = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_5);
            channelList.addItemDecoration(new SpacingDecoration(spanCount, horizontalMargin, verticalMargin));
            channelList.setAdapter(new ChannelItemAdapter(activity, R.layout.netease_mpay_oversea__login_channel_item, buttons, new ChannelItemAdapter.OnChannelClickListener() {
                @Override
                public void onChannelClick(com.netease.mpay.oversea.login.model.LoginType type) {
                    // Request code 27 is matched in onActivityResult; the tracker event name adds
                    // the channel code to "switch_".
                    requestHandle.post(new LoginEvent(27, type, new TransmissionData.LoginData(ACCOUNT_SOURCE, null)));
                    MCountTracker.getInstance().logViewClicked(channelList.getContext(), "switch_" + type.getCode());
                }
            }));
        }
        return false;
    }

    /**
     * Finds the quick-login views, loads the accounts and builds the list adapter over the shared
     * accounts list. The adapter shows later changes only after notifyDataSetChanged. The
     * two-column grid is used only for compact layout in landscape.
     */
    private void setupQuickLogin(View view) {
        // Must run before loadAccounts below, because the compact flag changes the landscape row
        // limit.
        simpleMode = !SdkContext.getSessionState().getQuickLoginConfig().showRole;

        quickLoginEdit = view.findViewById(R.id.netease_mpay_oversea__quick_login_edit);

        quickLoginTips = view.findViewById(R.id.netease_mpay_oversea__switch_quick_login_tips);
        quickLoginTitle = view.findViewById(R.id.netease_mpay_oversea__quick_login_title);

        moreButton = view.findViewById(R.id.netease_mpay_oversea__switch_more);
        moreEmpty = view.findViewById(R.id.netease_mpay_oversea__switch_more_empty);
        quickLoginList = (RecyclerView) view.findViewById(R.id.netease_mpay_oversea__quick_login_list);
        editIcon = quickLoginEdit.findViewById(R.id.netease_mpay_oversea__quick_login_edit_icon);
        editText = quickLoginEdit.findViewById(R.id.netease_mpay_oversea__quick_login_edit_text);
        editText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_editor));

        loadAccounts();

        quickLoginTitle.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
        int spanCount = (simpleMode && landscape) ? 2 : 1;
        quickLoginAdapter = new AccountListAdapter(activity, simpleMode ? R.layout.netease_mpay_oversea__switch_quick_login_item_simple : R.layout.netease_mpay_oversea__switch_quick_login_item,
                spanCount, false,
                accounts, new AccountListAdapter.AccountItemListener() {
            @Override
            public void onItemSelect(int position, final LoginCache accountInfo) {
                selectedChannelType = accountInfo.loginType;
                selectedKey = accountInfo.accountKey;
                selectedIndex = position;
                com.netease.mpay.oversea.login.model.LoginType type = com.netease.mpay.oversea.login.model.LoginType.fromCode(selectedChannelType);
                if (TextUtils.isEmpty(accountInfo.sdkToken)) {
                    requestHandle.post(new LoginEvent(30, type,
                            new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE_UC, accountInfo.accountKey, null)
                    ).withResult(type));
                } else {
                    requestHandle.post(new LoginEvent(30, type,
                            new TransmissionData.LoginData(LoginType.QUICK_LOGIN_UC, accountInfo.accountKey, null)));
                }
            }

            @Override
            public void onItemDelete(int position, LoginCache accountInfo) {
                selectedChannelType = accountInfo.loginType;
                selectedKey = accountInfo.accountKey;
                selectedIndex = position;
                confirmDelete(accountInfo);
            }
        });
        quickLoginList.setAdapter(quickLoginAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, spanCount);
        quickLoginList.setLayoutManager(gridLayoutManager);
        // Dividers are always added; the extra horizontal margins apply only in landscape.
        quickLoginList.addItemDecoration(new DividerDecoration(activity, R.drawable.netease_mpay_oversea__usercenter_switch_line));
        if (landscape) {
            int horizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_75);
            quickLoginList.addItemDecoration(new SpacingDecoration(spanCount, horizontalMargin, 0));
        }

        showNormalView();

        quickLoginEdit.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Tapping the toggle in EDITOR saves and leaves the mode; tapping it from either
                // normal mode starts editing.
                switch (mode) {
                    case EDITOR:
                        exitEditMode();
                        MCountTracker.getInstance().logViewClicked(activity, "edit_confirm");
                        break;
                    case NORMAL_ALL:
                    case NORMAL:
                        enterEditMode();
                        MCountTracker.getInstance().logViewClicked(activity, "edit");
                        break;
                }
            }
        }.toClickListener());
    }

    /**
     * Handles the results of the two login event request codes posted by this page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For channel logins, a logout result finishes the page with a logout result and a cancel
        // shows the error and reloads state. A success clears the loading page item before the
        // page is finished with that result. A null result is ignored.
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            if (result == null) {
                return;
            }
            if (LoginResultHandler.ResultType.LOGOUT == result.resultType) {
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(LoginType.SWITCH_ACCOUNT, ((LoginResultHandler.ErrorResult) result).errorInfo), loginData.getCallback());
            } else if (LoginResultHandler.ResultType.CANCEL == result.resultType) {
                showLoginError((LoginResultHandler.ErrorResult) result);
                resume();
            } else if (LoginResultHandler.ResultType.LOGIN_SUCCESS == result.resultType) {
                PageItem loadingItem = PageItem.createLoading(loginData);
                loadingItem.setFlag(true);
                pageManager.clearItem(loadingItem);
                loadingDialog.finishWithResult(result, loginData.getCallback());
            }
        } else if (30 == requestCode) {
            // For quick logins, a cancel shows the error if it carries one, and a success finishes
            // the page the same way as request 27.
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            if (result != null && LoginResultHandler.ResultType.CANCEL == result.resultType) {
                if (result instanceof LoginResultHandler.ErrorResult) {
                    showLoginError((LoginResultHandler.ErrorResult) result);
                }
            } else if (result != null && LoginResultHandler.ResultType.LOGOUT == result.resultType) {
                com.netease.mpay.oversea.login.model.LoginType type = com.netease.mpay.oversea.login.model.LoginType.fromCode(selectedChannelType);
                // If a direct quick login ended in logout and the selected channel is allowed and
                // enabled, the guided flow is retried for the key returned in result.message.
                if (type != com.netease.mpay.oversea.login.model.LoginType.UNKNOWN && result.bindType == LoginType.QUICK_LOGIN_UC
                        && SdkContext.getInstance().isChannelAllowed(selectedChannelType)
                        && SdkContext.getSessionState().isLoginTypeEnabled(type)) {
                    requestHandle.post(new LoginEvent(30, type,
                            new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE_UC, result.message, null)
                    ).withResult(type));
                } else if (type != com.netease.mpay.oversea.login.model.LoginType.UNKNOWN && result.bindType == LoginType.QUICK_LOGIN_GUIDE_UC
                        && SdkContext.getInstance().isChannelAllowed(((LoginResultHandler.LogoutResult) result).errorCode)
                        && SdkContext.getSessionState().isLoginTypeEnabled(com.netease.mpay.oversea.login.model.LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode))) {
                    com.netease.mpay.oversea.login.model.LoginType loginType = com.netease.mpay.oversea.login.model.LoginType.fromCode(((LoginResultHandler.LogoutResult) result).errorCode);
                    requestHandle.post(new LoginEvent(30, type,
                            new TransmissionData.LoginData(LoginType.QUICK_LOGIN_GUIDE_UC, result.message, null)
                    ).withResult(loginType));
                } else {
                    // Otherwise the error is forced to a dialog alert; any exception while casting
                    // or building it ends handling silently.
                    try {
                        ErrorInfo info = ((LoginResultHandler.ErrorResult) result).errorInfo;
                        info.alertType = AlertType.DIALOG;
                        Alerter.Builder.createFromConfig(activity, info, null).runPendingTask();
                    } catch (Exception e) {
                        return;
                    }
                }
            } else if (result != null && LoginResultHandler.ResultType.LOGIN_SUCCESS == result.resultType) {
                PageItem loadingItem = PageItem.createLoading(loginData);
                loadingItem.setFlag(true);
                pageManager.clearItem(loadingItem);
                loadingDialog.finishWithResult(result, loginData.getCallback());
            }
        }
    }

    /**
     * Logs and shows the failure. When the user confirms an error with code 10012 or 10013, the
     * entry named by selectedKey is deleted, so this relies on the last select or delete having
     * set that key.
     */
    private void showLoginError(LoginResultHandler.ErrorResult result) {
        try {
            final ErrorInfo info = result.errorInfo;
            LogUtil2.Logger.log("Login Failed:" + info.code);
            Alerter.Builder.createFromConfig(activity, result.errorInfo, new Alerter.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    if (info.code == 10012 || info.code == 10013) {
                        deleteQuickLogin();
                    }
                }
            }).runPendingTask();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds the label for the delete warning and deletes only when the user confirms. With
     * nickname "Ann" and role "Mage" in full layout the label is "Ann (Mage)". Compact layout, an
     * empty role or "--" leave only "Ann", and a null nickname gives a null label.
     */
    private void confirmDelete(LoginCache accountCache) {
        if (accountCache == null) {
            return;
        }
        String roleName = null;
        if (accountCache.nickName != null) {
            StringBuilder rolenameBuilder = new StringBuilder(accountCache.nickName);
            if (!simpleMode && !TextUtils.isEmpty(accountCache.roleName) && !accountCache.roleName.equals("--")) {
                rolenameBuilder.append(" (").append(accountCache.roleName).append(")");
            }
            roleName = rolenameBuilder.toString();
        }
        DeleteWarningDialogs.showDeleteWarningDialog(activity,
                com.netease.mpay.oversea.login.model.LoginType.fromCode(accountCache.loginType),
                roleName,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login_delete_warning),
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes before logging so that the list shown is already updated when
                        // the tracker event is sent.
                        deleteQuickLogin();
                        MCountTracker.getInstance().logViewClicked(activity, "delete_confirmed");
                    }
                }, PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MCountTracker.getInstance().logViewClicked(activity, "delete_canceled");
                    }
                });
    }

    @Override
    public String getPageName() {
        return "switch_account";
    }
}
