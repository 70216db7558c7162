/*
 * Shows every login channel in a grid: three columns in landscape and two in portrait. The
 * passport layout and filtering are used when the session is in passport style. In passport style,
 * items of NT passport type and items on the session's excluded list are dropped before buttons
 * are built. Tapping a channel asks the page callback for an API login with that channel and logs
 * the tap. Back, the back button, the close button and the restore-account icon each route to a
 * different callback action. The back button in passport style goes back through the page manager
 * instead.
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

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.list.ChannelItemAdapter;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

public class ChannelMorePage extends BasePage {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by passport style, and setupViews checks for null on most of the
        // views it looks up.
        View page = inflater.inflate(SdkContext.getSessionState().isPassportStyle() ? R.layout.netease_mpay_oversea__passport_more : R.layout.netease_mpay_oversea__channel_login_more, container, false);
        setupViews(page);
        return page;
    }

    @Override
    public boolean onBackPressed() {
        // Back returns to account login and is handled only when a callback exists. Otherwise
        // false lets default handling run.
        if (pageItem.callback != null) {
            pageItem.callback.onAccountLogin();
            return true;
        }
        else {
            return false;
        }
    }

    public void setupViews(View root) {
        // A null root or context leaves the page with no views set up and no callback fired.
        if (root == null) return;
        Context context = root.getContext();
        if (context == null) return;
        TextView title = root.findViewById(R.id.netease_mpay_oversea__channel_login_choose_text);
        if (title != null){
            title.setText(PluginHelper.getStringById(context, R.string.netease_mpay_oversea__login_channel_choose_type));
        }
        ImageView restoreAccount = root.findViewById(R.id.netease_mpay_oversea__title_bar_restore_account);
        if (restoreAccount != null){
            // The icon shows only when restore is allowed for the current login type and the
            // channel is allowed by the SDK.
            restoreAccount.setVisibility(SdkContext.getSessionState().isRestoreAccountAllowed(loginData.loginType) && SdkContext.getInstance().isChannelAllowed(loginData.channel.getCode()) ? View.VISIBLE : View.INVISIBLE);
        }

        // When restore is disabled for the session, GONE overrides the visibility set above and no
        // click listener is attached.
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

        RecyclerView items = root.findViewById(R.id.netease_mpay_oversea__channel_login_more_items);

        ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> channels = new ArrayList<>();
        ArrayList<GameConfig2.LoginItem> loginItems = SdkContext.getSessionState().getLoginItems();
        // The orientation is read from the root view's context, not the activity.
        boolean isLandscape = isLandscape(context);
        if (SdkContext.getSessionState().isPassportStyle()) {
            ArrayList<GameConfig2.LoginItem> itemsFiltered = new ArrayList<>();
            // Example: with items [A, P, B], where P is an NT passport type, and excluded [B], the
            // filtered list is [A].
            for (GameConfig2.LoginItem item : loginItems) {
                if (LoginType.isNtPassport(item.type)) continue;
                boolean isExcluded = false;
                for (GameConfig2.LoginItem excluded : SdkContext.getSessionState().getExcludedItems()) {
                    if (item.type == excluded.type) {
                        isExcluded = true;
                    }
                    // The loop stops at the first excluded item with a matching type.
                    if (isExcluded) break;
                }
                if (!isExcluded) itemsFiltered.add(item);
            }

            channels.addAll(LoginPage.buildLoginChannels(activity, SdkContext.getInstance().getGameId(), itemsFiltered, false, isLandscape));
        }
        else {
            channels.addAll(LoginPage.buildLoginChannels(activity, SdkContext.getInstance().getGameId(), loginItems, false, isLandscape));
        }
        // The emptiness check uses the unfiltered loginItems, so a passport list that filters down
        // to nothing is caught only if no buttons get built.
        if (items != null && loginItems != null && !loginItems.isEmpty() && !channels.isEmpty()){
            items.setLayoutManager(new GridLayoutManager(activity, (isLandscape ? 3 : 2)));
            // spanCount repeats the column count given to the layout manager, so the spacing
            // decoration lines up with the grid.
            int spanCount = isLandscape ? 3 : 2;
            int horizontalSpacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
            int verticalSpacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_5);
            items.addItemDecoration(new SpacingDecoration(spanCount, horizontalSpacing, verticalSpacing));
            items.setAdapter(new ChannelItemAdapter(context, R.layout.netease_mpay_oversea__channel_login_item, channels, new ChannelItemAdapter.OnChannelClickListener() {
                @Override
                public void onChannelClick(LoginType channel) {
                    if (pageItem.callback != null) {
                        pageItem.callback.onApiLogin(channel);
                    }
                    // Each tap is logged under the tracker's type name for the chosen channel.
                    MCountTracker.getInstance().logViewClicked(activity, MCountTracker.getTypeName(channel));
                }
            }));
        }
        else {
            // With nothing to list, the page reports a LOGIN_BIND cancel at once.
            if (pageItem.callback != null) {
                pageItem.callback.onLoginResult(new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND));
            }
        }

        View back = root.findViewById(R.id.netease_mpay_oversea__back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // In passport style, back goes to the previous page. Otherwise it goes to account
                // login, as the back key does.
                if (SdkContext.getSessionState().isPassportStyle()) {
                    pageManager.goBack();
                }
                else {
                    if (pageItem.callback != null) {
                        pageItem.callback.onAccountLogin();
                    }
                }
            }
        });

        if (SdkContext.getSessionState().isPassportStyle()) {
            View closeButton = root.findViewById(R.id.netease_mpay_oversea__close);
            if (closeButton != null){
                // The close button is wired only in passport style. It is hidden when the SDK says
                // the close button should be hidden for this channel.
                closeButton.setVisibility(SdkContext.getInstance().shouldHideCloseButton(loginData.channel) == false ? View.VISIBLE : View.INVISIBLE);
                closeButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        if (pageItem.callback != null) {
                            pageItem.callback.onLoginResult(new LoginResultHandler.CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND));
                        }
                    }
                }.toClickListener());
            }
        }
    }

    /**
     * 是否横屏
     */
    public boolean isLandscape(Context context){
        // True only for ORIENTATION_LANDSCAPE, so portrait and undefined orientations both get the
        // two-column grid.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public String getPageName() {
        return "channel_login";
    }
}
