/*
 * Shows a grid of login channels and an optional shortcut to the last-used login, and passes each
 * choice to the page item's callback. createView inflates the layout, seeds selectedItem with a
 * cancel result, then calls setupViews. setupViews wires the back and restore-account buttons,
 * fills the channel grid through setupItemList, and binds the last-login shortcut, in that order.
 * lastLoginButton and lastLoginChannel are set while binding and are read later by the shortcut's
 * click listener and by onHiddenChanged. The back key and the back view report selectedItem as a
 * cancellation. The back key reports nothing when the close button is hidden for the channel.
 */
package com.netease.mpay.oversea.channellogin;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config.GameConfig2.LoginItem;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.list.ChannelItemAdapter;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

public class ChannelLoginFragment extends BasePage{

    /**
     * Looked up once in bindLastLoginButton and reused by onHiddenChanged to toggle visibility; it
     * stays null when the inflated layout lacks the view, and every later use checks for that.
     */
    private View lastLoginButton;
    /**
     * Channel the shortcut sends to onApiLogin; the click listener reads this field at click time,
     * so it sees the QUICK_LOGIN override made during binding.
     */
    private LoginType lastLoginChannel;
    /**
     * Result sent on cancel; createView sets it to a LOGIN_BIND cancel result and nothing shown
     * here changes it afterwards.
     */
    private LoginResultHandler.Result2 selectedItem;

    /**
     * Runs in one of two modes: with quick login enabled, the shortcut offers quick login whenever
     * the account history has an enabled account; otherwise it offers the stored account's
     * channel, but only if that channel passes every availability check.
     */
    private void bindLastLoginButton(ViewGroup parentView) {

        lastLoginButton = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_last);
        if (lastLoginButton == null) {
            return;
        }
        // Starts from the stored account's login type; the quick-login branch may replace it with
        // QUICK_LOGIN below.
        lastLoginChannel = new AccountLoader(activity, sessionKey).query().getLoginType();
        if (SdkContext.getSessionState().getQuickLoginConfig().enabled) {
            AccountHistory accountHistory = new AccountLoader(this.activity, sessionKey).getHistory();
            // The shortcut appears only when the history passes both account checks; otherwise it
            // is hidden and lastLoginChannel keeps the stored type.
            if (!accountHistory.noEnabledAccount() && accountHistory.hasEnabledAccount()){
                ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(activity, LoginType.QUICK_LOGIN, true);
                TextView title = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView icon = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (title != null) {
                    title.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login));
                }
                if (icon != null) {
                    icon.setImageDrawable(buttonInfo.getIcon());
                }
                if (lastLoginButton != null) {
                    lastLoginButton.setVisibility(View.VISIBLE);
                    // Overrides the stored channel so the click dispatch and the tracking label
                    // both use quick login.
                    lastLoginChannel = LoginType.QUICK_LOGIN;
                }
            } else {
                if (lastLoginButton != null) {
                    // INVISIBLE rather than GONE, so the shortcut keeps its space and the layout
                    // does not shift.
                    lastLoginButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // The stored channel must be set, not UNKNOWN, allowed by the SDK context for its
            // code, and enabled for this session; failing any of these hides the shortcut.
            if (lastLoginChannel != null
                    && LoginType.UNKNOWN != lastLoginChannel
                    && SdkContext.getInstance().isChannelAllowed(lastLoginChannel.getCode())
                    && SdkContext.getSessionState().isLoginTypeEnabled(lastLoginChannel)) {
                if (lastLoginButton != null) {
                    lastLoginButton.setVisibility(View.VISIBLE);
                }
                ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(this.activity, lastLoginChannel, true);
                TextView title = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView icon = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (title != null) {
                    title.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__login_channel_last_login));
                }
                if (icon != null) {
                    icon.setImageDrawable(buttonInfo.getIcon());
                }
                if (lastLoginButton != null) {
                    lastLoginButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (lastLoginButton != null) {
                    lastLoginButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        // The listener is attached in every mode, including when the shortcut was hidden above.
        if (lastLoginButton != null) {
            lastLoginButton.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onApiLogin(lastLoginChannel);
                    }
                    // Tracking label is the quick-login constant when the override applied, else
                    // "last_login".
                    MCountTracker.getInstance().logViewClicked(activity, lastLoginChannel == LoginType.QUICK_LOGIN ? MCountTracker.Constants.quickLoginName : "last_login");
                }
            }.toClickListener());
        }
    }

    /**
     * Names the page on MpayActivity hosts and logs a page switch under the same "channel_login"
     * name returned by getPageName.
     */
    private void trackPageView() {
        if (activity instanceof MpayActivity) {
            ((MpayActivity) activity).setPageName("channel_login");
        }
        if (activity != null) {
            MCountTracker.getInstance().logPageSwitch2(activity, "channel_login");
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, so the page host decides where the returned view goes.
        View parentView = inflater.inflate(R.layout.netease_mpay_oversea__channel_login_all_home, container, false);
        // Set before setupViews so the back view's listener already has a non-null result to
        // report.
        selectedItem = new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND);
        setupViews((ViewGroup) parentView);

        return parentView;
    }

    @Override
    public boolean onBackPressed() {
        // With the close button hidden, the back key is consumed and nothing is reported, so the
        // user cannot leave this page with it.
        if (SdkContext.getInstance().shouldHideCloseButton(loginData.channel)) {
            return true;
        }
        if (pageItem.callback != null) {
            pageItem.callback.onLoginResult(selectedItem);
        }
        return true;
    }

    public boolean isLandscape() {
        return this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * setupItemList may report a cancel result when there is nothing to show, but
     * bindLastLoginButton still runs afterwards.
     */
    public void setupViews(ViewGroup parentView) {
        Context appContext = parentView.getContext();
        // Without a context the strings cannot be resolved, so the page is left unwired.
        if (appContext == null) {
            return;
        }
        View backView = parentView.findViewById(R.id.netease_mpay_oversea__back);
        if (backView != null) {
            // Matches the back key rule in onBackPressed: hidden for channels whose close button
            // should not show.
            backView.setVisibility(SdkContext.getInstance().shouldHideCloseButton(loginData.channel) ? View.INVISIBLE:View.VISIBLE);
            backView.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (pageItem.callback != null) {
                        // 取消登录
                        pageItem.callback.onLoginResult(selectedItem);
                    }
                }
            }.toClickListener());
        }
        TextView tv = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_choose_text);
        if (tv != null) {
            tv.setText(PluginHelper.getStringById(appContext, R.string.netease_mpay_oversea__login_channel_choose_type));
        }
        ImageView restoreAccount = parentView.findViewById(R.id.netease_mpay_oversea__title_bar_restore_account);
        if (restoreAccount != null) {
            // Visible only if restore is allowed for the data's login type and the channel code is
            // allowed; otherwise INVISIBLE.
            restoreAccount.setVisibility(SdkContext.getSessionState().isRestoreAccountAllowed(loginData.loginType) && SdkContext.getInstance().isChannelAllowed(loginData.channel.getCode()) ? View.VISIBLE:View.INVISIBLE);
        }
        // The session's restore flag takes precedence: when it is off, the button becomes GONE
        // whatever the check above decided.
        if (SdkContext.getSessionState().isRestoreAccountEnabled()) {
            restoreAccount.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onRestoreAccount();
                    }
                }
            }.toClickListener());
        } else {
            restoreAccount.setVisibility(View.GONE);
        }

        setupItemList(parentView, appContext);

        bindLastLoginButton(parentView);
    }

    private void setupItemList(ViewGroup parentView, Context appContext) {
        RecyclerView itemList = parentView.findViewById(R.id.netease_mpay_oversea__channel_login_items);
        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> items = new ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>>();

        ArrayList<LoginItem> loginItems =
                SdkContext.getSessionState().getLoginItems();

        boolean isLandscape = isLandscape();

        // Turns the configured login items into button models for this game and the current
        // orientation.
        items.addAll(LoginPage.buildLoginChannels(this.activity,
                SdkContext.getInstance().getGameId(),
                loginItems, false, isLandscape));
        // The grid is built only when the view exists and both the configured items and the built
        // buttons are non-empty; otherwise the page immediately reports a cancellation.
        if (itemList != null && loginItems != null && !loginItems.isEmpty() && !items.isEmpty()) {
            // Columns are capped by the item count: one item in landscape gives 1 column, and five
            // items in portrait give 2.
            int spanCount = Math.min(items.size(), isLandscape ? 3 : 2);
            itemList.setLayoutManager(new GridLayoutManager(this.activity, spanCount));
            int gridSpacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
            int listHeightSpacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_5);
            // The same column count goes to the decoration so that the spacing it applies lines up
            // with the grid.
            SpacingDecoration spacingDecoration = new SpacingDecoration(spanCount, gridSpacing, listHeightSpacing);
            itemList.addItemDecoration(spacingDecoration);
            // A tap asks the callback to log in with that channel, then logs the click under the
            // channel's type name.
            itemList.setAdapter(new ChannelItemAdapter(appContext, R.layout.netease_mpay_oversea__channel_login_item, items, new ChannelItemAdapter.OnChannelClickListener() {
                @Override
                public void onChannelClick(LoginType channel) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onApiLogin(channel);
                    }
                    MCountTracker.getInstance().logViewClicked(activity, MCountTracker.getTypeName(channel));
                }
            }));
        } else {
            if (pageItem.callback != null) {
                // A fresh LOGIN_BIND cancel result, the same kind as selectedItem.
                pageItem.callback.onLoginResult(new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND));
            }
        }
    }

    /**
     * When the page is shown again in quick-login mode, this rechecks only the shortcut's
     * visibility using noEnabledAccount; it leaves lastLoginChannel, the icon and the text as
     * binding set them.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 页面可见时刷新数据
            if (SdkContext.getSessionState().getQuickLoginConfig().enabled) {
                AccountHistory accountHistory = new AccountLoader(this.activity, sessionKey).getHistory();
                if (accountHistory.noEnabledAccount()) {
                    if (lastLoginButton != null) {
                        lastLoginButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (lastLoginButton != null) {
                        lastLoginButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Logged on every reveal, in both quick-login and normal modes.
            trackPageView();
        }
    }

    @Override
    public String getPageName() {
        return "channel_login";
    }
}
