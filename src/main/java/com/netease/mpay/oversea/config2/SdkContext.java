/*
 * Keeps one process-wide SdkContext that owns the AppSettings, the LoginConfigManager session
 * state and the current GameConfig, and answers configuration questions from them: game ids,
 * channel allowance, hidden buttons and debug flags. init must run first with an Activity. It sets
 * the device id and application context, reads the stored first-open and auto-login flags, and
 * then hands the config to updateConfig. updateConfig applies a config only when it is the first
 * one or its key fields changed. saveState and restoreState write and rebuild the context,
 * settings and session through one Bundle, sharing its key space with AppSettings.
 */
package com.netease.mpay.oversea.config2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginOptions;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.storage.SdkConfigStore;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.Set;

/**
 * SDK 运行期的配置与状态中心。
 *
 * 全局静态实例{@link #getInstance()}，存储应用级设置（AppSettings）、游戏配置（GameConfig）、
 * 会话状态（LoginConfigManager）等，并通过
 * {@link #saveState} / {@link #restoreState} 支持进程被系统回收后的状态恢复。
 */
public class SdkContext {
    public interface FailureCallback {
        void onFailure(int errorCode, String errorMessage);
    }

    private static SdkContext instance;

    private Context appContext;          // 应用 Context（Application）
    /**
     * setPermissionRequestEnabled dereferences this, so initActivityHelper must have run before
     * that call.
     */
    private DeviceInfo2 activityHelper;  // 基于 Activity 创建的 helper
    private String udid;                 // 客户端唯一设备 id
    private String cachedChannel;        // 延迟解析并缓存

    private boolean debug = false;       // 调试模式
    /**
     * Both flags are set from GameConfig.debug in updateConfig, but setDebug changes only debug.
     */
    private boolean clientDebug = false; // 客户端调试模式（来自 GameConfig.debug）

    private float scale = 1.0f;          // UI 缩放

    private AppSettings settings = new AppSettings();
    private LoginConfigManager sessionState = new LoginConfigManager();
    /**
     * The default has an empty game id and channel, so hasGameConfig stays false until a real
     * config is applied.
     */
    private GameConfig config = GameConfig.genDefaultConfig("", "", GameLanguage.EN, false);

    /** 标记渠道是否已被解析（避免重复 {@link ViewUtil#findCustomTabsPackage} 查询）。 */
    private boolean channelResolved;

    private SdkContext() {
    }

    public static AppSettings getSettings() {
        return getInstance().settings;
    }

    /** 获取 SdkContext 单例（懒初始化 + 同步）。 */
    public static SdkContext getInstance() {
        // Creation happens under the class lock so concurrent first callers share one instance;
        // init takes the same lock.
        synchronized (SdkContext.class) {
            if (null == instance) {
                instance = new SdkContext();
            }
        }
        return instance;
    }

    public static LoginConfigManager getSessionState() {
        return getInstance().sessionState;
    }

    public String getAppChannel() {
        return config != null ? config.appChannel : "";
    }

    public DeviceInfo2 getActivityHelper() {
        return activityHelper;
    }

    public void setPermissionRetryEnabled(boolean enabled) {
        settings.permissionRetryEnabled = enabled;
    }


    public void setSaveImage(boolean saveImage) {
        settings.saveImage = saveImage;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getDebugFlag() {
        return toFlag(debug);
    }

    public String getGameId() {
        return config != null ? config.gameId : "";
    }

    public String getJfGameId() {
        return config != null ? config.jfGameId : "";
    }

    public GameLanguage getLanguage() {
        return settings.language;
    }

    public float getScale() {
        return scale;
    }

    public String getUdid() {
        return udid;
    }

    public boolean isPermissionRequestEnabled() {
        return settings.permissionRequestEnabled;
    }

    public boolean isHiddenGuest() {
        if (config == null) {
            return false;
        }
        return config.hiddenGuest;
    }

    public boolean isHiddenRegisterBirthdayCloseBtn() {
        return config.isHiddenRegisterBirthdayCloseBtn();
    }

    public boolean hasGameConfig() {
        // Both gameId and appChannel must be non-empty, so the initial default config fails this
        // check.
        return null != config && !TextUtils.isEmpty(config.gameId)
                && !TextUtils.isEmpty(config.appChannel);
    }

    public boolean hasValidConfig() {
        return hasGameConfig();
    }

    public void setPermissionRequestEnabled(boolean enabled) {
        // The flag stays false on targets reported by isAndroidQTarget, whatever is passed.
        settings.permissionRequestEnabled = enabled && !activityHelper.isAndroidQTarget();
    }

    public String getChannelId() {
        // channelResolved stops the lookup from repeating even when it returned empty, so the
        // search runs once per instance. appContext must already be set by init.
        if (TextUtils.isEmpty(cachedChannel) && !channelResolved) {
            cachedChannel = ViewUtil.findCustomTabsPackage(appContext);
            channelResolved = true;
        }
        return cachedChannel;
    }

    public String getClientDebugFlag() {
        return toFlag(clientDebug);
    }

    public void setDebug(boolean debug) {
        // Logger's debug switch always follows the argument, while this context's own flag changes
        // only once the session state is initialized.
        Logger.setDebug(debug);
        if (!getSessionState().isInitialized()) {
            return;
        }
        this.debug = debug;
    }

    /**
     * Returns true when the caller should replace the config: on the first config (config null) or
     * when isConfigChanged finds a difference. The three hidden-button flags are copied into the
     * current config first in every non-null case, so a display-only change takes effect without
     * replacing it. A key change also resets the session and re-enables auto login.
     */
    private boolean applyConfigIfChanged(GameConfig newConfig) {
        if (null == newConfig) {
            return false;
        }
        if (null == config) {
            return true;
        }
        config.hiddenGuest = newConfig.hiddenGuest;
        config.hiddenCloseBtn = newConfig.hiddenCloseBtn;
        config.setHiddenRegisterBirthdayCloseBtn(newConfig.isHiddenRegisterBirthdayCloseBtn());
        if (isConfigChanged(newConfig)) {
            sessionState.reset();
            sessionState.canAutoLogin.set(true);
            return true;
        }
        return false;
    }

    /**
     * 判断某登录渠道是否被游戏配置允许。
     *
     * 规则（按代码实现）：
     * - {@link LoginType#GUEST}：永远允许。
     * - {@link LoginType#NT_PASSPORT} / 28 / 29：以 NT_PASSPORT 的 code 为键判断。
     * - 其他渠道走 {@code config.forbidChannels} 黑名单 code 检查。
     */
    public boolean isChannelAllowed(int loginTypeCode) {
        if (loginTypeCode == LoginType.GUEST.getCode()) {
            return true;
        }
        int key = loginTypeCode;
        if (key == LoginType.NT_PASSPORT.getCode()
                || key == 28
                || key == 29) {
            key = LoginType.NT_PASSPORT.getCode();
        }
        // An empty forbidChannels set allows every code; GUEST returned earlier and is never
        // blocked, even if listed.
        return !config.forbidChannels.contains(key);
    }

    public boolean isPermissionRetryEnabled() {
        return settings.permissionRetryEnabled;
    }

    public synchronized void init(Activity activity, String deviceId, GameConfig gameConfig) {
        Logger.log("SDKContext init");
        // The method lock is on this instance while the inner lock is on the class, so init also
        // excludes getInstance from creating an instance meanwhile.
        synchronized (SdkContext.class) {
            udid = deviceId;
            hasEnoughMemory(activity);
            appContext = activity.getApplicationContext();
            // appContext must be set before this line because the stored flag is read through it,
            // and firstOpen must be set before updateConfig, which reads isFirstOpen.
            settings.setFirstOpen(SdkConfigStore.isLoggedOutConfig(appContext, gameConfig.gameId));
            // first login
            LoginOptions loginOptions = new AccountLoader(appContext, gameConfig.gameId)
                    .optionsStore()
                    .getSdkConfig();
            // updateConfig may set this again from the same stored options when it applies the
            // config.
            settings.setFirstLogin(loginOptions.autoLogin);
            updateConfig(activity, gameConfig);
        }
    }

    public void refreshSession(Context context) {
        // Drops the stored current host for the game, then resetHost returns the settings to
        // defaultHost and clears the best host; config must be non-null for its game id.
        new AccountLoader(context, config.gameId).cacheQuery().removeCurrentHost();
        settings.resetHost();
    }

    /**
     * 保存 SdkContext 的状态，供进程被回收后恢复
     */
    public void saveState(Bundle outState) {
        Logger.log("onSaveInstanceState:enter");
        if (null == outState) {
            return;
        }
        // The "host" key written below is later overwritten by settings.saveState, which stores
        // settings.host under the same key; "language" is written twice with the same value.
        outState.putString("udid", udid);
        outState.putString("game_id", config.gameId);
        outState.putString("jf_game_id", config.jfGameId);
        outState.putString("app_channel", config.appChannel);
        outState.putBoolean("debug", debug);
        outState.putBoolean("client_debug", clientDebug);
        outState.putString("host", settings.defaultHost);
        outState.putInt("language", settings.language.index());
        settings.saveState(outState);
        sessionState.saveState(outState);
    }

    /**
     * 懒初始化基于 Activity 的 helper
     */
    public synchronized void initActivityHelper(Activity activity) {
        if (null == activityHelper) {
            activityHelper = new DeviceInfo2(activity);
        }
    }

    public boolean hasEnoughMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (null == am) {
            return true;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Byte counts are divided by 1,000,000, giving decimal megabytes.
        long availMemory = memoryInfo.availMem / 1000000L;
        long totalMemory;

        // From API 17 onwards total memory decides, against 800; older devices use available
        // memory, against 400. Example: totalMem 2,000,000,000 bytes gives 2000, so true; availMem
        // 300,000,000 bytes on an older device gives 300, so false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            totalMemory = memoryInfo.totalMem / 1000000L;
            return totalMemory > 800;
        } else {
            return availMemory > 400;
        }
    }

    public synchronized void updateConfig(Context context, GameConfig newConfig) {
        // Returns early when the config is null or unchanged; in that case only the hidden-button
        // flags were copied.
        if (!applyConfigIfChanged(newConfig)) {
            return;
        }
        config = newConfig;
        // 首次打开时直接标记为首次登录，否则从本地保存的登录选项中读取
        boolean isFirstOpen = settings.isFirstOpen();
        // On first open the user is treated as logging in for the first time and no permission
        // request is recorded; otherwise both values come from the stored login options, autoLogin
        // and quickEnabled.
        if (isFirstOpen) {
            settings.setFirstLogin(true);
            settings.hasRequestPermission = false;
        } else {
            LoginOptions loginOptions = new AccountLoader(context, config.gameId)
                    .optionsStore()
                    .getSdkConfig();
            settings.setFirstLogin(loginOptions.autoLogin);
            settings.hasRequestPermission = loginOptions.quickEnabled;
        }

        settings.language = newConfig.language;
        // setHost ignores an empty host and clears bestHost when the host changes.
        settings.setHost(newConfig.host);
        settings.gameId = newConfig.gameId;
        // Both debug flags follow the config here, unlike setDebug, which changes only debug.
        debug = clientDebug = newConfig.debug;
        Logger.setDebug(debug);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setLanguage(GameLanguage language) {
        // The session is reset only on a real language change. A null language is ignored
        // entirely, while passing the current language still refreshes the plugin.
        if (null != language && language != settings.language) {
            getSessionState().reset();
        }
        if (language != null) {
            settings.language = language;
            // update plugin
            PluginHelper.updateLanguage(language);
        }
    }

    private boolean isConfigChanged(GameConfig newConfig) {

        // A difference in host, language, channel, game id, forbidden channels or debug counts as
        // a change. The hidden-button flags are left out because applyConfigIfChanged copies them
        // directly.
        return !newConfig.host.equals(this.config.host)
                || newConfig.language != this.config.language
                || !newConfig.appChannel.equals(this.config.appChannel)
                || !newConfig.gameId.equals(this.config.gameId)
                || !setsEqual(newConfig.forbidChannels, this.config.forbidChannels)
                || newConfig.debug != this.config.debug;
    }

    /**
     * Null equals only null, so null and an empty set differ. With equal sizes, every element of b
     * must be in a: {1,2} against {2,1} is equal, while {1,2} against {1,3} fails on 3.
     */
    private static boolean setsEqual(Set<?> a, Set<?> b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        } else if (a.size() == 0 && b.size() == 0) {
            return true;
        } else if (a.size() != b.size()) {
            return false;
        } else {
            for (Object key : b) {
                if (!a.contains(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    public void setSkinPath(String skinPath) {
        // debugEnabled follows whether a skin path is given. The plugin is reset only when a
        // previous non-null path is replaced by a different one, so the first set after start does
        // not reset it.
        settings.debugEnabled = !TextUtils.isEmpty(skinPath);
        if (settings.skinPath != null && !settings.skinPath.equals(skinPath)) {
            PluginHelper.resetPlugin();
        }
        settings.skinPath = skinPath;
    }

    public void restoreState(Bundle savedInstanceState) {
        Logger.log("onRestoreInstanceState:enter");
        if (null == savedInstanceState) {
            return;
        }
        // Missing keys fall back to empty strings, the default host and English.
        udid = savedInstanceState.getString("udid", "");
        String gameId = savedInstanceState.getString("game_id", "");
        String jfGameId = savedInstanceState.getString("jf_game_id", "");
        String channel = savedInstanceState.getString("app_channel", "");
        // Because of the shared key, this reads settings.host as stored by settings.saveState, not
        // defaultHost.
        String host = savedInstanceState.getString("host", "https://api.service.example");
        int langIdx = savedInstanceState.getInt("language", GameLanguage.EN.index());
        debug = savedInstanceState.getBoolean("debug");
        clientDebug = savedInstanceState.getBoolean("client_debug");
        // Settings and session are restored before the config is rebuilt. The rebuilt config
        // carries only game id, channel, host, language, debug and the jf game id; its other
        // fields are whatever the GameConfig constructor sets.
        settings.restoreState(savedInstanceState);
        sessionState.restoreState(savedInstanceState);
        config = new GameConfig(gameId, channel, host, GameLanguage.getInstance(langIdx), clientDebug);
        config.setJfGameId(jfGameId);
        settings.gameId = gameId;
    }

    /**
     * 判断关闭按钮是否应隐藏：游戏配置要求隐藏，或会话状态指定该渠道隐藏。
     */
    public boolean shouldHideCloseButton(LoginType loginChannel) {
        if (config.isHiddenCloseBtn() || getSessionState().isLoginTypeHidden(loginChannel)) {
            return true;
        }
        return false;
    }

    private String toFlag(boolean value) {
        return value ? "1" : "0";
    }
}
