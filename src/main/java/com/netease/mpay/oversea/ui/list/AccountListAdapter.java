/*
 * Feeds a RecyclerView with saved login accounts. Each row is inflated from the layout id given at
 * construction and handed to an AccountViewHolder along with the selectable flag and the listener.
 * On binding, the holder receives the context, the item style, the position and that row's
 * AccountItem.
 */
package com.netease.mpay.oversea.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.login.cache.LoginCache;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class AccountListAdapter extends RecyclerView.Adapter<AccountViewHolder> {
    private Context context;
    private ArrayList<AccountItem> items;
    private AccountItemListener listener;
    private int layoutId;
    private int itemStyle;
    private boolean selectable = false;

    public AccountListAdapter(Context context, int layoutId, int itemStyle, boolean selectable, ArrayList<AccountItem> items, AccountItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.layoutId = layoutId;
        this.itemStyle = itemStyle;
        this.selectable = selectable;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is cast to Activity to reach its layout inflater, so a non-Activity Context
        // throws ClassCastException here. The row is inflated unattached because RecyclerView
        // attaches it itself.
        View root = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        AccountViewHolder holder = new AccountViewHolder(root, selectable, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        holder.bind(context, itemStyle, position, items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list instead of failing. In that case onBindViewHolder
        // is never called, so it needs no null check of its own.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Row display modes carried by each AccountItem and passed to the holder through the item.
     */
    public enum ItemState {
        NORMAL,
        NORMAL_ALL,
        EDITOR,
    }

    public static class AccountItem {
        public LoginCache accountInfo;
        public LoginType channelType;
        /**
         * Rows start in NORMAL unless the caller sets another state before binding.
         */
        public ItemState state = ItemState.NORMAL;
    }

    public interface AccountItemListener {

        void onItemDelete(int position, LoginCache item);

        void onItemSelect(int position, LoginCache item);
    }
}
