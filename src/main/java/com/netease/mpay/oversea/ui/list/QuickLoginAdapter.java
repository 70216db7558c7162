/*
 * Lists accounts for quick login in a RecyclerView. Each row shows the channel icon, the nickname
 * and, unless the account is marked selected, its server and role. The adapter owns the host
 * Activity and passes it to QuickLoginViewHolder.bind for every row. The holder sends delete and
 * select taps to QuickLoginActionListener with the bound position and the account's LoginCache,
 * then logs each tap with MCountTracker.
 */
package com.netease.mpay.oversea.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

public class QuickLoginAdapter extends RecyclerView.Adapter<QuickLoginAdapter.QuickLoginViewHolder> {
    private Activity activity;
    private QuickLoginActionListener listener;
    private ArrayList<QuickLoginAccount> accounts;

    public QuickLoginAdapter(Activity activity, ArrayList<QuickLoginAccount> accounts, QuickLoginActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.accounts = accounts;
    }

    @Override
    public QuickLoginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__passport_quick_login_item, parent, false);
        QuickLoginViewHolder holder = new QuickLoginViewHolder(root, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(QuickLoginViewHolder holder, int position) {
        QuickLoginAccount item = accounts.get(position);
        holder.bind(activity, position, item);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty, and onBindViewHolder is then never reached.
        if (accounts == null) {
            return 0;
        }
        return accounts.size();
    }

    public static class QuickLoginViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView accountNameView;
        private TextView serverView;
        private TextView roleView;
        QuickLoginActionListener actionListener;
        private ImageView deleteView;


        public QuickLoginViewHolder(View root, QuickLoginActionListener listener) {
            super(root);
            this.actionListener = listener;
            accountNameView = (TextView) root.findViewById(R.id.netease_mpay_oversea__account);
            serverView = (TextView) root.findViewById(R.id.netease_mpay_oversea__server);
            roleView = (TextView) root.findViewById(R.id.netease_mpay_oversea__role);
            avatarView = (ImageView) root.findViewById(R.id.netease_mpay__login_user_avatar);
            deleteView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__delete);
            // The quick-login config is read once, when the holder is created. When it is
            // disabled, the server and role lines stay hidden for this holder's lifetime, even
            // though bind still fills in their text.
            if (!SdkContext.getSessionState().getQuickLoginConfig().enabled) {
                serverView.setVisibility(View.GONE);
                roleView.setVisibility(View.GONE);
            }
        }

        void bind(Context context, final int position, final QuickLoginAccount item) {
            // The avatar shows the icon of the account's login channel, built through
            // ChannelButtons.createIconButton.
            ChannelButtons.ButtonInfo buttonInfo = ChannelButtons.createIconButton(context, item.channelType, true);
            avatarView.setImageDrawable(buttonInfo.getIcon());
            // item.accountInfo must be set before binding, because its fields are read directly.
            LoginCache info = item.accountInfo;
            accountNameView.setText(info.nickName);
            // Unselected accounts show a label, two spaces and a value. For example, a label
            // Server and server name S1 give "Server:  S1". The selected account has both lines
            // blanked.
            if (!item.selected) {
                String server = PluginHelper.getStringById(context, R.string.netease_mpay_oversea__quick_login_server);
                String role = PluginHelper.getStringById(context, R.string.netease_mpay_oversea__quick_login_role);
                serverView.setText(server + ":  " + info.serverName);
                roleView.setText(role + ":  " + info.roleName);
            } else {
                serverView.setText("");
                roleView.setText("");
            }
            // Both handlers are replaced on every bind. They report the position captured when
            // this row was last bound.
            deleteView.setOnClickListener(new ViewUtil.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (actionListener == null) {
                        return;
                    }
                    // The delete is reported first, and the tap is then logged under the fixed
                    // name delete.
                    actionListener.onAccountDelete(position, item.accountInfo);
                    MCountTracker.getInstance().logViewClicked(v.getContext(), "delete");
                }
            });
            itemView.setOnClickListener(new ViewUtil.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (actionListener == null) {
                        return;
                    }
                    actionListener.onAccountSelect(position, item.accountInfo);
                    MCountTracker mCountTracker = MCountTracker.getInstance();
                    // A selection is logged under the account's SDK uid instead of a fixed name.
                    mCountTracker.logViewClicked(v.getContext(), item.accountInfo.sdkUid);
                }
            });
        }
    }

    /**
     * Row data built by the caller; channelType picks the avatar icon, and selected blanks the
     * server and role lines.
     */
    public static class QuickLoginAccount {
        public LoginCache accountInfo;
        public LoginType channelType;
        public boolean selected = false;
        public boolean expanded = false;

        public QuickLoginAccount() {
            AccountListAdapter.ItemState initialState = AccountListAdapter.ItemState.NORMAL;
        }
    }

    public interface QuickLoginActionListener {
        void onAccountDelete(int position, LoginCache item);

        void onAccountSelect(int position, LoginCache item);
    }
}
