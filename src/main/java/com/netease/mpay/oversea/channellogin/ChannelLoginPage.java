/*
 * Builds the channel login home screen: one button per configured login channel, all pinned to an
 * anchor gravity read from a resource integer, plus a shortcut to log in again with the last-used
 * or quick-login channel. createView first makes a cancel result (bindInfo) and then calls
 * setupViews. The close button, the back key and an empty channel list all report that same cancel
 * result to the page callback. Tapping the shortcut asks the callback for an API login with
 * lastChannel. Each time the page is shown again, onVisibilityChanged re-checks account history to
 * show or hide the shortcut and reports the page name.
 */
package com.netease.mpay.oversea.channellogin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.cache.AccountHistory;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.list.ChannelGridAdapter;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

public class ChannelLoginPage extends BasePage {

    /**
     * Shortcut view, inflated in setupViews. onVisibilityChanged later shows or hides it only when
     * quick login is enabled.
     */
    private View lastLoginView;
    /**
     * Channel the shortcut logs in with. It starts as the stored account's login type and becomes
     * QUICK_LOGIN only when the quick-login shortcut is made visible.
     */
    private LoginType lastChannel;
    
    /**
     * Cancel result for the LOGIN_BIND platform type, shared by close, back and the empty-list
     * path.
     */
    private LoginResultHandler.Result2 bindInfo;
    
    private void reportPageName() {
        // The page name is set on the host only when it is an MpayActivity, but the page switch is
        // logged for any non-null activity.
        if (activity instanceof MpayActivity) {
            ((MpayActivity) activity).setPageName("channel_login");
        }
        if (activity != null) {
            MCountTracker.getInstance().logPageSwitch2(activity, "channel_login");
        }
    }

    /**
     * Maps the configured anchor mode to a layout gravity; bottom center by default.
     */
    public int anchorGravity() {
        int layoutGravity;
        // Values 1 to 7 and 9 map to a 3x3 grid read row by row from the top left. For example, 3
        // gives RIGHT|TOP and 7 gives LEFT|BOTTOM. The value 8, and any value not listed, falls to
        // the default of bottom center.
        switch (activity.getResources().getInteger(R.integer.netease_mpay_oversea__channel_login_anchor_mode)) {
            case 1: {
                layoutGravity = Gravity.LEFT | Gravity.TOP;
                break;
            }
            case 2: {
                layoutGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            }
            case 3: {
                layoutGravity = Gravity.RIGHT | Gravity.TOP ;
                break;
            }
            case 4: {
                layoutGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            }
            case 5: {
                layoutGravity = Gravity.CENTER;
                break;
            }
            case 6: {
                layoutGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            }
            case 7: {
                layoutGravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            }
            case 9: {
                layoutGravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            }
            default: {
                layoutGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; 
                break;
            }
        }
        return layoutGravity;
    }

    /**
     * 是否横屏
     */
    public boolean isLandscape(){
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.netease_mpay_oversea__channel_login_home, container, false);
        // This must run before setupViews, because the empty-channel branch there sends bindInfo
        // to the callback straight away.
        bindInfo = new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND);
        setupViews((ViewGroup) page);
        return page;
    }

    @Override
    public boolean onBackPressed() {
        // When the close button is hidden for this channel, back is consumed and does nothing, so
        // the user cannot cancel this way either.
        if (SdkContext.getInstance().shouldHideCloseButton(loginData.channel)) {
            return true;
        }

        if (pageItem.callback != null) {
            pageItem.callback.onLoginResult(bindInfo);
        }
        // Back is always reported as handled, so it never falls through to default handling.
        return true;
    }

    public void setupViews(ViewGroup root) {
        View close = root.findViewById(R.id.netease_mpay_oversea__close);
        if (close != null){
            // INVISIBLE, not GONE, so the button keeps its space in the layout when hidden.
            close.setVisibility(SdkContext.getInstance().shouldHideCloseButton(loginData.channel) ? View.INVISIBLE : View.VISIBLE);
            close.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onLoginResult(bindInfo);
                    }
                }
            }.toClickListener());
        }

        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> channels = new ArrayList<>();
        ArrayList<GameConfig2.LoginItem> items = SdkContext.getSessionState().getLoginItems();
        boolean isLandscape = isLandscape();//判断横竖屏
        int align = anchorGravity();//四向版位置

        channels.addAll(LoginPage.buildLoginChannels(activity, sessionKey, items, true, isLandscape));
        // With no configured items or no buttons built, the page cannot offer a choice, so it
        // reports cancel at once.
        if (items != null && !items.isEmpty() && !channels.isEmpty()){
            int itemCount = channels.size();
            ChannelGridAdapter adapter = new ChannelGridAdapter(activity, isLandscape, channels, pageItem.callback);
            for (int i = 0; i < itemCount; i++){
                // Each item view is added to root at the shared anchor gravity. The adapter also
                // gets the index and the total count, for example i = 0..2 with itemCount = 3.
                adapter.createItemView(i, root, align, itemCount);
            }
        }
        else {
            if (pageItem.callback != null) {
                pageItem.callback.onLoginResult(bindInfo);
            }
        }

        lastLoginView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__channel_login_last_type, null, false);
        if (lastLoginView == null) return;
        // The shortcut uses the same anchor gravity as the channel buttons, with a left margin of
        // anchor_x and a bottom margin of anchor_y.
        FrameLayout.LayoutParams paramsLastLogin = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, align);
        paramsLastLogin.setMargins(PluginHelper.getDimensionByName("netease_mpay_oversea__channel_item_anchor_x"), 0, 0, PluginHelper.getDimensionByName("netease_mpay_oversea__channel_item_anchor_y"));
        root.addView(lastLoginView, paramsLastLogin);
        // The stored login type is read even when quick login may replace it below.
        lastChannel = new AccountLoader(activity, sessionKey).query().getLoginType();
        // Quick login takes priority over the stored channel. If quick login is enabled but there
        // is no enabled account, the shortcut stays hidden and the stored channel is not offered.
        if (SdkContext.getSessionState().getQuickLoginConfig().enabled) {
            AccountHistory history = new AccountLoader(activity, sessionKey).getHistory();
            if (history.noEnabledAccount() == false && history.hasEnabledAccount()){
                ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(activity, LoginType.QUICK_LOGIN, true);
                TextView loginText = root.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView loginIcon = root.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (loginText != null) {
                    loginText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__quick_login));
                }
                if (loginIcon != null) {
                    loginIcon.setImageDrawable(buttonInfo.getIcon());
                }
                if (lastLoginView != null){
                    lastLoginView.setVisibility(View.VISIBLE);
                    lastChannel = LoginType.QUICK_LOGIN;
                }
            }
            else {
                if (lastLoginView != null){
                    lastLoginView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // The stored channel is shown only when it is known, allowed by the SDK for its code
            // and enabled for this session. Otherwise the shortcut is hidden, while lastChannel
            // keeps the stored value.
            if (lastChannel != null && LoginType.UNKNOWN != lastChannel && SdkContext.getInstance().isChannelAllowed(lastChannel.getCode()) && SdkContext.getSessionState().isLoginTypeEnabled(lastChannel)){
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.VISIBLE);
                }
                ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(activity, lastChannel, true);
                TextView loginText = root.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView loginIcon = root.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (loginText != null) {
                    loginText.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__login_channel_last_login));
                }
                if (loginIcon != null) {
                    loginIcon.setImageDrawable(buttonInfo.getIcon());
                }
                if (lastLoginView != null){
                    lastLoginView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (lastLoginView != null){
                    lastLoginView.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (lastLoginView != null){
            lastLoginView.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (pageItem.callback != null) {
                        // The click sends whichever channel setupViews chose, either QUICK_LOGIN
                        // or the stored type.
                        pageItem.callback.onApiLogin(lastChannel);
                    }
                    // Quick-login taps are logged under the tracker's quick-login name, and all
                    // other taps as "last_login".
                    MCountTracker.getInstance().logViewClicked(activity, lastChannel == LoginType.QUICK_LOGIN ? MCountTracker.Constants.quickLoginName : "last_login");
                }
            }.toClickListener());
        }
    }

    @Override
    public void onVisibilityChanged(boolean hidden) {
        super.onVisibilityChanged(hidden);
        // The work below runs only when the page becomes visible.
        if (hidden == false) {
            if (SdkContext.getSessionState().getQuickLoginConfig().enabled) {
                // Only the visibility is refreshed. The icon, the text and lastChannel keep what
                // setupViews set. When quick login is disabled, the shortcut is left as it was.
                if (new AccountLoader(activity, sessionKey).getHistory().noEnabledAccount()){
                    if (lastLoginView != null){
                        lastLoginView.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    if (lastLoginView != null){
                        lastLoginView.setVisibility(View.VISIBLE);
                    }
                }
            }
            reportPageName();
        }
    }

    @Override
    public String getPageName() {
        return "channel_login";
    }
}
