/*
 * Event describing which page and section to show, together with the page views and a tab config;
 * its type stays 0. An empty page name or section falls back to home, and the page name bind turns
 * back navigation off.
 */
package com.netease.mpay.oversea.event;

import android.text.TextUtils;

import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.ui.page.PageItem;

import java.util.HashMap;

public class PageState extends Event {
    private boolean backEnabled = true;
    private String pageName;
    private HashMap<String, PageItem> pageViews;
    private String section;
    private TabConfig viewModel;

    public void setPageViews(HashMap<String, PageItem> pageViews) {
        this.pageViews = pageViews;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
        if (TextUtils.isEmpty(pageName)) {
            this.pageName = "home";
        }
        // backEnabled is never set back to true here, so after bind any later page name on the
        // same object keeps back disabled.
        if (this.pageName.equals("bind")) {
            this.backEnabled = false;
        }
    }

    public HashMap<String, PageItem> getPageViews() {
        return this.pageViews;
    }

    public String getPageName() {
        return this.pageName;
    }

    public TabConfig getViewModel() {
        return this.viewModel;
    }

    public boolean isSpecialSection() {
        // section is null until setSection runs, so setSection must be called first or this throws
        // a NullPointerException.
        return this.section.equals("security_email") || this.section.equals("setting") || this.section.equals("restore_account");
    }

    public boolean isBackEnabled() {
        return this.backEnabled;
    }

    public void setSection(String section) {
        if (TextUtils.isEmpty(section)) {
            this.section = "home";
        } else {
            this.section = section;
        }
    }

    public void setViewModel(TabConfig viewModel) {
        this.viewModel = viewModel;
    }

    public String getSection() {
        return this.section;
    }
}
