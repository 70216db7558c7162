/*
 * Provides a Fragment that hosts exactly one BasePage and forwards lifecycle and input to it.
 * PageManager builds it through PageFragmentBuilder: configure() stores the manager, item and
 * snapshot, then createPage() creates the page class named by the item's display name and binds
 * the item. Android callbacks and the dispatch* methods all null-check the page, because creation
 * can fail and onDestroyView releases it. When no page exists at the time a view is requested, the
 * fragment finishes a host activity that is not already finishing and shows no view.
 */
package com.netease.mpay.oversea.ui.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.history.Snapshot;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.HashMap;

public class PageFragment extends Fragment {
    private PageManager pageManager;
    protected PageItem item;
    private Snapshot<HashMap<String, Object>> dataMap;
    private BasePage page;
    private FragmentActivity activity;

    /**
     * PageManager calls this when it re-shows a fragment that is already added, in place of a full
     * view creation.
     */
    public void notifyShown() {
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.resume();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Does nothing if build() already created the page. For a fragment restored without the
        // builder, item and activity are null: the create call throws and is caught, and the
        // method returns null without finishing anything.
        createPage(this.activity);
        BasePage page2 = this.page;
        if (page2 != null) {
            // The page counts as resumed as soon as its view is requested.
            page2.resumed = true;
            return page2.createView(layoutInflater, viewGroup, bundle);
        }
        // The page could not be created, so the host activity is closed instead of showing an
        // empty screen.
        FragmentActivity fragmentActivity = this.activity;
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        this.activity.finish();
        return null;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        // Destroys the page here only if onDestroyView did not already release it.
        super.onDestroy();
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.destroy();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        BasePage page2 = this.page;
        if (page2 != null) {
            // Nulling the page makes the later onDestroy and the dispatch methods skip it.
            // PageManager.loadPage also calls this directly on the fragment it replaces.
            page2.destroy();
            this.page = null;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        Logger.log("" + z);
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.onHiddenChanged(z);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        // Reports the page name to an MpayActivity host and logs a page switch only for a
        // non-empty name.
        super.onResume();
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.onResume();
            String pageName = this.page.getPageName();
            FragmentActivity fragmentActivity = this.activity;
            if (fragmentActivity instanceof MpayActivity) {
                ((MpayActivity) fragmentActivity).setPageName(pageName);
            }
            if (!TextUtils.isEmpty(pageName)) {
                MCountTracker.getInstance().logPageSwitch2(this.activity, pageName);
            }
        }
    }

    private void createPage(FragmentActivity fragmentActivity) {
        // Runs only while no page exists. If create() returns null, bind() throws, and the catch
        // leaves the page null.
        if (this.page == null) {
            this.activity = fragmentActivity;
            try {
                this.page = BasePage.create(fragmentActivity, this.pageManager, this.item.getDisplayName(), this.dataMap);
                this.page.bind(this.item);
            } catch (Exception ignored) {
                this.page = null;
            }
        }
    }

    public void dispatchHiddenChanged(boolean z) {
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.onVisibilityChanged(z);
        }
    }

    /**
     * The result goes to the page and then to the manager's navigator, if one is set. pageManager
     * must be non-null here.
     */
    public void dispatchActivityResult(int i, int i2, Intent intent) {
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.onActivityResult(i, i2, intent);
        }
        if (this.pageManager.getNavigator() != null) {
            this.pageManager.getNavigator().onActivityResult(i, i2, intent);
        }
    }

    public void dispatchKeyEvent(KeyEvent keyEvent) {
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.onKeyEvent(keyEvent);
        }
    }

    /**
     * True only when a page exists and its onBackPressed consumes the event.
     */
    public boolean isBackIntercepted() {
        BasePage page2 = this.page;
        if (page2 != null) {
            return page2.onBackPressed();
        }
        return false;
    }

    public void dispatchTouchEvent(MotionEvent motionEvent) {
        BasePage page2 = this.page;
        if (page2 != null) {
            page2.dispatchTouch(motionEvent);
        }
    }

    /**
     * Stores the collaborators only; the page is created later by build() or onCreateView.
     */
    public PageFragment configure(PageManager pageManager2, PageItem pageItem, Snapshot<HashMap<String, Object>> snapshot) {
        this.item = pageItem;
        this.pageManager = pageManager2;
        this.dataMap = snapshot;
        return this;
    }

    public static class PageFragmentBuilder {
        private PageItem item;
        private PageManager pageManager;
        private Snapshot<HashMap<String, Object>> dataMap;

        public PageFragmentBuilder withItem(PageItem pageItem) {
            this.item = pageItem;
            return this;
        }

        public PageFragmentBuilder withPageManager(PageManager pageManager) {
            this.pageManager = pageManager;
            return this;
        }

        public PageFragmentBuilder withDataMap(Snapshot<HashMap<String, Object>> snapshot) {
            this.dataMap = snapshot;
            return this;
        }

        /**
         * Creates the page before the fragment is attached, so onCreateView reuses it. A builder
         * without withDataMap leaves the page's data map null.
         */
        public PageFragment build(FragmentActivity activity) {
            PageFragment fragment = new PageFragment().configure(this.pageManager, this.item, this.dataMap);
            fragment.createPage(activity);
            return fragment;
        }
    }
}
