/*
 * Builds the account center screen: a header that shows the stored user and a grid of entries,
 * each bound to an action chosen by its key. createView loads the stored login info, filters this
 * page's child items into entries, and bindViews fills the header, optionally refreshing user
 * details from the server through fetchUserDetail. An entry click either switches pages through
 * pageManager, runs an account action in place, or ends the host flow through loadingDialog with a
 * login or logout result. currentUser, userId and userName are shared state that loadCurrentUser
 * reloads after each refresh, and the header drawing code dereferences currentUser without a null
 * check.
 */
package com.netease.mpay.oversea.account.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.usercenter.task.QuickLoginUpdateTask;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask;
import com.netease.mpay.oversea.callback.AccountSettingPage;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthManager;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginFlowHelper;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

public class UserCenterFragment extends BasePage {

    /**
     * Counts logo clicks. The first four clicks only increment it; the fifth and later clicks show
     * the version line (see createView).
     */
    private int logoClickCount = 0;

    private View rootView;

    private View currentUserView;
    private UserCenterAdapter adapter;
    private RecyclerView entryList;
    private ArrayList<PageItem> entries;
    private TextView guestWarningView, emptyStubView, nicknameView, idView;
    private ImageView loginTypeView;
    private View nicknameProgressBar;

    /**
     * Set when the account deletion entry is opened, so that user details are fetched again the
     * next time this page becomes visible.
     */
    private boolean pendingRefresh;

    /**
     * Stored login info as last read by loadCurrentUser. userId and userName mirror its uid and
     * account, or are null when nothing is stored.
     */
    private LoginInfo currentUser;
    private String userId;
    private String userName;

    /**
     * Binds each entry of the list that createView fills before attaching this adapter, drawing
     * every cell through EntryViewHolder.bind.
     */
    private static class UserCenterAdapter extends RecyclerView.Adapter<EntryViewHolder> {
        private Context context;
        private ArrayList<PageItem> entries;

        UserCenterAdapter(Context context, ArrayList<PageItem> entries) {
            this.context = context;
            this.entries = entries;
        }

        @NonNull
        @Override
        public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The context is cast to Activity to get its inflater, so it must be an Activity;
            // createView passes the host activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final View rootView = inflater.inflate(R.layout.netease_mpay_oversea__user_center_item, parent, false);
            return new EntryViewHolder(rootView);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(@NonNull EntryViewHolder vh, int position) {
            position = vh.getAdapterPosition();
            vh.bind(context, entries.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Holds one grid cell's views, looked up once per inflated cell and reused on every later
     * bind.
     */
    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView titleView;
        private ImageView iconView;
        private View redPointView;

        public EntryViewHolder(@NonNull View rootView) {
            super(rootView);
            this.rootView = rootView;
            iconView = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__icon);
            titleView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__title);
            redPointView = rootView.findViewById(R.id.netease_mpay_oversea__red_point);
        }

        /**
         * Fills a cell from its PageItem: fits the title into the box given by the width and
         * height dimensions, sizes the icon, shows the red dot when item.checked is set, and
         * enables the cell only when the item is clickable.
         */
        void bind(final Context context, final PageItem item) {
            titleView.setText(item.text);
            int titleHeight = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_height_42);
            int titleWidth = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_110);
            TextWidgetUtils.fitText(item.text, titleView, titleWidth, titleHeight);

            int iconSize = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_22);
            item.labelBuilder.applyTo(iconView, iconSize, iconSize);

            ViewUtil.setRippleBackground(rootView.getBackground(), rootView, context.getResources().getColor(R.color.netease_mpay_oversea__usercenter_entry_ripple));

            redPointView.setVisibility(item.checked ? View.VISIBLE : View.GONE);

            titleView.setEnabled(item.clickable);
            iconView.setEnabled(item.clickable);
            rootView.setEnabled(item.clickable);

            // Runs the entry's own listener first and then logs the click under the item key.
            // quick_login is skipped here because its own listener logs a separate on or off
            // event.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.clickListener != null) {
                        item.clickListener.onClick(v);
                    }
                    if (!"quick_login".equals(item.key)) {
                        MCountTracker.getInstance().logViewClicked(context, item.key);
                    }
                }
            });
            // Lets the pageInfo hook installed by prepareEntry adjust the freshly bound cell. Only
            // quick_login acts on it, drawing its switch in the current on or off state.
            item.pageInfo.onClick(itemView);
        }
    }

    /**
     * Wires a page item for this grid: it tags the item with this page's key as its group,
     * installs the pageInfo hook used at bind time, and picks the click behavior by key. Unknown
     * keys fall back to a plain page switch.
     */
    private PageItem prepareEntry(PageItem page){
        final PageItem item = page;
        item.setGroup(pageItem.key);
        item.pageInfo = new PageItem.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                if (!item.key.equals("quick_login")) {
                    return;
                }

                // The switch image is drawn only for a valid stored user; otherwise the cell keeps
                // the icon set by its label.
                if (currentUser == null || !currentUser.isValid()) {
                    return;
                }
                ImageView onOffImage = (ImageView) view.findViewById(R.id.netease_mpay_oversea__icon);
                if (currentUser.quickLoginEnabled) {
                    if (onOffImage != null) {
                        onOffImage.setBackgroundResource(0);
                    }
                    onOffImage.setImageResource(
                        PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__usercenter_home_switch_on));
                } else {
                    if (onOffImage != null) {
                        onOffImage.setBackgroundResource(0);
                    }
                    onOffImage.setImageResource(
                        PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__usercenter_home_switch_off));
                }
            }
        };
        // For a guest or unknown user with a uid, the bind entry shows a red dot while the saved
        // options do not yet record that uid as bound. The dot appears only if the entry is
        // clickable.
        if (item.key.equals("bind")) {
            final SdkConfigStore store =
                new AccountLoader(activity, SdkContext.getInstance().getGameId()).optionsStore();

            if (currentUser != null && currentUser.loginType != null && !TextUtils.isEmpty(userId)) {
                if (currentUser.loginType == LoginType.GUEST || currentUser.loginType == LoginType.UNKNOWN) {
                    item.checked = !store.getSdkConfig().isBoundTo(userId) && item.clickable;
                }
            }
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    handleRedPoint(v, item, store);
                }
            }.toClickListener();
        } else if (item.key.equals("restore_account")) {
            item.mode = 121;
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // Guests must pass the login flow before the restore page opens; see
                    // dispatchEntry.
                    dispatchEntry(item);
                }
            }.toClickListener();
        } else if (item.key.equals("security_email")) {
            item.mode = 100;
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    pageManager.switchTo(item);
                }
            }.toClickListener();
        } else if (item.key.equals("logout")) {
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // Logout asks for confirmation first. Cancel closes the dialog and does
                    // nothing else.
                    String confirmTip = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__alert_logout);
                    String btnContinue = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String btnBreak = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);

                    Alerter.Builder
                        .cancelableTwoButtonDialog(activity, confirmTip, btnContinue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirm, tracking drops the user id and auto login is
                                    // turned off for the session before the stored login info is
                                    // read.
                                    MCountTracker.getInstance().setUserId(null);
                                    MCountTracker.getInstance().logLogout("account_center");

                                    SdkContext.getSessionState().canAutoLogin.set(false);

                                    LoginInfo checkInfo =
                                        new AccountLoader(activity, SdkContext.getInstance().getGameId())
                                            .query().getLoginInfo();
                                    //对所有三方帐号侧执行登出
                                    if (checkInfo != null) {
                                        // Only the types that isSelectable accepts for the stored
                                        // login type get an auth action.
                                        for (LoginType type : checkInfo.availableTypes) {
                                            if (type.isSelectable(checkInfo.loginType)){
                                                ThirdPartyAuthManager.handleAuthAction(activity, type.getCode());
                                            }
                                        }
                                    }
                                    // Ends the host flow with a logout result carrying error code
                                    // 10005, delivered to the caller's callback.
                                    loadingDialog.finishWithResult(
                                        new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, new ErrorInfo(10005, null)), loginData.getCallback());
                                }
                            },
                            btnBreak,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).runPendingTask();
                }
            }.toClickListener();
        } else if (item.key.equals("quick_login")) {
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(final View view) {
                    if (currentUser == null) {
                        return;
                    }
                    LoadingDialog2.getInstance().show(activity);
                    // The old flag is captured before the request so the callback knows which way
                    // it flipped. For example, true sends false to the server, and on success the
                    // switch is drawn off.
                    final boolean quickLoginEnabled = currentUser.quickLoginEnabled;
                    MCountTracker.getInstance().logViewClicked(activity, quickLoginEnabled ? "quick_login_off" : "quick_login_on");

                    new QuickLoginUpdateTask(activity, SdkContext.getInstance().getGameId(),
                        currentUser.uid, currentUser.account, !quickLoginEnabled,
                        new ApiCallback<LoginResult2>() {
                            @Override
                            public void onSuccess(LoginResult2 data) {
                                LoadingDialog2.getInstance().dismiss();
                                ImageView onOffImage = (ImageView) view.findViewById(R.id.netease_mpay_oversea__icon);
                                if (quickLoginEnabled) {
                                    currentUser.quickLoginEnabled = false;
                                    if (onOffImage != null) {
                                        onOffImage.setImageResource(PluginHelper
                                            .getResourceId(R.drawable.netease_mpay_oversea__usercenter_home_switch_off));
                                    }
                                } else {
                                    currentUser.quickLoginEnabled = true;
                                    if (onOffImage != null) {
                                        onOffImage.setImageResource(PluginHelper
                                            .getResourceId(R.drawable.netease_mpay_oversea__usercenter_home_switch_on));
                                    }
                                }

                                // The server's message, if present, is shown as a toast.
                                if (data != null) {
                                    Alerter.Builder.toast(activity, data.value).runPendingTask();
                                }
                            }

                            @Override
                            public void onError(int responseCode, ErrorInfo errorInfo) {
                                LoadingDialog2.getInstance().dismiss();
                                // Only error code 10005 ends the flow with a logout result, and
                                // only while the activity is alive. Any other error just hides the
                                // loading dialog and leaves the switch as it was.
                                if (10005 == errorInfo.code) {
                                    if (activity != null && !activity.isFinishing()) {
                                        loadingDialog.finishWithResult(
                                            new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, errorInfo), loginData.getCallback());
                                    }
                                }
                            }
                        }).execute();
                }
            }.toClickListener();
        } else {
            item.clickListener = new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    LogUtil2.Logger.debug("enter:" + item.key);

                    // Opening account deletion marks a pending refresh, which onVisibilityChanged
                    // performs when this page is shown again.
                    if ("account_deletion".equals(item.key)) {
                        pendingRefresh = true;
                    }

                    if ("gen_migrate_code".equals(item.key)
                        && SdkContext.getSessionState().isMigrateEnabled()) {

                        // When NT_PASSPORT is bound in the session but missing from the current
                        // user's login types, or migration is not allowed, navigation is hidden
                        // and a loading dialog shown while the bind-for-migrate settings flow
                        // runs.
                        if ((SdkContext.getSessionState().isNtPassportBound() && !currentUser.availableTypes.contains(LoginType.NT_PASSPORT))
                            || !SdkContext.getSessionState().isMigrateAllowed()){
                            pageManager.hideNavigation(pageItem.isFlag());
                            LoadingDialog2.getInstance().show(activity);
                        }

                        AccountSettingPage.startSettings(activity, com.netease.mpay.oversea.platform.LoginType.BIND_FOR_MIGRATE, new Callback2<User>() {
                            @Override
                            public void accept(ResultWrapper<User> result) {
                                LoadingDialog2.getInstance().dismiss();
                                pageManager.showNavigation(pageItem.isFlag());
                                // Either outcome opens the migrate code page; a non-empty result
                                // first reloads the header through resume.
                                if (result.isEmpty()) {
                                    pageManager.switchTo(item);
                                } else {
                                    resume(); pageManager.switchTo(item);
                                }
                            }
                        });
                    } else {
                        pageManager.switchTo(item);
                    }
                }
            }.toClickListener();
        }

        return item;
    }

    /**
     * Reads the stored login info for this game. Every later refresh goes through here so the
     * three user fields stay consistent with one another.
     */
    private void loadCurrentUser(){
        currentUser = new AccountLoader(activity, SdkContext.getInstance().getGameId())
                .query().getLoginInfo();
        userId = (currentUser != null) ? currentUser.uid : null;
        userName = (currentUser != null) ? currentUser.account : null;
    }

    /**
     * Requires a non-null currentUser. A verified guest or unknown user sees the guest warning in
     * place of the empty stub; an unverified one sees only the stub, and so do all other login
     * types.
     */
    private void updateUserInfo() {
        boolean isVerified = currentUser.isValid();
        idView.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__display_id, currentUser.uid));
        if (currentUser.loginType == LoginType.GUEST || currentUser.loginType == LoginType.UNKNOWN) {
            guestWarningView.setVisibility(isVerified ? View.VISIBLE : View.GONE);
            emptyStubView.setVisibility(isVerified ? View.GONE : View.VISIBLE);
        } else {
            guestWarningView.setVisibility(View.GONE);
            emptyStubView.setVisibility(View.VISIBLE);
        }

        nicknameView.setVisibility(View.VISIBLE);
        nicknameProgressBar.setVisibility(View.GONE);

        loginTypeView.setVisibility(View.VISIBLE);

        // UNKNOWN is drawn with the guest icon, and an empty nickname falls back to that icon's
        // title.
        LoginType loginType = currentUser.loginType != LoginType.UNKNOWN ? currentUser.loginType : LoginType.GUEST;
        ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(activity, loginType, false);

        String nickname = currentUser.nickname;
        if (TextUtils.isEmpty(nickname)) {
            nickname = buttonInfo.getTitle();
        }
        loginTypeView.setImageDrawable(buttonInfo.getIcon());

        nicknameView.setText(nickname);
        // The nickname is drawn disabled when the stored user is not valid.
        nicknameView.setEnabled(isVerified);
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        // Refreshes at most once per account deletion visit, because the flag is cleared before
        // the fetch starts.
        if (isVisibleToUser && pendingRefresh) {
            pendingRefresh = false;
            fetchUserDetail(rootView);
        }
    }

    boolean isUrl(String url) {
        // True when the text contains an http or https scheme anywhere in it, not only at the
        // start.
        return !TextUtils.isEmpty(url) && (url.contains("http://") || url.contains("https://"));
    }

    /**
     * These keys get their own action in prepareEntry, so createView keeps them even without a
     * URL.
     */
    boolean isActionEntry(String key) {
        if (key == null) {
            return false;
        }
        return key.equals("bind") || key.equals("logout")
            || key.equals("quick_login") || key.equals("restore_account") || key.equals("security_email");
    }

    @Override
    public void resume() {
        loadCurrentUser();
        // Hides the header when no valid user is stored. Unlike bindViews, this never fetches from
        // the server.
        if (currentUser == null || TextUtils.isEmpty(userId)|| !currentUser.isValid() ) {
            currentUserView.setVisibility(View.INVISIBLE);
        } else {
            updateUserInfo();
        }
    }

    /**
     * A guest, matched by identity or by login type code, must first pass LoginFlowHelper, and the
     * page switches only on onContinue. An error shows a dialog if the activity is alive, and
     * cancel just hides the loading dialog. Any other user switches directly.
     */
    private void dispatchEntry(final PageItem entry) {
        if (currentUser != null
            && (LoginType.GUEST == currentUser.loginType || LoginType.GUEST.getCode() == currentUser.loginType.getCode())) {
            LoginFlowHelper flowHelper = new LoginFlowHelper();
            flowHelper.start(activity, SdkContext.getInstance().getGameId(), loginData.loginType, currentUser, new LoginFlowHelper.LoginFlowListener() {

                @Override
                public void onError(ErrorInfo errorInfo) {
                    LoadingDialog2.getInstance().dismiss();
                    if (activity != null && !activity.isFinishing()) {
                        Alerter.Builder.createFromConfig(activity, errorInfo, new Alerter.ConfirmCallback() {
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
                    pageManager.switchTo(entry);
                }
            });
        } else {
            pageManager.switchTo(entry);
        }
    }

    @Override
    public String getPageName() {
        // Only GUEST yields the guest page name; an UNKNOWN user counts as user_center.
        boolean isCurrentGuest = currentUser != null && currentUser.loginType == LoginType.GUEST;
        return isCurrentGuest ? "user_center_guest" : "user_center";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user is loaded before entries are built because their clickability and red dots
        // depend on it.
        loadCurrentUser();
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__user_center, container, false);
        ImageView logo = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__logo);
        if(LoginType.NT_PASSPORT.isEnyiPassport()) {
            logo.setImageResource(R.drawable.netease_mpay_oversea__usercenter_home_logo_envoy );
        } else if(LoginType.NT_PASSPORT.isLongyiPassport()) {
            logo.setImageResource(R.drawable.netease_mpay_oversea__usercenter_home_logo_longe );
        } else {
            logo.setImageResource(R.drawable.netease_mpay_oversea__usercenter_home_logo );
        }
        if (logo != null) {
            logo.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // For example, clicks made while the count is 0, 1, 2 and 3 only increment it,
                    // and the fifth click, at count 4, reveals the version and both debug flags.
                    if (logoClickCount >= 4) {
                        TextView versionView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__version);
                        if (versionView != null) {
                            versionView.setVisibility(View.VISIBLE);
                            versionView.setText(String.format("%s(%s-%s)", "a3.5.0", SdkContext.getInstance().getClientDebugFlag(), SdkContext.getInstance().getDebugFlag()));
                        }
                    } else {
                        logoClickCount++;
                    }
                }
            });
        }

        rootView.findViewById(R.id.netease_mpay_oversea__loading)
            .setVisibility(View.GONE);

        entryList = (RecyclerView) rootView.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        entryList.setVisibility(View.VISIBLE);

        entries = new ArrayList<>();
        // Every listed item gets its clickable flag from this value, including items that the
        // filter below then drops.
        boolean isCurrentValid = (currentUser != null && currentUser.isValid());
        for (String itemKey : pageInfo.childKeys) {
            PageItem item = (PageItem) pageManager.getItems().get(itemKey);
            if (item == null) {
                continue;
            }
            item.setClickable(isCurrentValid);
            // Keeps an item only if it is enabled and is either an action entry or has a URL. For
            // example, an enabled bind item with no URL stays, while a disabled item with a URL is
            // dropped.
            if (!isActionEntry(itemKey) && !isUrl(item.getUrl()) || !item.enabled) {
                continue;
            }
            entries.add(prepareEntry(item));
        }

        adapter = new UserCenterAdapter(activity, entries);
        entryList.setAdapter(adapter);

        boolean isInLand = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Three columns in landscape, two otherwise.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, isInLand ? 3 : 2);
        entryList.setLayoutManager(layoutManager);
        int padding =  activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_6);
        entryList.offsetChildrenHorizontal(padding);
        entryList.offsetChildrenVertical(padding);

        // 登录用户详情
        bindViews(rootView, true);

        return rootView;
    }

    /**
     * Looks up the header views once and caches them in fields, so later calls only refresh their
     * content. With fetchFromServer set and both userId and userName present, the id is shown at
     * once and the rest is loaded by fetchUserDetail; otherwise the stored user is drawn directly.
     */
    private void bindViews(View rootView, boolean fetchFromServer) {
        if (currentUserView == null) {
            currentUserView = rootView.findViewById(R.id.netease_mpay_oversea__current_user);
        }
        if (guestWarningView == null) {
            guestWarningView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__guest_warnning);
            guestWarningView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_guest_warnning));
        }
        if (emptyStubView == null) {
            emptyStubView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__empty_stub);
        }
        if (idView == null) {
            idView = (TextView) currentUserView.findViewById(R.id.netease_mpay_oversea__id);
        }
        if (nicknameProgressBar == null) {
            nicknameProgressBar = currentUserView.findViewById(R.id.netease_mpay_oversea__nickname_progress_bar);
        }
        if (nicknameView == null) {
            nicknameView = (TextView) currentUserView.findViewById(R.id.netease_mpay_oversea__nickname);
            nicknameView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (loginTypeView == null) {
            loginTypeView = (ImageView) currentUserView.findViewById(R.id.netease_mpay_oversea__login_type);
        }
        if (currentUser == null || TextUtils.isEmpty(userId) || !currentUser.isValid()) {
            currentUserView.setVisibility(View.INVISIBLE);
        } else {
            if (!fetchFromServer || TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
                updateUserInfo();
            } else {
                idView.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__display_id, userId));
                fetchUserDetail(rootView);
            }
        }
    }

    /**
     * Asks the server for the user's login state through LoginTask. On success with data, it
     * stores the state in the session under userId, reloads the stored user and redraws with
     * fetchFromServer off, which keeps bindViews from starting another fetch. Null data or an
     * error code just redraw from the stored user. onFailure, onError and onLoginSuccess end the
     * host flow with a logout or login-success result, and every callback does nothing once the
     * activity is finishing.
     */
    private void fetchUserDetail(final View rootView) {
        new LoginTask(activity, SdkContext.getInstance().getGameId(), loginData.loginType, userId, userName,
            currentUser.loginType, false, new BaseLoginHandler<LoginState>(activity, SdkContext.getInstance().getGameId(), loginData.loginType) {
            @Override
            public void onSuccess(LoginState data) {
                if (activity != null && !activity.isFinishing()) {
                    if (data == null) {
                        updateUserInfo();
                    } else {
                        SdkContext.getSessionState().putLoginState(userId, data);
                        loadCurrentUser();
                        bindViews(rootView, false);
                    }
                }
            }

            @Override
            public void onErrorCode(int responseCode, ErrorInfo errorInfo) {
                if (activity != null && !activity.isFinishing()) {
                    updateUserInfo();
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                if (activity != null && !activity.isFinishing()) {
                    loadingDialog.finishWithResult(
                        new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, errorInfo), loginData.getCallback());
                }
            }

            @Override
            public void onLoginSuccess(String sessionId, AccountInfo2 accountInfo) {
                if (activity != null && !activity.isFinishing()) {
                    // 将用户帐号改为游客帐号
                    accountInfo.loginType = LoginType.GUEST;
                    loadingDialog.finishWithResult(
                        new LoginResultHandler.LoginSuccessResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, sessionId, accountInfo), loginData.getCallback());
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (activity != null && !activity.isFinishing()) {
                    loadingDialog.finishWithResult(
                        new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT, errorInfo), loginData.getCallback());
                }
            }
        }).execute();
    }

    /**
     * Acts only if pageManager accepts the switch. For a guest or unknown user it saves the uid as
     * bound in the options store and hides the dot, so prepareEntry will not mark it again.
     */
    private void handleRedPoint(View rootView, PageItem item, final SdkConfigStore store) {
        if (!pageManager.switchTo(item)) {
            return;
        }
        if (currentUser != null && currentUser.loginType != null && !TextUtils.isEmpty(userId)) {
            if (LoginType.GUEST == currentUser.loginType || LoginType.UNKNOWN == currentUser.loginType) {
                item.checked = false;
                LoginOptions sdkConfig = store.getSdkConfig();
                sdkConfig.bindAccount(userId, true);
                store.saveSdkConfig(sdkConfig);
                View view = rootView.findViewById(R.id.netease_mpay_oversea__red_point);
                if (view != null) {
                    view.setVisibility(item.checked ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
