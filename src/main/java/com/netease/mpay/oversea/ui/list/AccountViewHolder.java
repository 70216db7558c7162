/*
 * Binds one saved account row: the channel icon, the nickname and, when quick login is on, server
 * and role lines. Each view lookup may return null and each use is checked, so layouts without one
 * of these views still bind. Clicks go to the adapter's AccountItemListener. The delete icon
 * reports a deletion and the row reports a selection, and both log the click to the tracker.
 */
package com.netease.mpay.oversea.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.ViewUtil;

public class AccountViewHolder extends RecyclerView.ViewHolder {
    private ImageView avatarView;
    private TextView accountNameView;
    private TextView serverView;
    private TextView roleView;
    private ImageView deleteView;
    private boolean selectable;
    private AccountListAdapter.AccountItemListener listener;

    public AccountViewHolder(View root, boolean selectable, AccountListAdapter.AccountItemListener listener) {
        super(root);
        this.selectable = selectable;
        this.listener = listener;
        accountNameView = (TextView) root.findViewById(R.id.netease_mpay_oversea__account);
        serverView = (TextView) root.findViewById(R.id.netease_mpay_oversea__server);
        roleView = (TextView) root.findViewById(R.id.netease_mpay_oversea__role);
        avatarView = (ImageView) root.findViewById(R.id.netease_mpay__login_user_avatar);
        deleteView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__delete);
        // Read once at construction: with quick login off, the server and role lines stay hidden
        // for this holder's life, even though bind still fills their text.
        if (!SdkContext.getSessionState().getQuickLoginConfig().enabled) {
            if (serverView != null) {
                serverView.setVisibility(View.GONE);
            }
            if (roleView != null) {
                roleView.setVisibility(View.GONE);
            }
        }
    }

    public void bind(Context context, int style, final int position, final AccountListAdapter.AccountItem item) {
        final LoginCache info = item.accountInfo;
        // An item in the EDITOR state shows the delete icon and ignores taps on the row.
        final boolean editing = AccountListAdapter.ItemState.EDITOR == item.state;
        if (avatarView != null) {
            ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(context, item.channelType, true);
            avatarView.setImageDrawable(buttonInfo.getIcon());
        }
        if (accountNameView != null) {
            // Styles above 1 keep the nickname on one line, while styles 0 and 1 let it wrap.
            accountNameView.setSingleLine(style > 1);
            accountNameView.setText(info.nickName);
        }
        if (serverView != null) {
            String server = PluginHelper.getStringById(context, R.string.netease_mpay_oversea__quick_login_server);
            // A server named "S1" shows as the localized label, a colon, two spaces and "S1"; the
            // role line below is built the same way.
            serverView.setText(server + ":  " + info.serverName);
        }
        if (roleView != null) {
            String role = PluginHelper.getStringById(context, R.string.netease_mpay_oversea__quick_login_role);
            roleView.setText(role + ":  " + info.roleName);
        }
        if (deleteView != null) {
            // The delete icon shows when the list is selectable or the item is being edited, and
            // is removed from layout otherwise.
            deleteView.setVisibility(selectable || editing ? View.VISIBLE : View.GONE);
            deleteView.setOnClickListener(new ViewUtil.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    // The position captured at bind time is passed along with the cached account.
                    listener.onItemDelete(position, info);
                    MCountTracker.getInstance().logViewClicked(v.getContext(), "delete");
                }
            });
        }
        itemView.setOnClickListener(new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                if (listener == null || editing) {
                    return;
                }
                listener.onItemSelect(position, info);
                // A row tap is logged under the account's sdkUid, while a delete tap is logged
                // under "delete".
                MCountTracker.getInstance().logViewClicked(v.getContext(), info.sdkUid);
            }
        });
    }
}
