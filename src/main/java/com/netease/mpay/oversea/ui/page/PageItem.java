/*
 * Wraps a PageInfo together with login data and per-item UI state for one entry. The constructor
 * copies the key, text, display name and group from the info, and picks a background resource
 * prefix: email-security types first, then the home group, then tabs. enabled reflects whether
 * that background was found. Clicks pass through a SafeClickListener to the ItemCallback listener
 * field, and key events go to the KeyHandler field. Status and open-method checks are delegated to
 * the shared PageInfo.
 */
package com.netease.mpay.oversea.ui.page;

import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.emailpassword.SecurityMailItems;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class PageItem {
    /**
     * Receives handleKey and notifyKey; while it is null, handleKey returns false and notifyKey
     * does nothing.
     */
    public KeyHandler pageManager;
    public OnItemClickListener pageInfo;
    public ViewBackground labelBuilder;
    /**
     * Called with this item on each click that SafeClickListener lets through.
     */
    public ItemCallback listener;
    private PageInfo info;
    public View.OnClickListener clickListener;
    /**
     * Mirrors whether the chosen ViewBackground found a background.
     */
    public boolean enabled;
    public boolean checked = false;
    public boolean busy = false;
    private boolean flag = false;
    public String key;
    public LoginPage.LoginActionListener callback;
    public int mode;
    public boolean external;
    private String displayName;
    public String text;
    private TransmissionData.LoginData loginData;
    public String group;
    public boolean clickable;

    public PageItem(int mode, PageInfo info, TransmissionData.LoginData data) {
        this.info = info;
        this.loginData = data;
        this.mode = mode;
        this.key = info.key;
        this.text = info.text;
        this.displayName = info.displayName;
        this.group = info.group;
        // An email-security type takes precedence over the home group, and anything else gets the
        // tab prefix.
        if (this.isEmailSecurity()) {
            this.labelBuilder = new ViewBackground("netease_mpay_oversea__usercenter_security_email_", info);
        } else if ("home".equals(this.group)) {
            this.labelBuilder = new ViewBackground("netease_mpay_oversea__usercenter_home_", info);
        } else {
            this.labelBuilder = new ViewBackground("netease_mpay_oversea__usercenter_tab_", info);
        }

        this.enabled = this.labelBuilder.hasBackground;
        this.checked = false;
        this.clickable = true;
        // The listener field is read at click time, so it can be assigned after construction.
        SafeClickListener listener = new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                if (PageItem.this.listener != null) {
                    PageItem.this.listener.onItemChanged(PageItem.this);
                }
            }
        };
        this.clickListener = listener.toClickListener();
    }

    public static PageItem createLoading(TransmissionData.LoginData data) {
        // Loading and navigation items use mode 0 and an empty group, which makes isPlaceholder
        // true.
        return new PageItem(0, PageInfo.createLoading(), data);
    }

    public static PageItem createNavigation(TransmissionData.LoginData data) {
        return new PageItem(0, PageInfo.createNavigation(), data);
    }

    public String getParentKey() {
        return this.info.parentKey;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getUrl() {
        return this.info.url;
    }

    public boolean isHome() {
        return this.info.isHome();
    }

    public boolean isFlag() {
        return this.flag;
    }

    public boolean isPlaceholder() {
        // True for a null or empty group, or the group "loading".
        return TextUtils.isEmpty(this.group) || "loading".equals(this.group);
    }

    public boolean isExternal() {
        return this.info.isExternalOpen();
    }

    public boolean isEmailSecurity() {
        return SecurityMailItems.isValidStep(this.info.type);
    }

    public boolean isLoginEntry() {
        return this.info.isLoginGate();
    }

    public boolean isOpenable(boolean returnForce) {
        // Status 2 blocks opening unless forced: status 2 gives false with returnForce false and
        // true with returnForce true.
        return this.info.status != 2 || returnForce;
    }

    public void setClickable(boolean clickable) {
        // Only items with status 2 can change clickable; all other items keep the true set in the
        // constructor.
        if (this.info.status == 2) {
            this.clickable = clickable;
        }

    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public TransmissionData.LoginData getLoginData() {
        return this.loginData;
    }

    public void setGroup(String group) {
        // Writes the shared PageInfo too, so info-based checks such as isLoginGate see the new
        // group.
        this.group = group;
        this.getInfo().group = group;
    }

    public PageInfo getInfo() {
        return this.info;
    }

    public boolean handleKey(int code) {
        return this.pageManager != null ? this.pageManager.handleKey(code) : false;
    }

    public void notifyKey(int code) {
        if (this.pageManager != null) {
            this.pageManager.notifyKey(code);
        }

    }

    public interface KeyHandler {
        boolean handleKey(int code);

        void notifyKey(int code);
    }

    public interface OnItemClickListener {
        void onClick(View view);
    }

    public interface ItemCallback {
        void onItemChanged(PageItem item);
    }
}
