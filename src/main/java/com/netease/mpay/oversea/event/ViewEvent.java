/*
 * Event wrapping a single PageItem view; its type stays 0 because no constructor sets it.
 */
package com.netease.mpay.oversea.event;

import com.netease.mpay.oversea.ui.page.PageItem;

public class ViewEvent extends Event {
    private PageItem view;

    public ViewEvent(PageItem view) {
        this.view = view;
    }

    public PageItem getView() {
        return this.view;
    }
}
