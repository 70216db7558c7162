/*
 * Holds the SDK's login configuration and the state of the login session in one object. A
 * GameConfig2 handed to update() backs most getters, and each getter falls back to a fixed default
 * (null, false, true, an empty list or a fresh object) while that config is null. Per-uid
 * LoginState records live in a map created on first use, next to the current uid, the current
 * account, the image URL list and the set of hidden login types. reset() drops the config, the
 * cached states, the tab config, the URLs and the country codes, so config-backed getters return
 * their defaults until update() is called again. Drawable getters find the LoginItem for a type in
 * providerMap, pick its channel icon or normal icon, and load the bitmap through the shared
 * BitmapCache2.
 */
package com.netease.mpay.oversea.config2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.account.model.LoginState;
import com.netease.mpay.oversea.cache.BitmapCache2;
import com.netease.mpay.oversea.config.DomainConfig;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.loginpage.CountryCode;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.platform.RegionUtil;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class LoginConfigManager {
    /**
     * Default game code, kept until setGameCode receives a non-empty value; null or empty codes
     * passed there are ignored.
     */
    private String gameCode = "01012000";
    /**
     * Image URL list filled by cacheIcon and returned as the same list object by getImageUrls;
     * reset empties it in place.
     */
    private ArrayList<String> tags = new ArrayList();
    private LoginType loginType = LoginType.UNKNOWN;
    private TabConfig callback;
    /**
     * Public and atomic so other code can read or flip it directly; saveState and restoreState
     * carry it across a Bundle under "can_auto_login", and a missing key restores true.
     */
    public AtomicBoolean canAutoLogin = new AtomicBoolean(true);
    private int pendingRequestId;
    private int pageIndex;
    /**
     * Filled by setRecentLogins and returned as the same list object by getExcludedItems; its
     * contents are replaced, the list itself is kept.
     */
    private ArrayList<GameConfig2.LoginItem> entries = new ArrayList<>();
    private GameConfig2 config;
    /**
     * Set to true only when update() receives a non-null config; reset and update(null) set it
     * back to false. isAutoLoginBlocked also requires it.
     */
    private boolean configLoaded = false;
    /**
     * Created on first use by putLoginState or by reset; until then getLoginState hands out a new
     * empty LoginState instead of looking anything up.
     */
    private HashMap<String, LoginState> accountCache;
    private AccountInfo2 sessionData;
    private String uid;
    /**
     * Country-code list stored by reference from setCountryCodes, so clearTasks empties the
     * caller's list and any reference returned by getCountryCodes.
     */
    private ArrayList<CountryCode> tasks;
    private StateTracker tracker = new StateTracker();
    /**
     * Mapping from setMinorMapping that getLimitAge reads; it stays null until that setter runs,
     * and getLimitAge then returns -1.
     */
    private HashMap<String, Integer> indexMap;
    /**
     * Atomic, so isInitialized and setInitialized work across threads without taking the instance
     * lock.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private boolean accountChanged = false;
    private int historyCount = 0;
    private int minorStatus = 0;
    private String defaultBirthday;
    private String privacyGuideText;
    private boolean forceGuestLogin = false;
    private boolean embeddedLogin = false;
    private boolean accountJumpEnabled = true;
    private boolean sectionJumpEnabled = true;
    private boolean migrateAllowed = true;
    private boolean passportOptional = true;
    private boolean consentGiven = false;
    /**
     * Read and written only inside the synchronized isLoginTypeHidden and setLoginTypeHidden.
     */
    private HashSet<LoginType> hiddenTypes = new HashSet<>();
    private int olgIdOption = 0;

    public LoginConfigManager() {
        com.netease.mpay.oversea.platform.LoginType scene = com.netease.mpay.oversea.platform.LoginType.LOGIN;
    }

    /**
     * Returns the background bitmap for a login button, or null when the type has no LoginItem or
     * the chosen icon has no background. isChannelIcon selects the item's channelIcon instead of
     * its normal icon.
     */
    private Bitmap loadBitmap(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
        GameConfig2.LoginItem loginItem = this.config.providerMap.get(loginType);
        if (loginItem == null) {
            return null;
        }
        GameConfig2.ChannelIcon ci = loginItem.channelIcon;
        if (isChannelIcon) {
            if (ci == null || !ci.hasBackground) {
                return null;
            }
            // The null check and hasBackground check come first, so BitmapCache2 is only asked for
            // a background the config declares, at the requested width and height.
            return BitmapCache2.getInstance().getBitmap(ci.background, width, height);
        } else if (loginItem.icon == null || !loginItem.icon.hasBackground) {
            return null;
        } else {
            return BitmapCache2.getInstance().getBitmap(loginItem.icon.background, width, height);
        }
    }

    /**
     * Same lookup as loadBitmap, but it returns the small icon image and checks hasSmall instead
     * of hasBackground.
     */
    private Bitmap loadIconBitmap(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
        GameConfig2.LoginItem loginItem = this.config.providerMap.get(loginType);
        if (loginItem == null) {
            return null;
        }
        GameConfig2.ChannelIcon ci = loginItem.channelIcon;
        if (isChannelIcon) {
            if (ci == null || !ci.hasSmall) {
                return null;
            }
            return BitmapCache2.getInstance().getBitmap(ci.small, width, height);
        } else if (loginItem.icon == null || !loginItem.icon.hasSmall) {
            return null;
        } else {
            return BitmapCache2.getInstance().getBitmap(loginItem.icon.small, width, height);
        }
    }

    /**
     * Synchronized with getImageUrls so an add and a read of tags don't overlap; null or empty
     * tags are dropped, and duplicates are kept.
     */
    public synchronized void cacheIcon(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            this.tags.add(tag);
        }
    }

    /**
     * True if any one condition holds: permission requests are disabled, the session config is not
     * the default, the permission was already requested, or WRITE_EXTERNAL_STORAGE is granted.
     * Example: requests enabled, default config, never requested and not granted gives false.
     */
    public boolean canShowStorageHint(Context context) {
        return !SdkContext.getInstance().isPermissionRequestEnabled() || !SdkContext.getSessionState().isDefaultConfig() || SdkContext.getSettings().hasRequestPermission || NetworkUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * True only when permission requests are enabled, the session config is not the default and
     * WRITE_EXTERNAL_STORAGE is not yet granted. Unlike canShowStorageHint, it does not look at
     * hasRequestPermission.
     */
    public boolean shouldRequestPermission(Context context) {
        return SdkContext.getInstance().isPermissionRequestEnabled() && !SdkContext.getSessionState().isDefaultConfig() && !NetworkUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void clearLoginType(com.netease.mpay.oversea.platform.LoginType scene) {
    }

    /**
     * Empties the stored list in place rather than replacing it, so lists already obtained through
     * getCountryCodes become empty too; a null list is left null.
     */
    public synchronized void clearTasks() {
        ArrayList<CountryCode> arrayList = this.tasks;
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    /**
     * Returns autoLoginConfig's countdown, or 5 while no config is loaded, for example after
     * reset.
     */
    public int getFlagValue() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return 5;
        }
        return gameConfig2.autoLoginConfig.getCountdown();
    }

    public GameConfig2.UserDescriptions getUserDescriptions() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return null;
        }
        return gameConfig2.descriptions;
    }

    /**
     * With no config loaded, each call builds a new DomainConfig, so callers never share one
     * default object.
     */
    public DomainConfig getDomainConfig() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return new DomainConfig();
        }
        return gameConfig2.domainConfig;
    }

    public TabConfig getTabConfig() {
        return this.callback;
    }

    /**
     * Parses the color string configured for the chosen icon with Color.parseColor. A missing item
     * or icon, an empty string, or a string that makes parseColor throw all give null. Example:
     * "#FF0000" gives opaque red, while "zz" throws inside parseColor and the method returns null.
     */
    public Integer getLoginButtonTextColor(boolean isChannelIcon, LoginType loginType) {
        if (loginType == null || this.config == null) {
            return null;
        }
        GameConfig2.LoginItem item = this.config.providerMap.get(loginType);
        if (isChannelIcon) {
            if (item != null && item.channelIcon != null && !TextUtils.isEmpty(item.channelIcon.color)) {
                try {
                    return Color.parseColor(item.channelIcon.color);
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (item == null || item.icon == null || TextUtils.isEmpty(item.icon.color)) {
            return null;
        } else {
            try {
                return Color.parseColor(item.icon.color);
            } catch (Exception e2) {
                return null;
            }
        }
        // Reached only on the channel-icon path, when the item, its channelIcon or its color is
        // missing.
        return null;
    }

    public int getHeight() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return 0;
        }
        return gameConfig2.height;
    }

    public GameConfig2.QuickLoginConfig getQuickLoginConfig() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            // The fallback QuickLoginConfig is built with both flags false.
            return new GameConfig2.QuickLoginConfig(false, false);
        }
        return gameConfig2.quickLogin;
    }

    public String getNtPassportToken() {
        return getPassportTokenOf(LoginType.NT_PASSPORT);
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public String getPassportManageUrl() {
        // Built from the settings host plus a fixed path; it does not depend on the loaded config.
        return SdkContext.getSettings().host + "/user_center/passport_manage";
    }

    public int getPendingRequestId() {
        return this.pendingRequestId;
    }

    public ArrayList<String> getExternalSchemes() {
        GameConfig2 gameConfig2 = this.config;
        // With no config loaded this returns a new empty list. Otherwise it returns the config's
        // own whitelist object, so a caller that changes the returned list changes the config.
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.urlSchemeWhitelist;
    }

    public String getSteamToken() {
        return getPassportTokenOf(LoginType.STEAM);
    }

    public String getDmmToken() {
        return getPassportTokenOf(LoginType.DMM);
    }

    public ArrayList<String> getSessionConfig() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            // Unlike getExternalSchemes, this returns null rather than an empty list when no
            // config is loaded.
            return null;
        }
        return gameConfig2.jsBridgeWhitelist;
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public GameConfig2.LoginItem getLoginItem(LoginType loginType) {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return null;
        }
        return gameConfig2.getProvider(loginType);
    }

    /**
     * Builds a JSON array string of type codes for the enabled login items, in config order.
     * Returns "" when no config or item list exists. Example: enabled GUEST, enabled WECHAT with
     * the app not installed, and MORE produce an array holding only GUEST's code.
     */
    public String getSupportedAccountTypes(Context context) {
        if (this.config == null || this.config.loginItems == null) {
            return "";
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, count = this.config.loginItems.size(); i < count; ++i) {
            GameConfig2.LoginItem loginItem = this.config.loginItems.get(i);
            // Always skipped: disabled items and the fixed types MORE, INHERIT, GAME_CENTER, EPIC,
            // TOKEN and UNKNOWN. WECHAT, TIKTOK and VK are kept only when PlatformSupport reports
            // their app as installed.
            if ((loginItem.type == LoginType.MORE
                    || loginItem.type == LoginType.INHERIT
                    || loginItem.type == LoginType.GAME_CENTER
                    || loginItem.type == LoginType.EPIC
                    || loginItem.type == LoginType.TOKEN
                    || loginItem.type == LoginType.UNKNOWN
                    || loginItem.type == LoginType.WECHAT && !PlatformSupport.isWechatInstalled(context)
                    || LoginType.TIKTOK == loginItem.type && !PlatformSupport.isTiktokInstalled(context)
                    || loginItem.type == LoginType.VK && !PlatformSupport.isVkInstalled(context))
                || !loginItem.enabled) {
                continue;
            }
            jsonArray.put(loginItem.type.getCode());
        }
        // An exception from toString gives "" instead of propagating to the caller.
        try {
            return jsonArray.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPsnToken() {
        return getPassportTokenOf(LoginType.PSN);
    }

    public boolean isRestoreWithTicketAvailable(com.netease.mpay.oversea.platform.LoginType scene) {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        // True only when restoreType is 4, autoLoginConfig is eligible, the settings mark a first
        // login, and the scene is not a user-center type. isRestoreAccountAllowed checks the same
        // conditions except eligibility.
        return gameConfig2.restoreType == 4 && this.config.autoLoginConfig.isEligible() && SdkContext.getSettings().isFirstLogin() && !com.netease.mpay.oversea.platform.LoginType.isUserCenterType(scene);
    }

    public String getInheritToken() {
        return getPassportTokenOf(LoginType.INHERIT);
    }

    public String getPnToken() {
        return getPassportTokenOf(LoginType.PN);
    }

    /**
     * There are three outcomes: no map yet gives a new empty LoginState; a map without this uid
     * gives null; otherwise the stored state is returned. Callers such as getAccountField must
     * handle null.
     */
    public synchronized LoginState getLoginState(String uid) {
        if (this.accountCache == null) {
            return new LoginState();
        }
        return this.accountCache.get(uid);
    }

    public StateTracker getTracker() {
        return this.tracker;
    }

    public Drawable getIconDrawable(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
        // Returns null when the config is missing or not marked initialized, the context is null,
        // analyticsTag is empty, or the type is null; otherwise the small-icon bitmap is wrapped
        // by ViewUtil.
        if (this.config == null || !this.config.initialized || context == null || TextUtils.isEmpty(analyticsTag) || loginType == null) {
            return null;
        }
        Bitmap bitmap = loadIconBitmap(context, analyticsTag, isChannelIcon, loginType, width, height);
        if (bitmap == null) {
            return null;
        }
        return ViewUtil.toDrawable(context, bitmap);
    }

    public String getAccountField(String uid, LoginType loginType) {
        // Null when no state is cached for the uid; otherwise LoginState supplies the account name
        // for the given type.
        LoginState info = getLoginState(uid);
        if (info == null) {
            return null;
        }
        return info.getAccountName(loginType);
    }

    public ArrayList<GameConfig2.LoginItem> getLoginItems() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.loginItems;
    }

    public ArrayList<CountryCode> getCountryCodes() {
        return this.tasks;
    }

    public boolean isRestoreAccountAllowed(com.netease.mpay.oversea.platform.LoginType scene) {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.restoreType == 4 && SdkContext.getSettings().isFirstLogin() && !com.netease.mpay.oversea.platform.LoginType.isUserCenterType(scene);
    }

    public ArrayList<LoginType> getLoginTypes() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.loginOrder;
    }

    public String getIconButtonText(LoginType loginType) {
        GameConfig2.LoginItem loginItem;
        // Reads only the normal icon's bindText; the channel icon is never consulted here.
        if (loginType == null || this.config == null || (loginItem = this.config.providerMap.get(loginType)) == null || loginItem.icon == null) {
            return null;
        }
        return loginItem.icon.bindText;
    }

    public ArrayList<GameConfig2.LoginItem> getExcludedItems() {
        return this.entries;
    }

    public ArrayList<String> getScopes(LoginType loginType) {
        GameConfig2 cfg = this.config;
        // Returns the provider's own permissions list. Gives null when the config, providerMap or
        // entry is missing, or when the entry's list itself is null.
        if (cfg != null && cfg.providerMap != null && cfg.providerMap.get(loginType) != null) {
            return cfg.providerMap.get(loginType).permissions;
        }
        return null;
    }

    public int getLimitAge(String tag) {
        // The containsKey check keeps an unknown tag from being unboxed; -1 means the tag is not
        // mapped or no mapping has been set.
        if (this.indexMap != null && this.indexMap.containsKey(tag)) {
            return this.indexMap.get(tag).intValue();
        }
        return -1;
    }

    public String getUid() {
        return this.uid;
    }

    public void setCurrentUid(String uid) {
        this.uid = uid;
    }

    public LoginType getLoginType() {
        return this.loginType;
    }

    public synchronized AccountInfo2 getCurrentAccount() {
        return this.sessionData;
    }

    public boolean hasDefaultFlag() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        // Returns the config's apiLogout flag, and false when no config is loaded.
        return gameConfig2.apiLogout;
    }

    public boolean hasStatusOneOrFive() {
        GameConfig2 gameConfig2 = this.config;
        // True when restoreType is 1 or 5; false with no config.
        return gameConfig2 != null && (gameConfig2.restoreType == 1 || gameConfig2.restoreType == 5);
    }

    public boolean isQrLoginEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.isQrLogin;
    }

    public boolean isMigrateEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.isMigrateAccount;
    }

    public boolean isReverifiedLoginEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.isReverifiedLogin;
    }

    public boolean isConfigLoaded() {
        return this.configLoaded;
    }

    public boolean isHydraAccountLoginEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.isHydraAccountLogin;
    }

    public boolean isDefaultConfig() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
        // Defaults to true with no config; otherwise the answer comes from the config's
        // isPersistent.
        return gameConfig2.isPersistent();
    }

    public boolean isDefaultEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
        // Defaults to true with no config; otherwise it returns needFixBalanceNotEnough.
        return gameConfig2.needFixBalanceNotEnough;
    }

    public boolean isSecondaryFlagEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.secondaryFlag;
    }

    public boolean isEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.isAutoRegEnable;
    }

    public boolean isExtraEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.isSessionAvailable;
    }

    public boolean isFeatureEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        // Returns false with no config; otherwise the answer comes from autoLoginConfig.isEnabled.
        return gameConfig2.autoLoginConfig.isEnabled();
    }

    public boolean isEmailPwdLoginEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.isEmailPwdLogin;
    }

    public boolean isGoogleGamesEnabled() {
        GameConfig2 gameConfig2 = this.config;
        // Returns true with no config, whereas isGoogleGamesV2Enabled returns false in that case.
        // With a config, the GOOGLE entry's apiType must equal "games" exactly, so "games_v2"
        // gives false here and true in the V2 check.
        if (gameConfig2 == null) {
            return true;
        }
        GameConfig2.LoginItem loginItem = gameConfig2.providerMap.get(LoginType.GOOGLE);
        return loginItem != null && !TextUtils.isEmpty(loginItem.apiType) && loginItem.apiType.equals("games");
    }

    public boolean isGoogleGamesV2Enabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        GameConfig2.LoginItem loginItem = gameConfig2.providerMap.get(LoginType.GOOGLE);
        return loginItem != null && !TextUtils.isEmpty(loginItem.apiType) && loginItem.apiType.equals("games_v2");
    }

    public boolean isInitialized() {
        return this.initialized.get();
    }

    public boolean isChildProtectionRequired() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
        // Defaults to true while no config is loaded; otherwise it returns minorConfig.enabled.
        return gameConfig2.minorConfig.enabled;
    }

    public boolean isMinorV2ModeTwo() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.minorV2Config.mode == 2;
    }

    public boolean isLoginTypeEnabled(LoginType type) {
        // UNKNOWN, TOKEN and MORE count as enabled without consulting the config.
        if (LoginType.UNKNOWN == type || LoginType.TOKEN == type || LoginType.MORE == type) {
            return true;
        }
        GameConfig2 cfg = this.config;
        // Every other type needs its own providerMap entry, NT passport variants included, before
        // any enabled flag is read.
        if (cfg == null || cfg.providerMap == null || cfg.providerMap.get(type) == null) {
            return false;
        }
        // NT passport variants share the switch of the NT_PASSPORT entry
        return LoginType.isNtPassport(type) ? this.config.providerMap.get(LoginType.NT_PASSPORT).enabled : cfg.providerMap.get(type).enabled;
    }

    public boolean isLoginAllHome() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        // Passes loginPageStyle to RegionUtil check B; false with no config. isPassportStyle uses
        // check A and isPassportHistoryEnabled uses check C on the same value.
        return RegionUtil.isRegionAllowedB(gameConfig2.loginPageStyle);
    }

    public boolean isPassportStyle() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return RegionUtil.isRegionAllowedA(gameConfig2.loginPageStyle);
    }

    public boolean isStatusFive() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.restoreType == 5;
    }

    public boolean isStatusTwoOrFour() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && (gameConfig2.restoreType == 2 || gameConfig2.restoreType == 4);
    }

    public boolean isPassportHistoryEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return RegionUtil.isRegionAllowedC(gameConfig2.loginPageStyle);
    }

    public boolean isUnrestricted() {
        GameConfig2 gameConfig2 = this.config;
        // True only when a config is loaded and its isThirdPartyLogin is false; with no config it
        // is false.
        return (gameConfig2 == null || gameConfig2.isThirdPartyLogin) ? false : true;
    }

    /**
     * Returns the live tags list, not a copy; the lock covers only this return, so iteration by
     * the caller runs outside it.
     */
    public synchronized ArrayList<String> getImageUrls() {
        return this.tags;
    }

    /**
     * Creates the map on first use and replaces any earlier state stored for the same uid.
     */
    public synchronized void putLoginState(String uid, LoginState state) {
        if (this.accountCache == null) {
            this.accountCache = new HashMap<>();
        } else {
            this.accountCache.remove(uid);
        }
        this.accountCache.put(uid, state);
    }

    /**
     * Empties the map instead of nulling it, so afterwards getLoginState returns null for any uid
     * rather than a new LoginState. The uid, current account, login type, canAutoLogin and the
     * boolean setters are left untouched.
     */
    public void reset() {
        HashMap<String, LoginState> hashMap = this.accountCache;
        if (hashMap != null) {
            hashMap.clear();
        } else {
            this.accountCache = new HashMap<>();
        }
        this.callback = null;
        this.tags.clear();
        clearTasks();
        this.configLoaded = false;
        // Cleared last, together with configLoaded, so config-backed getters return their
        // no-config defaults until update is called again.
        this.config = null;
    }

    public void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // A missing key restores the default true.
        this.canAutoLogin.set(bundle.getBoolean("can_auto_login", true));
    }

    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("can_auto_login", this.canAutoLogin.get());
    }

    public void saveTabConfig(TabConfig callback) {
        this.callback = callback;
    }

    /**
     * Passing null unloads the config and clears configLoaded, which sends every config-backed
     * getter to its default.
     */
    public void update(GameConfig2 config) {
        this.config = config;
        this.configLoaded = config != null;
    }

    public void setRecentLogins(List<GameConfig2.LoginItem> list) {
        // Clears first and then copies into the same list object; a null list makes addAll throw
        // after the old entries are already gone.
        this.entries.clear();
        this.entries.addAll(list);
    }

    public void setGameCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            this.gameCode = code;
        }
    }

    public void setMinorMapping(HashMap<String, Integer> hashMap) {
        this.indexMap = hashMap;
    }

    public void setInitialized(boolean inited) {
        this.initialized.set(inited);
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    /**
     * Returns the url field of the type's LoginItem, or null when there is no config or no entry.
     * The NT passport, Steam, DMM, PSN, INHERIT and PN getters all use this method.
     */
    public String getPassportTokenOf(LoginType loginType) {
        if (this.config == null) {
            return null;
        }
        GameConfig2.LoginItem item = this.config.providerMap.get(loginType);
        if (item == null) {
            return null;
        }
        return item.url;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPendingRequestId(int requestId) {
        this.pendingRequestId = requestId;
    }

    public boolean isAutoLoginBlocked() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
        // Reports blocked with no config. Otherwise both configLoaded and fixAidForCmshow must be
        // true; update sets configLoaded whenever it stores a non-null config.
        return configLoaded && gameConfig2.fixAidForCmshow;
    }

    public synchronized void saveAccount(AccountInfo2 sessionData) {
        this.sessionData = sessionData;
    }

    public void setCountryCodes(ArrayList<CountryCode> tasks) {
        this.tasks = tasks;
    }

    public Drawable getLoginButtonDrawable(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
        // Same guards as getIconDrawable, but it loads the background bitmap through loadBitmap.
        if (this.config == null || !this.config.initialized || context == null || TextUtils.isEmpty(analyticsTag) || loginType == null) {
            return null;
        }
        Bitmap bitmap = loadBitmap(context, analyticsTag, isChannelIcon, loginType, width, height);
        if (bitmap == null) {
            return null;
        }
        return ViewUtil.toDrawable(context, bitmap);
    }

    /**
     * Returns the text of the channel icon or of the normal icon, as chosen by isChannelIcon; null
     * when the type, config, item or chosen icon is missing.
     */
    public String getLoginButtonText(boolean isChannelIcon, LoginType loginType) {
        if (loginType == null || this.config == null) {
            return null;
        }
        GameConfig2.LoginItem loginItem2 = this.config.providerMap.get(loginType);
        if (isChannelIcon) {
            if (loginItem2 == null || loginItem2.channelIcon == null) {
                return null;
            }
            return loginItem2.channelIcon.text;
        } else if (loginItem2 == null || loginItem2.icon == null) {
            return null;
        } else {
            return loginItem2.icon.text;
        }
    }

    /**
     * Synchronized together with isAccountChanged, so the flag is read and written under the
     * instance lock.
     */
    public synchronized void setAccountChanged(boolean changed) {
        this.accountChanged = changed;
    }

    public synchronized boolean isAccountChanged() {
        return this.accountChanged;
    }

    public void setHistoryCount(int count) {
        this.historyCount = count;
    }

    public int getLoginAccountCount() {
        return this.historyCount;
    }

    public void setMinorStatus(int status) {
        this.minorStatus = status;
    }

    public int getMinorStatus() {
        return this.minorStatus;
    }

    public String getDefaultBirthday() {
        return this.defaultBirthday;
    }

    public void setDefaultBirthday(String birthday) {
        this.defaultBirthday = birthday;
    }

    public String getPrivacyGuideText() {
        return this.privacyGuideText;
    }

    public void setPrivacyGuideText(String text) {
        this.privacyGuideText = text;
    }

    public boolean isForceGuestLogin() {
        return this.forceGuestLogin;
    }

    public void setForceGuestLogin(boolean force) {
        this.forceGuestLogin = force;
    }

    public boolean isEmbeddedLogin() {
        return this.embeddedLogin;
    }

    public void setEmbeddedLogin(boolean embedded) {
        this.embeddedLogin = embedded;
    }

    public boolean isAccountJumpEnabled() {
        return this.accountJumpEnabled;
    }

    public void setAccountJumpEnabled(boolean enabled) {
        this.accountJumpEnabled = enabled;
    }

    public boolean isSectionJumpEnabled() {
        return this.sectionJumpEnabled;
    }

    public void setSectionJumpEnabled(boolean enabled) {
        this.sectionJumpEnabled = enabled;
    }

    public boolean isMigrateAllowed() {
        return this.migrateAllowed;
    }

    public void setMigrateAllowed(boolean allowed) {
        this.migrateAllowed = allowed;
    }

    public boolean isPassportOptional() {
        return this.passportOptional;
    }

    public void setPassportOptional(boolean optional) {
        this.passportOptional = optional;
    }

    /**
     * 某登录方式的页面是否隐藏关闭按钮
     */
    public synchronized boolean isLoginTypeHidden(LoginType type) {
        return type != null && hiddenTypes.contains(type);
    }

    /**
     * A null type is ignored. Adding a type twice or removing one that is absent leaves the set
     * unchanged.
     */
    public synchronized void setLoginTypeHidden(LoginType type, boolean hidden) {
        if (type == null) {
            return;
        }
        if (hidden) {
            hiddenTypes.add(type);
        } else {
            hiddenTypes.remove(type);
        }
    }

    /**
     * 取 DMM OLG-ID 时传给 DMM SDK 的选项
     */
    public int getOlgIdOption() {
        return this.olgIdOption;
    }

    public void setOlgIdOption(int option) {
        this.olgIdOption = option;
    }

    public boolean hasConsent() {
        return this.consentGiven;
    }

    public void setConsent(boolean given) {
        this.consentGiven = given;
    }

    public boolean isBcSessionEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.bcSession;
    }

    public boolean isCrossPlatform() {
        GameConfig2 gameConfig2 = this.config;
        // Defaults to true while no config is loaded; otherwise it returns platformCross.
        return gameConfig2 == null || gameConfig2.platformCross;
    }

    public boolean needsVerifyBeforeUnbind() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.accountSecurityCheck;
    }

    public boolean isUnbindEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.unbindAccount;
    }

    public boolean showAllBoundChannels() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.showAllBoundAccounts;
    }

    public boolean shouldUpgradePassport() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.needGuidePassport;
    }

    public boolean isVerified() {
        GameConfig2 gameConfig2 = this.config;
        // Defaults to true with no config; otherwise it returns verifyStatus.
        return gameConfig2 == null || gameConfig2.verifyStatus;
    }

    public boolean isForceBindRequired() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.forceBindEmailEnable;
    }

    public boolean isRestoreAccountEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.linkAccountEnable;
    }

    public boolean isGuestLoginEnabled() {
        // Requires GUEST to be enabled in the config and also not hidden by SdkContext's
        // isHiddenGuest.
        return isLoginTypeEnabled(LoginType.GUEST) && !SdkContext.getInstance().isHiddenGuest();
    }

    public boolean isNtPassportBound() {
        // Only checks whether NT_PASSPORT is enabled in the config; it does not look at the
        // current account's bindings.
        return isLoginTypeEnabled(LoginType.NT_PASSPORT);
    }

    public boolean isLoginMoreEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null || gameConfig2.providerMap == null) {
            return false;
        }
        GameConfig2.LoginItem item = gameConfig2.providerMap.get(LoginType.MORE);
        // Unlike isLoginTypeEnabled(MORE), which returns true without looking, this reads the MORE
        // entry's real enabled flag.
        return item != null && item.enabled;
    }

    /**
     * 当前帐号已绑定的登录方式数量（不含游客）
     */
    public synchronized int getBindCount() {
        // Looks up the cached state of the current uid and counts every typeOrder entry except
        // GUEST. Returns 0 when the uid is empty or no state or typeOrder exists. Example: [GUEST,
        // GOOGLE, FACEBOOK] gives 2, and a repeated type is counted each time.
        LoginState state = TextUtils.isEmpty(this.uid) || this.accountCache == null ? null : this.accountCache.get(this.uid);
        if (state == null || state.typeOrder == null) {
            return 0;
        }
        int count = 0;
        for (LoginType type : state.typeOrder) {
            if (type != LoginType.GUEST) {
                count++;
            }
        }
        return count;
    }
}
