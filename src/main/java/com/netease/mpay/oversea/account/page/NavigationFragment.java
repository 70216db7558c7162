/*
 * Shows the account centre's navigation bar, which has a close button and a list of tabs rebuilt
 * whenever a PageState event arrives. createView must run first, since it inflates rootView and
 * creates the item list that the adapter shares with updateNavItems. Each rebuild takes tab names
 * from the page's view model and keeps the enabled items that have a page view. Each kept item
 * gets a key handler that posts a ViewEvent and marks its tab active. The adapter tracks the
 * selected position so a click can deactivate the previous tab and log the choice.
 */
package com.netease.mpay.oversea.account.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.FlagEvent;
import com.netease.mpay.oversea.event.PageState;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.event.ViewEvent;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

public class NavigationFragment extends BasePage {


    private View rootView;
    private RecyclerView navRecycler;
    private ArrayList<PageItem> navItems;

    /**
     * Name of the page the bar marks as selected. It is set from each PageState and updated when a
     * tab's handler accepts a click.
     */
    private String selectedKey;
    private NavAdapter navAdapter;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__uc_navigation_layout, container, false);
        TextView close = rootView.findViewById(R.id.netease_mpay_oversea__close);
        close.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                requestHandle.post(new FlagEvent());
                MCountTracker.getInstance().logViewClicked(activity, "close");
            }
        }.toClickListener());

        navRecycler = rootView.findViewById(R.id.netease_mpay_oversea__uc_navigation_bar);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        // Vertical list in landscape, horizontal list in portrait
        manager.setOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);
        navRecycler.setLayoutManager(manager);
        // The adapter keeps this same list, so updateNavItems refills it in place and notifies the
        // adapter instead of building a new one.
        navItems = new ArrayList<>();
        navAdapter = new NavAdapter(navItems);
        navRecycler.setAdapter(navAdapter);
        return rootView;
    }

    @Override
    public boolean onEvent(Receiver receiver, Event event) {
        // PageState events are consumed here, and any other event goes to BasePage.
        if (event instanceof PageState) {
            updateNavItems((PageState) event);
            return true;
        }
        return super.onEvent(receiver, event);
    }

    private void updateNavItems(PageState pageState) {
        // Falls back to looking the list up again in rootView, which createView must already have
        // inflated.
        if (null == navRecycler) {
            navRecycler = rootView.findViewById(R.id.netease_mpay_oversea__uc_navigation_bar);
        }

        // INVISIBLE rather than GONE keeps the bar's space in the layout. When back is disabled
        // the method returns before clearing, so the old items stay in the hidden list.
        navRecycler.setVisibility(pageState.isBackEnabled() ? View.VISIBLE : View.INVISIBLE);

        if (!pageState.isBackEnabled()) {
            return;
        }
        navItems.clear();
        selectedKey = pageState.getPageName();

        // Tab order follows the view model's tabNames. A name with no matching page view is
        // skipped.
        for (final String key : pageState.getViewModel().tabNames) {
            // The loading page has no navigation entry
            if ("loading".equals(key)) {
                continue;
            }
            final PageItem item = (PageItem) pageState.getPageViews().get(key);
            if (null == item) {
                continue;
            }
            // The handler closes over this key and item, so each tab posts its own page and
            // records its own key as selected.
            item.pageManager = new PageItem.KeyHandler() {
                @Override
                public boolean handleKey(int postion) {
                    requestHandle.post(new ViewEvent(item));
                    ((NavItemHolder) navRecycler.findViewHolderForAdapterPosition(postion)).setActivated(true);
                    selectedKey = key;
                    return true;
                }

                @Override
                public void notifyKey(int postion) {
                    // findViewHolderForAdapterPosition returns null when that position has no
                    // laid-out holder, and deactivation is then skipped. The adapter clears the
                    // item's external flag itself.
                    NavItemHolder holder = (NavItemHolder) navRecycler.findViewHolderForAdapterPosition(postion);
                    if (null != holder) {
                        holder.setActivated(false);
                    }
                }
            };
            // The tab matching the current page name starts active. The adapter reads external
            // when binding to set its selectedPosition.
            if (selectedKey.equals(item.key)) {
                item.external = true;
            }
            // Disabled items still get a handler but are left out of the list, so adapter
            // positions count only enabled tabs.
            if (item.enabled) {
                navItems.add(item);
            }
        }

        // A full rebind makes every holder reapply its item's external flag as the activated
        // state.
        navAdapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        // Returns null because the bar has no page name of its own.
        return null;
    }


    /**
     * Wraps one tab's label. Its activated state is what marks the selected tab.
     */
    static class NavItemHolder extends RecyclerView.ViewHolder {
        TextView label;

        public NavItemHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.netease_mpay_oversea__nav_item);
        }

        public void setActivated(boolean withRed) {
            label.setActivated(withRed);
        }
    }


    private static class NavAdapter extends RecyclerView.Adapter<NavItemHolder> {
        private ArrayList<PageItem> items;
        /**
         * Position of the active tab. It starts at 0 and is overwritten by any bound item whose
         * external flag is true, so after a rebuild it follows the item marked in updateNavItems.
         */
        private int selectedPosition = 0;
        NavAdapter(ArrayList<PageItem> items) {

            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public NavItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The parent's context is cast to Activity to reach its inflater, so the list must sit
            // in an Activity context.
            final View root = ((Activity) (parent.getContext()))
                    .getLayoutInflater()
                    .inflate(R.layout.netease_mpay_oversea__uc_navigation_item, parent, false);
            return new NavItemHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull final NavItemHolder holder, int position) {
            // This position is captured by the click listener below, and both handleKey and
            // notifyKey use it to find holders.
            final int adapterPosition = holder.getAdapterPosition();
            final PageItem item = items.get(adapterPosition);

            // Width and height are read from the same dimension resource, so applyTo gets equal
            // values.
            int height = holder.label.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_45);
            int width = holder.label.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_45);

            item.labelBuilder.applyTo(holder.label, width, height);
            holder.label.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // The selection moves only when the item's handler accepts the key. The new
                    // item is marked external, and a different previously selected tab is cleared
                    // and told through notifyKey to drop its active look.
                    if (item.handleKey(adapterPosition)) {
                        item.external = true;
                        if (adapterPosition != selectedPosition) {
                            PageItem oldItem = items.get(selectedPosition);
                            oldItem.external = false;
                            oldItem.notifyKey(selectedPosition);
                        }
                        selectedPosition = adapterPosition;

                        String action = item.key;
                        // Maps tab keys to tracker action names: for example "switch" is logged as
                        // "switch_account" and "new_game" as "create_new_guest". Any other key is
                        // logged unchanged.
                        switch (action) {
                            case "switch":
                                action = "switch_account";
                                break;
                            case "new_game":
                                action = "create_new_guest";
                                break;
                        }
                        MCountTracker.getInstance().logViewClicked(holder.label.getContext(), action);
                    }
                }
            }.toClickListener());
            // clickable only enables the label. external drives the activated look and, when set,
            // makes this the selected position.
            holder.label.setEnabled(item.clickable);
            holder.label.setActivated(item.external);
            if (item.external) {
                selectedPosition = position;
            }
        }
    }
}
