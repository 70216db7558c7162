/*
 * Shows which login channels the current account has bound, offers the rest for binding, and runs
 * bind, unbind and password actions on them. createView loads the user and starts
 * fetchAccountInfo; when that succeeds, the fetched LoginState is stored in the session and
 * initLists builds two grids plus separate email and passport rows from it. Later refreshes
 * (unbind success, returning activity results, the page being shown again) rebuild the same lists
 * in place through updateLists. Bind taps go through onBindAccount to bindAccountType, which opens
 * an email page, a passport page or a channel login activity. Unbind taps go through optional
 * verification or a confirm dialog to unbindAccount. userInfo, the two item lists and the
 * email/passport flags are shared state that these paths read and rewrite.
 */
package com.netease.mpay.oversea.account.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.usercenter.request.UnbindAccountResult;
import com.netease.mpay.oversea.usercenter.task.UnbindTask;
import com.netease.mpay.oversea.callback.AccountSettingPage;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.account.request.PassportManageRequest;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.login.task2.LoginTask;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.EmailLoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.list.BindAccountAdapter;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

// Page for binding and unbinding login channels of the current account
public class BindAccountFragment extends BasePage {


    /**
     * Used as the mode of every cancel and logout result this page finishes with, except the
     * logout from a returning activity result, which names BIND_USER directly.
     */
    private static final com.netease.mpay.oversea.platform.LoginType ERROR_LOGIN_MODE = com.netease.mpay.oversea.platform.LoginType.BIND_USER; // reported with error results

    /**
     * Account whose channels are shown; many methods read uid, token, availableTypes or
     * securityEmail from it without a null check, so they need it set. createView finishes the
     * page when it is null.
     */
    private LoginInfo userInfo;

    /**
     * Channels not yet bound, shown with login buttons in the bindable grid; initLists creates the
     * list and hands it to unbindAdapter, and updateLists clears and refills this same object
     * before notifying.
     */
    private ArrayList<ChannelButtons<ChannelButtons.ChannelButtonState>> unbindItems;
    /**
     * Bound channels, shown with icon buttons in the bound grid; email and passport channels never
     * go here because they have their own rows.
     */
    private ArrayList<ChannelButtons<ChannelButtons.ChannelButtonState>> boundItems;
    /**
     * Set while classifying channels when an email-type channel is bound; it decides the email
     * row's visibility and which upgrade tip onBindAccount shows for passport binds.
     */
    private boolean hasEmailBound = false;
    /**
     * Passport counterpart of hasEmailBound; onBindAccount also reads it to pick the email tip and
     * to skip the passport bind after the tip dialog.
     */
    private boolean hasPassportBound = false;
    /**
     * Null until initLists builds the lists for the first time; initLists calls updateLists only
     * when this is set.
     */
    private BindAccountAdapter unbindAdapter;
    private BindAccountAdapter boundAdapter;
    /**
     * A null value tells initLists the grids have not been built yet.
     */
    private RecyclerView unbindList;
    private RecyclerView boundList;
    private View rootView;
    /**
     * bindLine and margin separate the bound section and are shown only when at least one channel,
     * email or passport is bound.
     */
    private View bindLine;
    private View margin;

    /**
     * Inflates the layout and keeps the content hidden until account info arrives. Wires the back
     * button, fills the optional tips, then loads userInfo. A missing user ends the page with a
     * cancel result; otherwise the asynchronous fetch starts and the view is returned at once.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__bind, container, false);
        TextView titleView = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        ImageView backView = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        backView.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                pageManager.goBack();
            }
        }.toClickListener());
        bindLine = rootView.findViewById(R.id.netease_mpay_oversea__bind_line);
        margin = rootView.findViewById(R.id.netease_mpay_oversea__margin);
        // Back is shown only when the current page item has a non-empty group and the login flow
        // is interactive; in every other case it is GONE.
        backView.setVisibility((!TextUtils.isEmpty(pageManager.getCurrentItem().group) && loginData.interactive)
                ? View.VISIBLE : View.GONE);
        titleView.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__bind_account));
        // Content stays hidden here; showContent reveals it from initLists after the fetch
        // succeeds.
        hideContent(rootView);


        TextView tipView = rootView.findViewById(R.id.netease_mpay_oversea__bind_tips);
        // A missing descriptions object or an empty bindTips hides the tip view completely.
        GameConfig2.UserDescriptions descriptions = SdkContext.getSessionState().getUserDescriptions();
        if (descriptions != null && !TextUtils.isEmpty(descriptions.bindTips)){
            tipView.setText(descriptions.bindTips);
            tipView.setVisibility(View.VISIBLE);
        }else{
            tipView.setVisibility(View.GONE);
        }

        loadUserInfo();
        if (userInfo == null) {
            // Without a user there is no uid or token to fetch with, so the page reports a cancel
            // and returns the view without starting a task.
            loadingDialog.finishWithResult(new LoginResultHandler.CancelResult(ERROR_LOGIN_MODE),
                    loginData.getCallback());
            return rootView;
        }
        // The result arrives asynchronously in fetchAccountInfo's handler, which builds the lists.
        fetchAccountInfo(userInfo.uid, userInfo.token);
        return rootView;
    }

    /**
     * Quick-login modes read the history entry stored under loginData.sessionId, and a missing
     * entry gives null. Other modes read the current stored login. Callers check userInfo for null
     * after this.
     */
    private void loadUserInfo() {
        if (com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
            LoginCache cache = new AccountLoader(
                    activity, SdkContext.getInstance().getGameId())
                    .getHistory().getAccount(loginData.sessionId);
            userInfo = cache != null ? cache.toLoginInfo() : null;
        } else {
            userInfo = new AccountLoader(
                    activity, SdkContext.getInstance().getGameId())
                    .query().getLoginInfo();
        }
    }

    /**
     * On the first call (unbindList still null), classifies channels, looks up the two grids,
     * configures layout managers, spacing and adapters, and fills the email and passport rows. On
     * later calls, once adapters exist, only updateLists runs. In both cases showContent dismisses
     * the loading dialog and reveals the content first.
     */
    private void initLists() {
        showContent(rootView);
        if (this.unbindList == null) {
            // Reads the state that fetchAccountInfo stored under the user's uid just before
            // calling here.
            LoginState state = SdkContext.getSessionState().getLoginState(userInfo.uid);

            this.unbindItems = new ArrayList<>();
            this.boundItems = new ArrayList<>();
            this.hasEmailBound = false;
            this.hasPassportBound = false;
            ArrayList<GameConfig2.LoginItem> loginChannels = SdkContext.getSessionState().getLoginItems();
            ArrayList<LoginType> knownTypes = new ArrayList<>(); // channels already taken from the bound types

            // The row flags default to true, so an email or passport channel found only in the
            // second pass (which only reaches enabled items) keeps its action button.
            LoginType boundPassportLoginType = null;
            LoginType boundEmailLoginType = null;
            boolean emailChecked = true;
            boolean passportChecked = true;
            // When the session asks for all bound channels, every bound type is listed in
            // state.typeOrder order, even if it is unconfigured or disabled. knownTypes then makes
            // the second pass skip these types.
            if (SdkContext.getSessionState().showAllBoundChannels()) {
                for (LoginType type : state.typeOrder) {
                    // Guest and inherit bindings are never shown as channels.
                    if (LoginType.GUEST == type || LoginType.INHERIT == type) {
                        continue;
                    }
                    GameConfig2.LoginItem loginItem = null;
                    // Linear search for the configured item of this type; it stays null when the
                    // type is not in the login configuration.
                    for (GameConfig2.LoginItem item : loginChannels) {
                        if (type == item.type) {
                            loginItem = item;
                            break;
                        }
                    }

                    // Recorded before the email and passport branches, so those types are also
                    // kept out of the second pass.
                    knownTypes.add(type);
                    if (type.isNtEmail()) {
                        this.hasEmailBound = true;
                        boundEmailLoginType = type;
                        // The email row gets its reset-password button only when email is
                        // configured and enabled; an unconfigured email leaves the row with just
                        // the name.
                        emailChecked = loginItem != null && loginItem.enabled;
                        continue;
                    }
                    if (type.isNtPassportType()) {
                        this.hasPassportBound = true;
                        boundPassportLoginType = type;
                        passportChecked = loginItem != null && loginItem.enabled;
                        continue;
                    }
                    // Starts from the global unbind switch and is forced off for channels that are
                    // configured but disabled, unknown, Game Center, Epic, PN, or WeChat, TikTok
                    // or VK without the app installed. For example, a bound WECHAT on a device
                    // without WeChat stays in the bound list but cannot be unbound. Because &&
                    // binds tighter than ||, the first test means configured and disabled.
                    boolean unbindable = SdkContext.getSessionState().isUnbindEnabled();
                    if (loginItem != null && !loginItem.enabled
                            || LoginType.UNKNOWN == type
                            || LoginType.GAME_CENTER == type
                            || LoginType.EPIC == type
                            || LoginType.PN == type
                            || (LoginType.WECHAT == type && !PlatformSupport.isWechatInstalled(activity))
                            || (LoginType.TIKTOK == type && !PlatformSupport.isTiktokInstalled(activity))
                            || (LoginType.VK == type && !PlatformSupport.isVkInstalled(activity))) {
                        unbindable = false;
                    }
                    String tips = state.getAccountName(type);
                    // Bound rows use the icon button, the account name from state, bound = true
                    // and the unbindable flag computed above.
                    ChannelButtons.ChannelButtonState unbindItem = new ChannelButtons.ChannelButtonState(
                            ChannelButtons.createIconButton(activity, type, false), tips,
                            true,
                            unbindable);
                    this.boundItems.add(new ChannelButtons(type, unbindItem));
                }
            }
            // remaining enabled login channels
            for (GameConfig2.LoginItem loginItem : loginChannels) {
                // Example with showAllBoundChannels off: config [FACEBOOK enabled, GOOGLE enabled]
                // and state bound to GOOGLE puts GOOGLE in boundItems with an icon and FACEBOOK in
                // unbindItems with a login button. Disabled, unsupported or missing-app channels
                // and types already taken are skipped.
                LoginType type = loginItem.type;
                if (!loginItem.enabled
                        || LoginType.GUEST == type
                        || LoginType.INHERIT == type
                        || LoginType.UNKNOWN == type
                        || LoginType.GAME_CENTER == type
                        || LoginType.EPIC == type
                        || LoginType.PN == type
                        || (LoginType.WECHAT == type && !PlatformSupport.isWechatInstalled(activity))
                        || (LoginType.TIKTOK == type && !PlatformSupport.isTiktokInstalled(activity))
                        || (LoginType.VK == type && !PlatformSupport.isVkInstalled(activity))
                        || knownTypes.contains(type)) {
                    continue;
                }
                // A bound email or passport only sets its row's flag and type. Unbound ones fall
                // through and appear in the bindable grid like any other channel.
                boolean bound = state.hasType(type);
                if (type.isNtEmail() && bound) {
                    this.hasEmailBound = true;
                    boundEmailLoginType = type;
                    continue;
                }
                if (type.isNtPassportType() && bound) {
                    this.hasPassportBound = true;
                    boundPassportLoginType = type;
                    continue;
                }
                String tips = state.getAccountName(type);
                // Bound and bindable entries both carry the global unbind switch; only the first
                // pass narrows it per channel.
                if (bound) {
                    ChannelButtons.ChannelButtonState boundItem = new ChannelButtons.ChannelButtonState(
                            ChannelButtons.createIconButton(activity, type, false),
                            tips,
                            bound,
                            SdkContext.getSessionState().isUnbindEnabled());
                    this.boundItems.add(new ChannelButtons(type, boundItem));
                } else {
                    ChannelButtons.ChannelButtonState bindItem = new ChannelButtons.ChannelButtonState(
                            ChannelButtons.createLoginButton(activity, type, false),
                            tips,
                            bound,
                            SdkContext.getSessionState().isUnbindEnabled());
                    this.unbindItems.add(new ChannelButtons(type, bindItem));
                }
            }
            // The grids are looked up in the activity's views, not in rootView. If either is
            // missing, the page ends with a cancel result before any adapter is created.
            unbindList = activity.findViewById(R.id.netease_mpay_oversea__unbind_list);
            boundList = activity.findViewById(R.id.netease_mpay_oversea__bound_list);
            if (unbindList == null || boundList == null) {
                loadingDialog.finishWithResult(new LoginResultHandler.CancelResult(ERROR_LOGIN_MODE),
                        loginData.getCallback());
                return;
            }
            // Both rows are always filled; each hides itself when its flag is false.
            bindPassportRow(this.hasPassportBound, passportChecked, boundPassportLoginType, state);
            bindEmailRow(this.hasEmailBound, emailChecked, boundEmailLoginType, state);
            // The divider and margin disappear only when nothing at all is bound.
            if (!this.hasEmailBound && !this.hasPassportBound && this.boundItems.isEmpty()) {
                bindLine.setVisibility(View.GONE);
                margin.setVisibility(View.GONE);
            } else {
                bindLine.setVisibility(View.VISIBLE);
                margin.setVisibility(View.VISIBLE);
            }
            // Two columns when the landscape resource flag is set, otherwise one; both grids use
            // the same span.
            int span = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape) ? 2 : 1;
            unbindList.setLayoutManager(new GridLayoutManager(activity, span));
            boundList.setLayoutManager(new GridLayoutManager(activity, span));
            int spacing = activity.getResources()
                    .getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4);
            // Decorations are added only in this first-build branch; updateLists never adds them
            // again, so spacing is not stacked on RecyclerView on refresh.
            unbindList.addItemDecoration(new SpacingDecoration(span, spacing, spacing));
            boundList.addItemDecoration(new SpacingDecoration(span, spacing, spacing));
            // Both adapters share the same actions: a bind tap starts onBindAccount and logs
            // "bind_" plus the channel code, and an unbind tap goes to onUnbindClick. Only the
            // item layouts differ.
            this.unbindAdapter = new BindAccountAdapter(
                    activity,
                    R.layout.netease_mpay_oversea__unbind_item,
                    this.unbindItems,
                    new BindAccountAdapter.BindActionListener() {
                        @Override
                        public void onBindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item) {
                            onBindAccount(item.channel);
                            MCountTracker.getInstance().logViewClicked(activity, "bind_" + item.channel.getCode());
                        }

                        @Override
                        public void onUnbindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item) {
                            BindAccountFragment.this.onUnbindClick(item);
                        }
                    });
            this.boundAdapter = new BindAccountAdapter(
                    activity,
                    R.layout.netease_mpay_oversea__boud_item,
                    this.boundItems,
                    new BindAccountAdapter.BindActionListener() {
                        @Override
                        public void onBindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item) {
                            onBindAccount(item.channel);
                            MCountTracker.getInstance().logViewClicked(activity, "bind_" + item.channel.getCode());
                        }

                        @Override
                        public void onUnbindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item) {
                            BindAccountFragment.this.onUnbindClick(item);
                        }
                    });
            boundList.setAdapter(this.boundAdapter);
            unbindList.setAdapter(this.unbindAdapter);
        } else if (null != unbindAdapter){
            updateLists();
        }
    }

    /**
     * Repeats initLists' two-pass classification against the session's current LoginState, but
     * clears and reuses the existing lists and notifies the existing adapters. It needs initLists
     * to have built the adapters, and the email and passport rows are filled again.
     */
    private void updateLists() {
        LoginState state = SdkContext.getSessionState().getLoginState(userInfo.uid);

        this.unbindItems.clear();
        this.boundItems.clear();
        this.hasEmailBound = false;
        this.hasPassportBound = false;
        ArrayList<GameConfig2.LoginItem> loginChannels = SdkContext.getSessionState().getLoginItems();
        // Rebuilt on every call, so types seen in a previous refresh do not leak into this one.
        ArrayList<LoginType> knownTypes = new ArrayList<>(); // channels already taken from the bound types

        LoginType boundPassportType = null;
        LoginType boundEmailType = null;
        boolean emailChecked = true;
        boolean passportChecked = true;
        if (SdkContext.getSessionState().showAllBoundChannels()) {
            for (LoginType type : state.typeOrder) {
                if (LoginType.GUEST == type || LoginType.INHERIT == type) {
                    continue;
                }
                GameConfig2.LoginItem loginItem = null;
                for (GameConfig2.LoginItem item : loginChannels) {
                    if (type == item.type) {
                        loginItem = item;
                        break;
                    }
                }

                knownTypes.add(type);
                if (type.isNtEmail()) {
                    this.hasEmailBound = true;
                    emailChecked = loginItem != null && loginItem.enabled;
                    boundEmailType = type;
                    continue;
                }
                if (type.isNtPassportType()) {
                    this.hasPassportBound = true;
                    passportChecked = loginItem != null && loginItem.enabled;
                    boundPassportType = type;
                    continue;
                }
                boolean unbindable = SdkContext.getSessionState().isUnbindEnabled();
                if (loginItem != null && !loginItem.enabled
                        || LoginType.UNKNOWN == type
                        || LoginType.GAME_CENTER == type
                        || LoginType.EPIC == type
                        || LoginType.PN == type
                        || (LoginType.WECHAT == type && !PlatformSupport.isWechatInstalled(activity))
                        || (LoginType.TIKTOK == type && !PlatformSupport.isTiktokInstalled(activity))
                        || (LoginType.VK == type && !PlatformSupport.isVkInstalled(activity))) {
                    unbindable = false;
                }
                String tips = state.getAccountName(type);
                ChannelButtons.ChannelButtonState unbindItem = new ChannelButtons.ChannelButtonState(
                        ChannelButtons.createIconButton(activity, type, false), tips,
                        true,
                        unbindable);
                this.boundItems.add(new ChannelButtons(type, unbindItem));
            }
        }

        // remaining enabled login channels
        for (GameConfig2.LoginItem loginItem : loginChannels) {
            LoginType type = loginItem.type;
            if (!loginItem.enabled
                    || LoginType.GUEST == type
                    || LoginType.INHERIT == type
                    || LoginType.UNKNOWN == type
                    || LoginType.GAME_CENTER == type
                    || LoginType.EPIC == type
                    || LoginType.PN == type
                    || (LoginType.WECHAT == type && !PlatformSupport.isWechatInstalled(activity))
                    || (LoginType.TIKTOK == type && !PlatformSupport.isTiktokInstalled(activity))
                    || (LoginType.VK == type && !PlatformSupport.isVkInstalled(activity))
                    || knownTypes.contains(type)) {
                continue;
            }
            boolean bound = state.hasType(type);
            if (type.isNtEmail() && bound) {
                this.hasEmailBound = true;
                boundEmailType = type;
                continue;
            }
            if (type.isNtPassportType() && bound) {
                this.hasPassportBound = true;
                boundPassportType = type;
                continue;
            }
            String tips = state.getAccountName(type);
            if (bound) {
                ChannelButtons.ChannelButtonState boundItem = new ChannelButtons.ChannelButtonState(
                        ChannelButtons.createIconButton(activity, type, false),
                        tips,
                        bound,
                        SdkContext.getSessionState().isUnbindEnabled());
                this.boundItems.add(new ChannelButtons(type, boundItem));
            } else {
                ChannelButtons.ChannelButtonState bindItem = new ChannelButtons.ChannelButtonState(
                        ChannelButtons.createLoginButton(activity, type, false),
                        tips,
                        bound,
                        SdkContext.getSessionState().isUnbindEnabled());
                this.unbindItems.add(new ChannelButtons(type, bindItem));
            }
        }

        bindPassportRow(this.hasPassportBound, passportChecked, boundPassportType, state);
        bindEmailRow(this.hasEmailBound, emailChecked, boundEmailType, state);
        // Equivalent to initLists' test: hasEmailBound is only set together with boundEmailType,
        // which always passed isNtEmail (likewise for passport). Short-circuiting means the type
        // is never read while it is still null.
        if (this.boundItems.isEmpty() && !(this.hasEmailBound && boundEmailType.isNtEmail())
                && !(this.hasPassportBound && boundPassportType.isNtPassportType())) {
            bindLine.setVisibility(View.GONE);
            margin.setVisibility(View.GONE);
        } else {
            bindLine.setVisibility(View.VISIBLE);
            margin.setVisibility(View.VISIBLE);
        }
        // Both adapters are notified after refilling, because a refresh can move a channel from
        // one list to the other.
        boundAdapter.notifyDataSetChanged();
        unbindAdapter.notifyDataSetChanged();
    }

    /**
     * Decides how an unbind is confirmed. If the session requires verification and the account has
     * NT_PASSPORT among its available types or a non-empty security email, account settings opens
     * in BIND_FOR_UNBIND mode, and only a successful result unbinds, with no extra dialog.
     * Otherwise a confirm dialog is shown.
     */
    private void onUnbindClick(final ChannelButtons<ChannelButtons.ChannelButtonState> channelButton) {

        boolean hasExistsPassport = userInfo.availableTypes.contains(LoginType.NT_PASSPORT);

        boolean hasExistsEmail =  !TextUtils.isEmpty(userInfo.securityEmail);

        // Only NT_PASSPORT itself is checked in availableTypes, not other passport types.
        if (SdkContext.getSessionState().needsVerifyBeforeUnbind() && (hasExistsEmail || hasExistsPassport)) {
            // Navigation is hidden and the loading dialog shown while settings runs; the callback
            // undoes both for every result.
            pageManager.hideNavigation(pageItem.isFlag());
            LoadingDialog2.getInstance().show(activity);
            AccountSettingPage.startSettings(activity, com.netease.mpay.oversea.platform.LoginType.BIND_FOR_UNBIND,
                    new Callback2<User>(){
                        @Override
                        public void accept(ResultWrapper<User> t) {
                            LoadingDialog2.getInstance().dismiss();
                            pageManager.showNavigation(pageItem.isFlag());
                            // The unbind tracking event is logged only after verification succeeds
                            // on this path.
                            if (t.isSuccess()){
                                unbindAccount(channelButton.channel);
                                MCountTracker.getInstance().logViewClicked(activity, "unbind_" + channelButton.channel.getCode());
                            }
                        }
                    });
        }else{
            confirmUnbind(channelButton.channel);
            // On this path the event is logged when the dialog opens, before the user chooses.
            MCountTracker.getInstance().logViewClicked(activity, "unbind_" + channelButton.channel.getCode());
        }

    }

    /**
     * Cancelable two-button dialog: the confirm button unbinds, and the cancel button does
     * nothing.
     */
    private void confirmUnbind(final LoginType channel) {
        Alerter.Builder.cancelableTwoButtonDialog(activity,
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__unbind_warning),
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbindAccount(channel);
                    }
                },
                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).runPendingTask();
    }

    /**
     * Sends the unbind request with the user's uid and token. On success the local state is
     * patched and the lists are rebuilt without another fetch. A server error code only shows an
     * alert and the page stays. Other errors and failures end the page with a logout result. A
     * login success ends it as a switch-account success.
     */
    private void unbindAccount(final LoginType channelType) {

        new UnbindTask(activity, SdkContext.getInstance().getGameId(),
                userInfo.uid, userInfo.token,
                channelType,
                new BaseLoginHandler<UnbindAccountResult>(
                        activity, SdkContext.getInstance().getGameId(), this.loginData.loginType) {
                    @Override
                    public void onSuccess(UnbindAccountResult account) {
                        Alerter.Builder.toast(activity,
                                PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__unbind_success)).runPendingTask();
                        // Marks the account as changed, so a later CloseViewResult from
                        // fetchAccountInfo reports it.
                        SdkContext.getSessionState().setAccountChanged(true);
                        // availableTypes is replaced with the server's bound types; onUnbindClick
                        // reads it for later unbinds.
                        userInfo.availableTypes = account.getBoundTypes();
                        LoginState state = SdkContext.getSessionState().getLoginState(userInfo.uid);
                        // The map and the order list both drop the channel, and the edited state
                        // is stored back under the same uid before updateLists reads it.
                        state.typeMap.remove(channelType);
                        state.typeOrder.remove(channelType);
                        SdkContext.getSessionState().putLoginState(userInfo.uid, state);
                        updateLists();
                    }

                    @Override
                    public void onErrorCode(final int errorCode, ErrorInfo error) {
                        // The confirm callback is empty, so closing the alert leaves the page as
                        // it was.
                        Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                //do nothing
                            }
                        }).runPendingTask();
                    }

                    @Override
                    public void onError(ErrorInfo error) {
                        loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(ERROR_LOGIN_MODE, error),
                                loginData.getCallback());
                    }

                    @Override
                    public void onLoginSuccess(String sessionToken, AccountInfo2 account) {
                        // The reported account's login type is overwritten with GUEST before the
                        // switch-account result is delivered.
                        account.loginType = LoginType.GUEST;
                        loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(
                                com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT,
                                sessionToken,
                                account),
                                loginData.getCallback());
                    }

                    @Override
                    public void onFailure(ErrorInfo error) {
                        loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(ERROR_LOGIN_MODE, error),
                                loginData.getCallback());
                    }
                }).execute();

    }

    /**
     * A null view is ignored; otherwise the content container is hidden while the task runs.
     */
    protected void hideContent(View view) {
        if (view == null) {
            return;
        }
        View contentView = view.findViewById(R.id.netease_mpay_oversea__content);
        contentView.setVisibility(View.GONE);
    }

    /**
     * Runs a LoginTask with the given uid and token and the stored user's login type; userInfo
     * must be non-null because its loginType is read here. Each callback returns early when the
     * activity is null or finishing, because every branch touches dialogs or views.
     */
    protected void fetchAccountInfo(final String gameUid, final String token) {
        new LoginTask(activity, SdkContext.getInstance().getGameId(),
                loginData.loginType,
                gameUid,
                token,
                userInfo.loginType,
                false,
                new BaseLoginHandler<LoginState>(activity,
                        SdkContext.getInstance().getGameId(), loginData.loginType) {
                    @Override
                    public void onSuccess(LoginState account) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // userInfo is re-read from storage before lists or bind actions use its
                        // fields.
                        loadUserInfo();
                        // Stored in the session so initLists, updateLists and unbindAccount can
                        // read it by uid.
                        SdkContext.getSessionState().putLoginState(gameUid, account);
                        // A loginable target channel in loginData skips the lists and starts
                        // binding it straight away with navigation hidden; the content stays
                        // hidden on this path.
                        if (loginData.getChannel() != null && loginData.getChannel().isLoginable()) {
                            pageManager.hideNavigation(pageManager.getCurrentItem().isFlag());
                            onBindAccount(loginData.getChannel());
                            return;
                        }
                        initLists();
                    }

                    @Override
                    public void onErrorCode(int errorCode, ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // The alert closes the whole page on confirm and reports whether any bind
                        // or unbind changed the account during this visit.
                        Alerter.Builder.createFromConfig(activity, error, new Alerter.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                loadingDialog.finishWithResult(
                                        new LoginResultHandler.CloseViewResult(SdkContext.getSessionState().isAccountChanged()),
                                        loginData.getCallback());
                            }
                        }).runPendingTask();
                    }

                    @Override
                    public void onLoginSuccess(String sessionToken, AccountInfo2 account) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadUserInfo();
                        // As in unbindAccount, the account is reported as GUEST under a
                        // switch-account success.
                        account.loginType = LoginType.GUEST;
                        loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(
                                        com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT,
                                        sessionToken,
                                        account),
                                loginData.getCallback());
                    }

                    @Override
                    public void onError(ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // onError and onFailure both end the page with the same logout result.
                        loadingDialog.finishWithResult(
                                new LoginResultHandler.LogoutResult(ERROR_LOGIN_MODE, error),
                                loginData.getCallback());
                    }

                    @Override
                    public void onFailure(ErrorInfo error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadingDialog.finishWithResult(
                                new LoginResultHandler.LogoutResult(ERROR_LOGIN_MODE, error),
                                loginData.getCallback());
                    }
                }).execute();
    }

    /**
     * Always dismisses the shared loading dialog, even when the view is null.
     */
    private void showContent(View view) {
        LoadingDialog2.getInstance().dismiss();
        if (view == null) {
            return;
        }
        View contentView = view.findViewById(R.id.netease_mpay_oversea__content);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the email row only when email is bound. The icon comes from the bound type inside a
     * catch-all, so a null type or a missing icon view leaves the icon unchanged without failing.
     * When checked, the row gets the account name and a highlighted reset-password button.
     * Otherwise the button is INVISIBLE, keeping its space in the layout.
     */
    private void bindEmailRow(boolean binding, boolean checked, final LoginType bind, LoginState state) {
        final LinearLayout emailRow = activity.findViewById(R.id.netease_mpay_oversea__hydra_email);
        // Filling below still runs when the row is hidden.
        emailRow.setVisibility(binding ? View.VISIBLE : View.GONE);

        try {
            ChannelButtons.ButtonInfo emailItem =
                    ChannelButtons.createIconButton(activity, bind, false);
            ImageView emailIcon = emailRow.findViewById(R.id.netease_mpay_oversea__email_icon);
            if (emailIcon == null) {
                // layout without the icon id: use the first child
                emailIcon = (ImageView) emailRow.getChildAt(0);
            }
            emailIcon.setImageDrawable(emailItem.getIcon());
        } catch (Throwable e) {
        }

        if (checked) {
            TextView email = emailRow.findViewById(R.id.netease_mpay_oversea__bind_title);
            String tips = state.getAccountName(bind);
            email.setText(tips);

            TextView verify = emailRow.findViewById(R.id.netease_mpay_oversea__email_verify);

            String updateBtnTitle =
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__reset_password);
            // The label is sized by TextWidgetUtils against a width dimension chosen by the
            // current orientation and the channel-button size dimension.
            TextWidgetUtils.fitText(updateBtnTitle,
                    verify,
                    isLandscape(activity)
                            ? activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_120)
                            : activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_95) ,
                    activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_55));
            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight);
            // If styling throws, the plain label is used instead.
            try {
                CharSequence realTitle = TextWidgetUtils.styleSpans(updateBtnTitle,
                        new int[]{highlightColor},
                        new String[]{updateBtnTitle},
                        null);
                verify.setText(realTitle);
            } catch (Exception e) {
                verify.setText(updateBtnTitle);
            }

            verify.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Opens the email page in BIND_RESET_PWD mode, targeting the bound email type
                    // captured as bind.
                    openLogin(com.netease.mpay.oversea.platform.LoginType.BIND_RESET_PWD, bind);
                    MCountTracker.getInstance().logViewClicked(activity, "reset_password");
                }
            });
        } else {
            TextView email = emailRow.findViewById(R.id.netease_mpay_oversea__bind_title);
            String tips = state.getAccountName(bind);
            email.setText(tips);
            TextView verify = emailRow.findViewById(R.id.netease_mpay_oversea__email_verify);
            // INVISIBLE rather than GONE, so the name keeps its position.
            verify.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        pageManager.goBack();
        return true;
    }

    @Override
    public String getPageName() {
        return "bind_account";
    }

    /**
     * Opens an email page in the given mode with no session id and the given target channel.
     */
    private void openLogin(com.netease.mpay.oversea.platform.LoginType loginType, LoginType extraLoginType) {
        TransmissionData.LoginData d = new TransmissionData.LoginData(loginType, null).setTargetChannel(extraLoginType);

        EmailLoginPage page = new EmailLoginPage(activity,
                pageManager,
                d,
                new LoginResultHandler(activity, false, false));
        page.show();
    }

    /**
     * Mirrors bindEmailRow for the passport row. When checked, the button depends on
     * state.isPassportVerified(): verified accounts get an update label that starts onBindAccount
     * with NT_PASSPORT_UPDATE, and unverified ones get a reset-password label that opens the
     * passport management URL. Unchecked rows hide the button with INVISIBLE.
     */
    private void bindPassportRow(boolean binding, boolean checked, final LoginType bind, LoginState state) {
        final LinearLayout passportRow = activity.findViewById(R.id.netease_mpay_oversea__passport);
        passportRow.setVisibility(binding ? View.VISIBLE : View.GONE);

        try {
            ChannelButtons.ButtonInfo passportItem =
                    ChannelButtons.createIconButton(activity, bind, false);
            ImageView passportIcon = passportRow.findViewById(R.id.netease_mpay_oversea__passport_icon);
            if (passportIcon == null) {
                // layout without the icon id: use the first child
                passportIcon = (ImageView) passportRow.getChildAt(0);
            }
            passportIcon.setImageDrawable(passportItem.getIcon());
        } catch (Throwable e) {
        }

        if(checked) {
            // Captured as final so the click listener uses the value from when the row was filled,
            // not from a later refresh.
            final boolean pswChecked = state.isPassportVerified();

            TextView passport = passportRow.findViewById(R.id.netease_mpay_oversea__nickname);
            String tips = state.getAccountName(bind);
            passport.setText(tips);

            TextView manage = passportRow.findViewById(R.id.netease_mpay_oversea__account_manage);
            String updateBtnTitle;
            if (pswChecked) {
                updateBtnTitle =
                        PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_update);
            } else {
                updateBtnTitle =
                        PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__reset_password);
            }
            TextWidgetUtils.fitText(updateBtnTitle,
                    manage,
                    isLandscape(activity)
                            ? activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_120)
                            : activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__text_view_width_95) ,
                    activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_55));
            int highlightColor = activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight);
            try {
                CharSequence realTitle = TextWidgetUtils.styleSpans(updateBtnTitle,
                        new int[]{highlightColor},
                        new String[]{updateBtnTitle},
                        null);
                manage.setText(realTitle);
            } catch (Exception e) {
                manage.setText(updateBtnTitle);
            }

            manage.setOnClickListener(new SafeClickListener(){
                @Override
                public void onSafeClick(View v) {
                    if (pswChecked) {
                        // With shouldUpgradePassport set, NT_PASSPORT_UPDATE matches neither tip
                        // case in onBindAccount, so it goes straight to bindAccountType, which
                        // picks PASSPORT_ANONYMOUS_UPDATE outside quick login.
                        onBindAccount(LoginType.NT_PASSPORT_UPDATE);
                        MCountTracker.getInstance().logViewClicked(activity, "update_account");
                    } else {
                        String url = getPassportUrl();
                        ViewUtil.openUrl(activity, url);
                        MCountTracker.getInstance().logViewClicked(activity, "reset_password");
                    }
                }
            });
        }else{
            TextView nickname = passportRow.findViewById(R.id.netease_mpay_oversea__nickname);
            nickname.setText(state.getAccountName(bind));
            TextView manage = passportRow.findViewById(R.id.netease_mpay_oversea__account_manage);
            manage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the passport management URL from the game id, the session's manage URL, the user's
     * uid and token, and the stored device record.
     */
    private String getPassportUrl() {
        KeyValueRecord kv = new AccountLoader(
                activity,
                SdkContext.getInstance().getGameId())
                .records().getDevice();
        // The device record's deviceId fills the email argument; an empty string is passed when no
        // record exists.
        String email = kv != null ? kv.deviceId : "";
        return PassportManageRequest.buildUrl(
                activity,
                SdkContext.getInstance().getGameId(),
                email,
                SdkContext.getSessionState().getPassportManageUrl(),
                userInfo.uid, userInfo.token);
    }

    /**
     * When the session asks for a passport upgrade, email and NT_PASSPORT binds may first show a
     * non-cancelable tip. For email, the text depends on hasPassportBound. For passport, it uses
     * the security email, with a different text depending on whether email is bound; with no email
     * at all there is no tip. Example: with the upgrade flag on and no passport bound, tapping
     * email shows the tip and its button starts an NT_PASSPORT bind, not email. With a passport
     * already bound, the button does nothing.
     */
    private void onBindAccount(final LoginType type) {
        if (SdkContext.getSessionState().shouldUpgradePassport()) {
            String profileTips = null;
            if (LoginType.NT_EMAIL == type) {
                profileTips = PluginHelper.getStringById(activity, hasPassportBound ? R.string.netease_mpay_oversea__bind_email_in_upgrade_prassport_tips : R.string.netease_mpay_oversea__email_upgrade_passport_hint);
            } else if (LoginType.NT_PASSPORT == type) {
                if (hasEmailBound)
                    profileTips = PluginHelper.getFormattedString(
                            activity, R.string.netease_mpay_oversea__upgrade_passport_with_same_email_hint,
                            userInfo.securityEmail);
                else if (!TextUtils.isEmpty(userInfo.securityEmail))
                    profileTips = PluginHelper.getFormattedString(
                            activity, R.string.netease_mpay_oversea__upgrade_passport_with_same_backup_email_hint,
                            userInfo.securityEmail);
            }

            if (!TextUtils.isEmpty(profileTips)) {
                String btnText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
                Alerter.Builder.nonCancelableDialog(activity, profileTips, btnText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (hasPassportBound) {
                                    return;
                                }
                                bindAccountType(LoginType.NT_PASSPORT);
                            }
                        })
                        .runPendingTask();
                // When a tip is shown, the bind runs only from the dialog button, never from here.
                return;
            }
        }
        // Reached without an upgrade flag, for other types, or when no tip text applies.
        bindAccountType(type);
    }

    /**
     * Quick-login flows reuse loginData's mode and session id. Others use
     * PASSPORT_ANONYMOUS_UPDATE for NT_PASSPORT_UPDATE, or BIND_USER, with no session. Email types
     * are checked before passport types. Email opens EmailLoginPage, passport opens
     * PassportLoginPage, and any other channel opens its login activity by code.
     */
    private void bindAccountType(LoginType bind) {
        boolean directLogin = com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType);
        TransmissionData.LoginData d = new TransmissionData.LoginData(!directLogin ? (LoginType.NT_PASSPORT_UPDATE == bind ? com.netease.mpay.oversea.platform.LoginType.PASSPORT_ANONYMOUS_UPDATE : com.netease.mpay.oversea.platform.LoginType.BIND_USER) : loginData.loginType,
                directLogin ? loginData.sessionId : null,
                null).setTargetChannel(bind);

        if (bind.isNtEmail()) {
            EmailLoginPage page = new EmailLoginPage(this.activity, pageManager, d, new LoginResultHandler(this.activity, false, false));
            page.show();
            return;
        }

        if (bind.isNtPassportType()) {
            PassportLoginPage page = new PassportLoginPage(this.activity, pageManager, d, new LoginResultHandler(this.activity, false, false));
            page.show();
            return;
        }
        ActivityLauncher.openChannelLogin(this.activity, bind.getCode(), d);
    }

    public boolean isLandscape(Context context) {
        // Uses the live configuration, unlike the resource flag initLists uses for the grid span.
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * When the page becomes visible again outside quick login, re-reads the current stored login
     * and refetches, so the lists reflect binds made on other pages. A missing user leaves the
     * page as it is. Quick-login modes do not refetch here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !com.netease.mpay.oversea.platform.LoginType.isQuickLoginType(loginData.loginType)) {
            userInfo = new AccountLoader(
                    activity, SdkContext.getInstance().getGameId())
                    .query().getLoginInfo();
            if (userInfo == null) {
                return;
            }
            fetchAccountInfo(userInfo.uid, userInfo.token);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 27 are parsed by the loading dialog; a null result is ignored.
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            if (result == null) {
                return;
            }
            if (LoginResultHandler.ResultType.LOGOUT == result.resultType) {
                // A logout result is cast to ErrorResult, so this branch expects logout results to
                // carry error info, and ends the page with BIND_USER.
                loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(com.netease.mpay.oversea.platform.LoginType.BIND_USER,
                                ((LoginResultHandler.ErrorResult) result).errorInfo),
                        loginData.getCallback());
                return;
            } else if (LoginResultHandler.ResultType.CANCEL == result.resultType) {
                // A cancel alerts only when it carries an error; a plain cancel leaves the page
                // unchanged.
                if (result instanceof LoginResultHandler.ErrorResult) {
                    Alerter.Builder.createFromConfig(activity, ((LoginResultHandler.ErrorResult) result).errorInfo, null).runPendingTask();
                }
                return;
            } else if (LoginResultHandler.ResultType.LOGIN_SUCCESS == result.resultType) {
                // After a successful login the account is marked changed, the user reloaded and
                // account info fetched again, which ends in initLists and, with the grids already
                // built, updateLists.
                SdkContext.getSessionState().setAccountChanged(true);
                loadUserInfo();
                if (userInfo == null) {
                    return;
                }
                fetchAccountInfo(userInfo.uid, userInfo.token);
                return;
            }
        } else if (34 == requestCode) {
            // Request code 34 rebuilds the lists from the state already cached in the session,
            // without a new fetch, and only when a user is loaded.
            if (userInfo == null) {
                return;
            }
            initLists();
        }
    }
}
