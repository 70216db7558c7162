/*
 * A page view that receives PageCallback results, can redraw itself, and reports its current state
 * as a login type.
 */
package com.netease.mpay.oversea.ui.presenter;

import com.netease.mpay.oversea.platform.LoginType;

public interface PageView extends PageCallback {
    void refreshView();

    LoginType getViewState();
}
