/*
 * Ties an adapter's refreshable flag to fragment visibility. When the fragment is shown again, it
 * replays each cached item update through notifyItem and then empties the cache.
 */
package com.netease.ntunisdk.piclib.observer;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.dataholder.EntityInfoWithAdapter;

public class AdapterRefreshObserver implements OnFragmentHiddenChangedObserver {
    private final SelNumBaseAdapter<?> adapter;

    public AdapterRefreshObserver(SelNumBaseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        adapter.refreshable = !hidden;
        if (adapter.refreshable) {
            for (EntityInfoWithAdapter entityInfoWithAdapter : adapter.cache) {
                adapter.notifyItem(entityInfoWithAdapter);
            }
            // Cleared only after the loop, so each cached entry is notified exactly once.
            adapter.clearCache();
        }
    }

}
