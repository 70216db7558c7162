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
import com.netease.mpay.oversea.helper.network.NetworkUtil;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.loginpage.CountryCode;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.platform.PlatformType;
import com.netease.mpay.oversea.platform.RegionUtil;
import com.netease.mpay.oversea.usercenter.request.TabConfig;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class LoginConfigManager {
    private String gameCode = "01012000";
    private ArrayList<String> tags = new ArrayList();
    private LoginType loginType = LoginType.UNKNOWN;
    private TabConfig callback;
    public AtomicBoolean canAutoLogin = new AtomicBoolean(true);
    private int pendingRequestId;
    private int pageIndex;
    private ArrayList<GameConfig2.LoginItem> entries = new ArrayList<>();
    private GameConfig2 config;
    private boolean configLoaded = false;
    private HashMap<String, LoginState> accountCache;
    private AccountInfo2 sessionData;
    private String uid;
    private ArrayList<CountryCode> tasks;
    private StateTracker tracker = new StateTracker();
    private HashMap<String, Integer> indexMap;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public LoginConfigManager() {
        PlatformType scene = PlatformType.LOGIN;
    }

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
            return BitmapCache2.getInstance().getBitmap(ci.background, width, height);
        } else if (loginItem.icon == null || !loginItem.icon.hasBackground) {
            return null;
        } else {
            return BitmapCache2.getInstance().getBitmap(loginItem.icon.background, width, height);
        }
    }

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

    public synchronized void addTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            this.tags.add(tag);
        }
    }

    public boolean canShowStorageHint(Context context) {
        return !SdkContext.getInstance().isPermissionRequestEnabled() || !SdkContext.getSessionState().isDefaultConfig() || SdkContext.getSettings().permissionRequested || NetworkUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean canWriteStorage(Context context) {
        return SdkContext.getInstance().isPermissionRequestEnabled() && !SdkContext.getSessionState().isDefaultConfig() && !NetworkUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void clearLoginType(PlatformType scene) {
    }

    public synchronized void clearTasks() {
        ArrayList<CountryCode> arrayList = this.tasks;
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    public int getFlagValue() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return 5;
        }
        return gameConfig2.autoLoginConfig.getState();
    }

    public GameConfig2.UserDescriptions getConfigMeta() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return null;
        }
        return gameConfig2.descriptions;
    }

    public DomainConfig getConfigExtra() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return new DomainConfig();
        }
        return gameConfig2.domainConfig;
    }

    public TabConfig getCallback() {
        return this.callback;
    }

    public Integer getColor(boolean isChannelIcon, LoginType loginType) {
        if (loginType == null) {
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
        return null;
    }

    public int getHeight() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return 0;
        }
        return gameConfig2.height;
    }

    public GameConfig2.QuickLoginConfig getFlags() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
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
        return SdkContext.getSettings().host + "/user_center/passport_manage";
    }

    public int getPendingRequestId() {
        return this.pendingRequestId;
    }

    public ArrayList<String> getOptions() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.urlSchemeWhitelist;
    }

    public String getSteamToken() {
        return getPassportTokenOf(LoginType.STEAM);
    }

    public String getDmmToken() {
        return getPassportTokenOf(LoginType.DMM);
    }

    public ArrayList<String> getMessages() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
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

    public String getLoginItemsJson(Context context) {
        if (this.config == null || this.config.loginItems == null) {
            return "";
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, count = this.config.loginItems.size(); i < count; ++i) {
            GameConfig2.LoginItem loginItem = this.config.loginItems.get(i);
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
        try {
            return jsonArray.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPsnToken() {
        return getPassportTokenOf(LoginType.PSN);
    }

    public boolean isRestoreWithTicketAvailable(PlatformType scene) {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.restoreType == 4 && this.config.autoLoginConfig.isEligible() && SdkContext.getSettings().isFirstLogin() && !PlatformType.isUserCenterType(scene);
    }

    public String getInheritToken() {
        return getPassportTokenOf(LoginType.INHERIT);
    }

    public String getPnToken() {
        return getPassportTokenOf(LoginType.PN);
    }

    public synchronized LoginState getAccountInfo(String uid) {
        if (this.accountCache == null) {
            return new LoginState();
        }
        return this.accountCache.get(uid);
    }

    public StateTracker getTracker() {
        return this.tracker;
    }

    public Drawable getItemDrawable(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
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
        LoginState info = getAccountInfo(uid);
        if (info == null) {
            return null;
        }
        return info.getAccountName(loginType);
    }

    public ArrayList<GameConfig2.LoginItem> getItems() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.loginItems;
    }

    public ArrayList<CountryCode> getTasks() {
        return this.tasks;
    }

    public boolean isRestoreAvailable(PlatformType scene) {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.restoreType == 4 && SdkContext.getSettings().isFirstLogin() && !PlatformType.isUserCenterType(scene);
    }

    public ArrayList<LoginType> getTypes() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 == null ? new ArrayList<>() : gameConfig2.loginOrder;
    }

    public String getIconUrl(LoginType loginType) {
        GameConfig2.LoginItem loginItem;
        if (loginType == null || this.config == null || (loginItem = this.config.providerMap.get(loginType)) == null || loginItem.icon == null) {
            return null;
        }
        return loginItem.icon.bindText;
    }

    public ArrayList<GameConfig2.LoginItem> getEntries() {
        return this.entries;
    }

    public ArrayList<String> getLoginItemTags(LoginType loginType) {
        GameConfig2 cfg = this.config;
        if (cfg != null && cfg.providerMap != null && cfg.providerMap.get(loginType) != null) {
            return cfg.providerMap.get(loginType).permissions;
        }
        return null;
    }

    public int getRetryIndex(String tag) {
        if (this.indexMap != null && this.indexMap.containsKey(tag)) {
            return this.indexMap.get(tag).intValue();
        }
        return -1;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public LoginType getLoginType() {
        return this.loginType;
    }

    public synchronized AccountInfo2 getSessionData() {
        return this.sessionData;
    }

    public boolean hasDefaultFlag() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return gameConfig2.apiLogout;
    }

    public boolean hasStatusOneOrFive() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && (gameConfig2.restoreType == 1 || gameConfig2.restoreType == 5);
    }

    public boolean isQrLoginEnabled() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.isQrLogin;
    }

    public boolean isBindingEnabled() {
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
        return gameConfig2.isPersistent();
    }

    public boolean isDefaultEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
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

    public boolean isMinorConfigEnabled() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return true;
        }
        return gameConfig2.minorConfig.enabled;
    }

    public boolean isMinorV2ModeTwo() {
        GameConfig2 gameConfig2 = this.config;
        return gameConfig2 != null && gameConfig2.minorV2Config.mode == 2;
    }

    public boolean isLoginTypeEnabled(LoginType type) {
        if (LoginType.UNKNOWN == type || LoginType.TOKEN == type || LoginType.MORE == type) {
            return true;
        }
        GameConfig2 cfg = this.config;
        if (cfg == null || cfg.providerMap == null || cfg.providerMap.get(type) == null) {
            return false;
        }
        // NT passport variants share the switch of the NT_PASSPORT entry
        return LoginType.isNtPassport(type) ? this.config.providerMap.get(LoginType.NT_PASSPORT).enabled : cfg.providerMap.get(type).enabled;
    }

    public boolean isRegionAllowedAlt() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return RegionUtil.isRegionAllowedB(gameConfig2.loginPageStyle);
    }

    public boolean isRegionAllowed() {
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

    public boolean isRegionAllowedC() {
        GameConfig2 gameConfig2 = this.config;
        if (gameConfig2 == null) {
            return false;
        }
        return RegionUtil.isRegionAllowedC(gameConfig2.loginPageStyle);
    }

    public boolean isUnrestricted() {
        GameConfig2 gameConfig2 = this.config;
        return (gameConfig2 == null || gameConfig2.isThirdPartyLogin) ? false : true;
    }

    public synchronized ArrayList<String> getTags() {
        return this.tags;
    }

    public synchronized void putAccountState(String uid, LoginState state) {
        if (this.accountCache == null) {
            this.accountCache = new HashMap<>();
        } else {
            this.accountCache.remove(uid);
        }
        this.accountCache.put(uid, state);
    }

    public void reset() {
        HashMap<String, LoginState> hashMap = this.accountCache;
        if (hashMap != null) {
            hashMap.clear();
        } else {
            this.accountCache = new HashMap<>();
        }
        ApiResultHolder.clear();
        this.tags.clear();
        clearTasks();
        this.configLoaded = false;
        this.config = null;
    }

    public void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        this.canAutoLogin.set(bundle.getBoolean("can_auto_login", true));
    }

    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("can_auto_login", this.canAutoLogin.get());
    }

    public void setCallback(TabConfig callback) {
        this.callback = callback;
    }

    public void setConfig(GameConfig2 config) {
        this.config = config;
        this.configLoaded = config != null;
    }

    public void setEntries(List<GameConfig2.LoginItem> list) {
        this.entries.clear();
        this.entries.addAll(list);
    }

    public void setGameCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            this.gameCode = code;
        }
    }

    public void setIndexMap(HashMap<String, Integer> hashMap) {
        this.indexMap = hashMap;
    }

    public void setInitialized(boolean inited) {
        this.initialized.set(inited);
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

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
        return configLoaded && gameConfig2.fixAidForCmshow;
    }

    public synchronized void setSessionData(AccountInfo2 sessionData) {
        this.sessionData = sessionData;
    }

    public void setTasks(ArrayList<CountryCode> tasks) {
        this.tasks = tasks;
    }

    public Drawable getDrawable(Context context, String analyticsTag, boolean isChannelIcon, LoginType loginType, int width, int height) {
        if (this.config == null || !this.config.initialized || context == null || TextUtils.isEmpty(analyticsTag) || loginType == null) {
            return null;
        }
        Bitmap bitmap = loadBitmap(context, analyticsTag, isChannelIcon, loginType, width, height);
        if (bitmap == null) {
            return null;
        }
        return ViewUtil.toDrawable(context, bitmap);
    }

    public String getTextOrUrl(boolean isChannelIcon, LoginType loginType) {
        if (loginType == null) {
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
}
