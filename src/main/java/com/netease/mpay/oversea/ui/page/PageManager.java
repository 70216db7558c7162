/*
 * Decides which page fragment a host FragmentActivity shows. It keeps a registry of items by key,
 * the current content fragment and item, the last navigation item, and a HistoryStack of per-page
 * data snapshots. switchTo, openByKey, finish and goBack all end in loadPage or clearItem, which
 * swap the content or login container. showFragment adds fragments to the navigation container.
 * External items open a browser instead. The host activity must be a FragmentActivity; after
 * release() nulls it, loadPage and showFragment do nothing.
 */
package com.netease.mpay.oversea.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.netease.mpay.oversea.BrowserLauncher;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.history.HistoryStack;
import com.netease.mpay.oversea.history.Snapshot;
import com.netease.mpay.oversea.emailpassword.SecurityMailItems;
import com.netease.mpay.oversea.ui.LoginPresenter;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PageManager {
    /**
     * loadPage pushes a new snapshot for each forward navigation; goBack pops one and reloads the
     * parent with the snapshot beneath.
     */
    private final HistoryStack pageStore;
    private final HashMap<String, PageItem> itemsByKey;
    private int contentId;
    private int navigationId;
    private int loginId;
    private Activity activity;
    private Fragment currentFragment;
    /**
     * currentItem tracks the content container and lastItem the navigation container; each blocks
     * reloading the same key in its container.
     */
    private PageItem currentItem;
    private PageItem lastItem;
    private LoginPresenter navigator;
    private View navigationView;
    private View contentView;

    private PageManager(Activity activity, int mode, int contentId, int navigationId, int loginId) {
        this.activity = activity;
        this.itemsByKey = new HashMap();
        new ArrayList<>();
        this.contentId = contentId;
        this.navigationId = navigationId;
        this.loginId = loginId;
        this.pageStore = new HistoryStack();
    }

    /**
     * The user center uses separate content, navigation and login containers. The simple and
     * channel-login factories pass -1 for containers they do not use, and channel login shares one
     * container for content and login.
     */
    public static PageManager createUserCenter(Activity activity) {
        return new PageManager(activity,
                2,
                R.id.netease_mpay_oversea__uc_content,
                R.id.netease_mpay_oversea__uc_navigation,
                R.id.netease_mpay_oversea__login);
    }

    public void setViews(View contentView, View navigationView) {
        this.contentView = contentView;
        this.navigationView = navigationView;
    }

    public void showNavigation(boolean show) {
        // true makes the navigation view visible and false makes the content view visible; neither
        // call hides the other view.
        if (this.contentView != null && !show) {
            this.contentView.setVisibility(View.VISIBLE);
        }

        if (this.navigationView != null && show) {
            this.navigationView.setVisibility(View.VISIBLE);
        }

    }

    public boolean openItem(PageItem item) {
        if (item == null) {
            return false;
        } else {
            this.showFragment(item);
            return true;
        }
    }

    public void release() {
        // With activity null, later loadPage and showFragment calls are skipped.
        this.pageStore.clear();
        this.currentFragment = null;
        this.activity = null;
    }

    public LoginPresenter getNavigator() {
        return this.navigator;
    }

    public HashMap<String, PageItem> getItems() {
        return this.itemsByKey;
    }

    public void hideNavigation(boolean hide) {
        // The inverse of showNavigation: false hides the content view and true hides the
        // navigation view, both with GONE.
        if (this.contentView != null && !hide) {
            this.contentView.setVisibility(View.GONE);
        }

        if (this.navigationView != null && hide) {
            this.navigationView.setVisibility(View.GONE);
        }

    }

    public synchronized void showFragment(PageItem item) {
        // Skips an item whose key matches the last navigation item, and skips everything after
        // release().
        if (item != null && (this.lastItem == null || !this.lastItem.key.equals(item.key)) && this.activity != null) {
            ViewUtil.hideKeyboard(this.activity);
            FragmentTransaction transaction = ((FragmentActivity) this.activity)
                    .getSupportFragmentManager()
                    .beginTransaction();
            PageFragment page = (new PageFragment.PageFragmentBuilder())
                    .withPageManager(this)
                    .withItem(item)
                    .build((FragmentActivity) this.activity);
            if (page.isAdded()) {
                transaction.show(page).commitAllowingStateLoss();
                page.notifyShown();
            } else {
                // No snapshot is passed for navigation fragments, so their pages get a null data
                // map.
                transaction.add(this.navigationId, page);
                transaction.commitAllowingStateLoss();
            }

            this.itemsByKey.put(item.key, item);
            this.lastItem = item;
        }
    }

    public Fragment getCurrentFragment() {
        return this.currentFragment;
    }

    public PageItem getCurrentItem() {
        return this.currentItem;
    }

    public PageItem getItem(String key) {
        return this.itemsByKey.get(key);
    }

    /**
     * Returns false for external items after opening the browser. It returns true even when
     * loadPage skips an item that is already current.
     */
    public boolean switchTo(PageItem item) {
        if (item == null) {
            return false;
        } else if (item.isExternal()) {
            this.openExternalUrl(item.getUrl());
            return false;
        } else {
            this.loadPage(item, null);
            return true;
        }
    }

    public boolean openByKey(String key) {
        PageItem item = this.itemsByKey.get(key);
        if (item == null) {
            // An unknown key falls back to "home"; if that is missing too, switchTo(null) returns
            // false.
            item = this.itemsByKey.get("home");
        }

        return this.switchTo(item);
    }

    public void goBack() {
        // Child entries carry their parent's key as group, so this finds the parent. For current
        // "b" in group "a", b's snapshot is popped and "a" reloads with the snapshot beneath.
        // Requires a current item.
        PageItem item = this.itemsByKey.get(this.currentItem.group);
        if (item != null) {
            this.pageStore.pop();
            Snapshot<HashMap<String, Object>> last = this.pageStore.getCurrent();
            this.loadPage(item, last);
        }
    }

    public void finish(String redirect) {
        // Opens a registered redirect key; otherwise removes the current content page.
        if (!TextUtils.isEmpty(redirect) && this.itemsByKey.containsKey(redirect)) {
            this.openByKey(redirect);
        } else {
            this.clearItem(this.currentItem);
        }
    }

    public static PageManager createSimple(Activity activity) {
        return new PageManager(activity,
                3,
                R.id.netease_mpay_oversea__uc_content,
                -1,
                -1);
    }

    public static PageManager createChannelLogin(Activity activity) {
        return new PageManager(activity,
                1,
                R.id.netease_mpay_oversea__channel_login_content,
                -1,
                R.id.netease_mpay_oversea__channel_login_content);
    }

    private synchronized void openExternalUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            BrowserLauncher launcher = new BrowserLauncher(url);
            // Tries BrowserLauncher first and falls back to an ACTION_VIEW intent; a failure to
            // start it, such as no matching app, is swallowed.
            if (!launcher.launchBrowser(this.activity)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));

                try {
                    this.activity.startActivity(intent);
                } catch (Exception e) {
                }

            }
        }
    }

    private synchronized void loadPage(PageItem item, Snapshot<HashMap<String, Object>> state) {
        if (item != null && (this.currentItem == null || !this.currentItem.key.equals(item.key)) &&
                this.activity != null) {
            ViewUtil.hideKeyboard(this.activity);
            FragmentManager manager = ((FragmentActivity)this.activity).getSupportFragmentManager();
            // A null state means forward navigation, so a fresh snapshot keyed by the item is
            // pushed. goBack passes an existing snapshot, and nothing is pushed then.
            if (state == null) {
                Snapshot<HashMap<String, Object>> dataMap = new Snapshot<>(item.key, item.group, new HashMap<>());
                this.pageStore.push(item.key, dataMap);
                state = dataMap;
            }

            FragmentTransaction trans = manager.beginTransaction();
            PageFragment fragment = (new PageFragment.PageFragmentBuilder())
                    .withPageManager(this)
                    .withDataMap(state)
                    .withItem(item)
                    .build((FragmentActivity) this.activity);
            if (this.currentFragment != null && this.currentFragment != fragment) {
                trans.remove(this.currentFragment);
                // Calling onDestroyView directly destroys the old page at once, before the
                // transaction runs.
                this.currentFragment.onDestroyView();
            }

            if (fragment.isAdded()) {
                trans.show(fragment).commitAllowingStateLoss();
                fragment.notifyShown();
            } else {
                // Flagged items go into the login container, with navigation visible and content
                // INVISIBLE. Others go into the content container, with navigation GONE.
                if (item.isFlag()) {
                    if (this.navigationView != null) {
                        this.navigationView.setVisibility(View.VISIBLE);
                    }

                    if (this.contentView != null) {
                        this.contentView.setVisibility(View.INVISIBLE);
                    }

                    trans.add(this.loginId, fragment);
                } else {
                    if (this.navigationView != null) {
                        this.navigationView.setVisibility(View.GONE);
                    }

                    if (this.contentView != null) {
                        this.contentView.setVisibility(View.VISIBLE);
                    }

                    trans.add(this.contentId, fragment);
                }

                // commitAllowingStateLoss does not throw after the activity has saved state, but
                // the change can be lost if the activity is later restored.
                trans.commitAllowingStateLoss();
            }

            this.itemsByKey.put(item.key, item);
            this.currentFragment = fragment;
            this.currentItem = item;
        }
    }

    /**
     * Removes the current fragment and resets the current fragment and item; the item stays
     * registered. Needs a live activity.
     */
    public synchronized void clearItem(PageItem item) {
        if (item != null) {
            ViewUtil.hideKeyboard(this.activity);
            FragmentTransaction trans = ((FragmentActivity)this.activity).getSupportFragmentManager().beginTransaction();
            if (this.currentFragment != null) {
                trans.remove(this.currentFragment);
            }
            trans.commitAllowingStateLoss();

            this.itemsByKey.put(item.key, item);
            this.currentFragment = null;
            this.currentItem = null;
        }
    }

    public void loadItems(TabConfig config, TransmissionData.LoginData data) {
        if (config != null) {
            for (PageInfo info : config.tabs) {
                // mode comes from SecurityMailItems.flowIdOf(key), and a repeated key replaces the
                // earlier item.
                this.itemsByKey.put(info.key, new PageItem(SecurityMailItems.flowIdOf(info.key), info, data));
            }

            ArrayList<String> tabNames = config.tabNames;
        }
    }

    public void setNavigator(LoginPresenter navigator) {
        this.navigator = navigator;
    }
}
