/*
 * Holds the parsed game configuration: global flags, nested sub-configs and the set of login
 * options. Login options arrive through putProvider, which keeps three views in step: a map by
 * login type, a list later ordered by display priority via sortItems, and a type list kept ordered
 * by login priority as each option is inserted. The constructor creates every collection and
 * sub-config up front so a parser can fill them without null checks. clearCache asks BitmapCache2
 * to load the options' icon images on a background job.
 */
package com.netease.mpay.oversea.config;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.netease.mpay.oversea.net.AsyncJob;
import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.cache.BitmapCache2;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.config2.SdkContext;

public class GameConfig2 extends ApiResult {
    /**
     * Display data for a channel badge; the two flags are derived once at construction and are
     * false for a null or empty URL.
     */
    public static class ChannelIcon {
        public final String background;
        public final String color;
        public final String text;
        public final String small;
        public final boolean hasSmall;
        public final boolean hasBackground;

        public ChannelIcon(String background, String color, String text, String small) {
            this.background = background;
            this.color = color;
            this.text = text;
            this.small = small;
            this.hasSmall = !TextUtils.isEmpty(small);
            this.hasBackground = !TextUtils.isEmpty(background);
        }
    }

    /**
     * Like ChannelIcon, plus a separate text for the bind state; the two flags are derived the
     * same way.
     */
    public static class IconConfig {
        public final String background;
        public final String color;
        public final String text;
        public final String bindText;
        public final String small;
        public final boolean hasSmall;
        public final boolean hasBackground;

        public IconConfig(String background, String color, String text, String bindText, String small) {
            this.background = background;
            this.color = color;
            this.text = text;
            this.bindText = bindText;
            this.small = small;
            this.hasSmall = !TextUtils.isEmpty(small);
            this.hasBackground = !TextUtils.isEmpty(background);
        }
    }

    public static class LoginItem {
        public final LoginType type;
        public final boolean enabled;
        public final ArrayList<String> permissions;
        public final String url;
        public final IconConfig icon;
        public final ChannelIcon channelIcon;
        public final String apiType;
        public final int priority;
        public final int loginPriority;
        public final AgreementConfig agreement;


        public LoginItem(LoginType type, boolean enabled, String url, IconConfig icon, ChannelIcon channelIcon, boolean banRegister, String apiType, int priority, int loginPriority, AgreementConfig agreement) {
            this.type = type;
            // An option counts as enabled only when the server enables it and the SDK context also
            // allows its channel code, so type must be non-null here.
            this.enabled = enabled && SdkContext.getInstance().isChannelAllowed(type.getCode());
            // Each item starts with its own empty list, filled afterwards through addPermission.
            permissions = new ArrayList<String>();
            this.url = url;
            this.icon = icon;
            this.channelIcon = channelIcon;
            this.apiType = apiType;
            this.priority = priority;
            this.loginPriority = loginPriority;
            this.agreement = agreement;
        }

        /**
         * Null and empty permissions are dropped silently.
         */
        public void addPermission(String permission) {
            if (TextUtils.isEmpty(permission)) {
                return;
            }
            permissions.add(permission);
        }
    }

    public static class UserDescriptions {
        public final String bindTips;
        public final String loadUserConfirm;
        public final String switchAccountDescription;
        public final String switchOtherAccounts;
        public final String switchRecentAccounts;

        /**
         * The argument order differs from the field order: the second argument sets
         * switchAccountDescription and the third sets loadUserConfirm.
         */
        public UserDescriptions(String bind, String switchAccount, String loadUserConfirm, String switchOther, String switchRecent) {
            this.bindTips = bind;
            this.loadUserConfirm = loadUserConfirm;
            this.switchAccountDescription = switchAccount;
            this.switchOtherAccounts = switchOther;
            this.switchRecentAccounts = switchRecent;
        }
    }

    /**
     * Starts with a countdown of 5, a visible close button and both flags off; the parser may
     * override the countdown and the close button.
     */
    public static class AutoLoginConfig {
        public int countdown = 5;
        public boolean showCloseButton = true;
        public boolean enabled = false;
        public boolean eligible = false;

        public AutoLoginConfig() {
        }

        public int getCountdown() {
            return countdown;
        }

        public boolean isCountdownFinished() {
            // Finished once the count is zero or negative, e.g. 1 is still running and 0 is
            // finished.
            return countdown < 1;
        }

        public boolean isShowCloseButton() {
            return showCloseButton;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEligible() {
            return eligible;
        }

        public void setCountdown(int countdown) {
            this.countdown = countdown;
        }

        public void setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
        }
    }

    public static class QuickLoginConfig {
        public boolean enabled;
        public boolean showRole;

        public QuickLoginConfig(boolean enabled, boolean showRole) {
            this.enabled = enabled;
            this.showRole = showRole;
        }
    }


    public boolean initialized = false;
    public int loginStyle = 1;
    public int loginPageStyle = 1;
    public int persistence = 1;
    public int restoreType;
    public boolean emailEnable;
    public boolean linkAccountEnable;
    public String apiKey;
    public String host;
    public boolean hydraEnabled;
    public boolean forceBindEmailEnable;
    public MinorAreaConfig minorConfig;
    public MinorV2Config minorV2Config;
    public boolean platformCross = true;
    public boolean bcSession = false;
    public boolean showAllBoundAccounts = false;
    public boolean needGuidePassport = false;
    public boolean accountSecurityCheck = false;
    public ArrayList<String> jsBridgeWhitelist;
    public ArrayList<String> urlSchemeWhitelist;
    /**
     * Starts with all texts null; they stay null unless the response carries a text section.
     */
    public UserDescriptions descriptions = new UserDescriptions(null, null, null, null, null);
    /**
     * providerMap, loginItems and loginOrder are kept in step by putProvider; adding to one of
     * them directly leaves the others unaware of the entry.
     */
    public HashMap<LoginType, LoginItem> providerMap;
    public ArrayList<LoginItem> loginItems;
    public ArrayList<LoginType> loginOrder;
    public DomainConfig domainConfig;
    public AutoLoginConfig autoLoginConfig;
    public boolean debugMode = false;
    public boolean unbindAccount = false;
    public boolean autoLoginEnabled = true;
    public boolean verifyStatus = true;
    public boolean apiLogout = false;
    public QuickLoginConfig quickLogin;
    public int height = 0;
    public boolean isQrLogin = false;
    public boolean isMigrateAccount = false;
    public boolean isReverifiedLogin = false;
    public boolean isHydraAccountLogin = false;
    public boolean needFixBalanceNotEnough = true;
    public boolean secondaryFlag = false;
    public boolean isAutoRegEnable = false;
    public boolean isSessionAvailable = false;
    public boolean isEmailPwdLogin = false;
    public boolean isThirdPartyLogin = false;
    public boolean fixAidForCmshow = false;

    public GameConfig2() {
        this.restoreType = 0;
        this.emailEnable = false;
        this.linkAccountEnable = false;
        this.minorConfig = new MinorAreaConfig();
        // Matches what MinorV2Config.parse returns for a missing section: mode 1.
        this.minorV2Config = new MinorV2Config(0, 1);
        jsBridgeWhitelist = new ArrayList<String>();
        urlSchemeWhitelist = new ArrayList<String>();
        providerMap = new HashMap<LoginType, LoginItem>();
        loginItems = new ArrayList<LoginItem>();
        loginOrder = new ArrayList<LoginType>();
        domainConfig = new DomainConfig();
        autoLoginConfig = new AutoLoginConfig();
        this.quickLogin = new QuickLoginConfig(false, false);
    }

    public boolean isPersistent() {
        // Any value other than 2 counts as persistent, so the default 1 is persistent.
        return persistence != 2;
    }

    public void sortItems() {
        // Ascending by priority, so the parser's default of -1 sorts ahead of 0; Collections.sort
        // is stable, so equal priorities keep their insertion order.
        Collections.sort(loginItems, new Comparator<LoginItem>() {
            @Override
            public int compare(LoginItem litem, LoginItem ritem) {
                return litem.priority - ritem.priority;
            }
        });
    }

    public LoginItem getProvider(LoginType type) {
        return providerMap.get(type);
    }

    public void putProvider(LoginType type, LoginItem item) {
        // A null type or item is ignored, so no null enters the collections through here.
        if (type == null || item == null) {
            return;
        }
        providerMap.remove(type);
        providerMap.put(type, item);

        // The item is appended on every call, so calling again with the same type leaves the
        // earlier item in this list while the map holds only the newest.
        loginItems.add(item);

        // Removing the type first lets a repeated put move it; the loop then counts leading
        // entries whose loginPriority is not above the new one and inserts after them, keeping the
        // list ascending with ties in arrival order. Example: existing priorities 0, 2, 5 and a
        // new 2 give count 2, so the result is 0, 2, new 2, 5.
        loginOrder.remove(type);
        int count = 0;
        for (int i = 0; i < loginOrder.size(); i++) {
            LoginItem in = providerMap.get(loginOrder.get(i));
            if (item.loginPriority < in.loginPriority) {
                break;
            } else {
                count++;
            }
        }
        loginOrder.add(count, type);
    }

    /**
     * 异步加载各登录方式的图标，只执行一次
     */
    public synchronized void clearCache(Activity activity, final String icon) {
        // Once the background job has finished this flag is true and later calls return at once;
        // it is set at the end of the job, not here.
        if (initialized) {
            return;
        }
        AsyncJob.execute(new Runnable() {
            @Override
            public synchronized void run() {
                // Channel icons are requested only for items that also have an icon config; both
                // background and small URLs are passed to the cache as they are.
                for (LoginItem item : providerMap.values()) {
                    if (item != null && item.icon != null) {
                        BitmapCache2.getInstance().loadAsync(item.icon.background);
                        BitmapCache2.getInstance().loadAsync(item.icon.small);
                        if (item.channelIcon != null) {
                            BitmapCache2.getInstance().loadAsync(item.channelIcon.background);
                            BitmapCache2.getInstance().loadAsync(item.channelIcon.small);
                        }
                    }
                }
                initialized = true;
            }
        });
    }

}
