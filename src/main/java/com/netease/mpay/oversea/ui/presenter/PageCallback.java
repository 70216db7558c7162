/*
 * Callbacks through which page data operations report results: an item update for a view id, a
 * change, a removal or a loaded account.
 */
package com.netease.mpay.oversea.ui.presenter;

import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.account.model.AccountInfo2;

public interface PageCallback {
    void onItemUpdated(int viewId, ErrorInfo error);

    void onItemChanged(ErrorInfo error);

    void onDataLoaded(String tag, AccountInfo2 account, boolean accountChanged);

    void onItemRemoved(ErrorInfo error);
}
