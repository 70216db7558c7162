/*
 * Holds the user center's tab pages and the keys of server-sent tabs. The constructor seeds tabs
 * with a loading page before any server tab is parsed.
 */
package com.netease.mpay.oversea.usercenter.request;

import com.netease.mpay.oversea.ui.page.PageInfo;

import java.util.ArrayList;

public class TabConfig {
    public ArrayList<String> tabNames;
    public ArrayList<PageInfo> tabs;

    public TabConfig() {
        tabNames = new ArrayList<String>();
        tabs = new ArrayList<PageInfo>();
        addTab(PageInfo.createLoading());
    }

    public void addTab(PageInfo tabPage) {
        tabs.add(tabPage);
    }

    public void addTabName(String key) {
        tabNames.add(key);
    }
}
