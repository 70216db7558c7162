/*
 * Builds login-channel buttons one at a time for a page-based grid. createItemView inflates either
 * a small or a wide button layout, styles it from the item's ButtonHolder, and wires the tap to
 * the LoginActionListener and the click tracker. It then adds the view straight into the given
 * parent, using margins looked up by page and position. The inherited getCount and getItem read
 * the same list.
 */
package com.netease.mpay.oversea.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.ChannelButtons.ButtonHolder;
import com.netease.mpay.oversea.ui.LoginPage.LoginActionListener;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;

public class ChannelGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChannelButtons<ButtonHolder>> items;
    private LoginActionListener listener;
    /**
     * Index 0 holds the wide text button and index 1 the small square one. createItemView picks
     * between them by channel.
     */
    private final int[] layoutIds = new int[]{R.layout.netease_mpay_oversea__channel_login_item, R.layout.netease_mpay_oversea__channel_login_item_small};
    private boolean compact;

    public ChannelGridAdapter(Context context, boolean compact, ArrayList<ChannelButtons<ButtonHolder>> items, LoginActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.compact = compact;
    }

    @Override
    public int getCount() {
        // The list is not null-checked, so items must be non-null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View oldReusableView, ViewGroup parent) {
        return null;
    }

    public View createItemView(int position, final ViewGroup parent, int gravity, int page) {
        final ChannelButtons<ButtonHolder> item = items.get(position);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View root;
        int width;
        int height;
        // The MORE entry uses the small layout, sized by the size_42 dimension on both sides,
        // unless the grid is compact and the session has login-more disabled. Every other channel,
        // and MORE in that compact case, gets the wide layout: size_135 wide and size_42 high.
        if (item.channel == LoginType.MORE && (!compact || SdkContext.getSessionState().isLoginMoreEnabled())) {
            root = inflater.inflate(layoutIds[1], parent, false);
            width = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);
            height = width;
        } else {
            root = inflater.inflate(layoutIds[0], parent, false);
            width = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_135);
            height = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);
        }
        ImageView bgView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__channel_background);
        // This clears any background the layout brings before ViewUtil applies the channel's own
        // background.
        bgView.setBackgroundResource(0);
        ViewUtil.setButtonBackground(item.channel, item.data.button.getIcon(), bgView);
        TextView textView = (TextView) root.findViewById(R.id.netease_mpay_oversea__channel_text);
        Typeface typeface = PluginHelper.getTypeface2();
        // A custom typeface is applied only when the plugin provides one. Otherwise the layout's
        // font stays.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        textView.setText(item.data.button.getTitle());
        textView.setTextColor(item.data.button.getTextColor());
        // Only channel buttons other than MORE have their title fitted to the available space.
        if (item.channel != LoginType.MORE) {
            TextWidgetUtils.fitTextInContext(context, item.data.button.getTitle(), textView);
        }
        final LoginType channelType = item.channel;
        root.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The login request is sent first. The tap is logged afterwards, and only when the
                // parent still has a context, using the tracker's name for the channel.
                if (listener != null) {
                    listener.onApiLogin(channelType);
                }
                if (parent != null && parent.getContext() != null) {
                    MCountTracker.getInstance().logViewClicked(parent.getContext(), MCountTracker.getTypeName(channelType));
                }
            }
        }.toClickListener());
        // Size comes from the layout choice above and gravity from the caller.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, gravity);
        // Margins are read from dimension resources named by page and position. For example, page
        // 1 and position 2 read netease_mpay_oversea__channel_item_1_2_x as the left margin and
        // netease_mpay_oversea__channel_item_1_2_y as the bottom margin.
        String strLeftName = "netease_mpay_oversea__channel_item_" + page + "_" + position + "_x";
        String strBottomName = "netease_mpay_oversea__channel_item_" + page + "_" + position + "_y";
        int paddingLeft = PluginHelper.getDimensionByName(strLeftName);
        int paddingBottom = PluginHelper.getDimensionByName(strBottomName);
        lp.setMargins(paddingLeft, 0, 0, paddingBottom);
        Logger.log("left:" + paddingLeft + "right:" + paddingBottom);
        // The view is added to the parent here as well as returned. Callers must not add it again,
        // because Android rejects adding a view that already has a parent.
        parent.addView(root, lp);
        return root;
    }
}
