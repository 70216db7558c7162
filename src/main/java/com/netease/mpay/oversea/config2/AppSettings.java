/*
 * Holds mutable SDK settings as public fields that other classes read and write directly, plus
 * accessors that add rules. getBaseUrl prefers a measured best host over the configured one.
 * setHost keeps host and defaultHost in step. The first-open and first-login flags are
 * synchronized, and first-login changes are pushed to LinkAccount. saveState and restoreState copy
 * a subset of the fields to and from an Android Bundle under fixed string keys, so any new saved
 * field must be added to both.
 */
package com.netease.mpay.oversea.config2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class AppSettings {
    public boolean permissionRequestEnabled = false;
    public boolean permissionRetryEnabled = true;
    public boolean hasRequestPermission = false;
    public boolean debugEnabled;
    /**
     * Null until a skin path is set; SdkContext.setSkinPath also sets debugEnabled from whether
     * this is non-empty.
     */
    public String skinPath = null;
    public String host = "https://api.service.example";
    public boolean hasMinor = false;
    public String defaultHost = "https://api.service.example";
    public GameLanguage language = GameLanguage.EN;
    public String extraInfo = "";
    public int retryCount = 3;
    public boolean saveImage = true;

    private boolean firstLogin = true;
    private boolean firstOpen = true;

    public String gameId = "";
    public String gameIsoCode = "";
    /**
     * Null means no best host is known, so getBaseUrl falls back to host; setHost and resetHost
     * clear it.
     */
    public String bestHost = null;
    public boolean locked = false;
    public boolean loginCacheDisabled = false;
    public boolean configSyncForced = false;
    public boolean consentRequired = false;
    public boolean bindGuideEnabled = true;
    public boolean offlineMode = false;
    /**
     * SCREEN_ORIENTATION_BEHIND is the default both here and in restoreState when no orientation
     * was saved.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Synchronized together with isFirstOpen so threads see a consistent flag; each call logs the
     * value.
     */
    public synchronized void setFirstOpen(boolean firstOpen) {
        Logger.log("setFirstOpen:" + firstOpen);
        this.firstOpen = firstOpen;
    }

    public synchronized boolean isFirstOpen() {
        Logger.log("isFirstOpen:" + firstOpen);
        return firstOpen;
    }

    /**
     * Reverts to the last host given to setHost, which also updated defaultHost, and drops the
     * best host, so getBaseUrl returns defaultHost afterwards.
     */
    public void resetHost() {
        host = defaultHost;
        bestHost = null;
    }

    /**
     * 请求所用的地址：测速选出的最佳地址优先，否则为配置的地址
     */
    public String getBaseUrl() {
        return TextUtils.isEmpty(bestHost) ? host : bestHost;
    }

    public void setRegionIsoCode(String isoCode) {
        // Null is stored as the empty string, so saveState never writes a null ISO code.
        gameIsoCode = isoCode != null ? isoCode : "";
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setNeedPermission(boolean need) {
        permissionRequestEnabled = need;
    }

    public boolean isLoginCacheDisabled() {
        return loginCacheDisabled;
    }

    public boolean isConfigSyncForced() {
        return configSyncForced;
    }

    public boolean requiresConsent() {
        return consentRequired;
    }

    public boolean isBindGuideEnabled() {
        return bindGuideEnabled;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * An empty or null host is ignored. When the new host differs from the current one, bestHost
     * is cleared so requests stop going to an address chosen for the old host. defaultHost is
     * overwritten too, which makes resetHost return here. Example: host A with bestHost B, then
     * setHost("C") gives host C, defaultHost C and bestHost null.
     */
    public void setHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            if (!host.equals(this.host)) {
                bestHost = null;
            }
            defaultHost = host;
            this.host = host;
        }
    }

    /**
     * debugEnabled, extraInfo, retryCount and the login-cache, config-sync, consent, bind-guide
     * and offline flags are not written, so a restored instance keeps their initial field values.
     */
    public void saveState(Bundle outState) {
        if (null == outState) {
            return;
        }

        outState.putBoolean("enableRequestPermission", permissionRequestEnabled);
        outState.putBoolean("enableRequestPermissionRetry", permissionRetryEnabled);
        outState.putBoolean("hasRequestPermission", hasRequestPermission);
        outState.putString("skinPath", skinPath);
        outState.putBoolean("isFirstLogin", firstLogin);
        outState.putString("default_host", defaultHost);
        outState.putString("host", host);
        // Language is stored as its index and turned back with GameLanguage.getInstance on
        // restore.
        outState.putInt("language", language.index());
        outState.putBoolean("save_image", saveImage);
        outState.putBoolean("has_minor", hasMinor);
        outState.putBoolean("is_first_open", firstOpen);
        outState.putString("best_host", bestHost);
        outState.putString("settings_game_id", gameId);
        outState.putString("game_iso_code", gameIsoCode);
        outState.putInt("orientation", orientation);
        outState.putBoolean("locked", locked);
    }

    /**
     * The defaults below apply only when a key is missing, and some differ from the field
     * initializers: hasRequestPermission defaults to true, firstLogin and firstOpen to false, and
     * skinPath to the empty string instead of null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }

        permissionRequestEnabled = savedInstanceState.getBoolean("enableRequestPermission");
        permissionRetryEnabled = savedInstanceState.getBoolean("enableRequestPermissionRetry", true);
        hasRequestPermission = savedInstanceState.getBoolean("hasRequestPermission", true);
        skinPath = savedInstanceState.getString("skinPath", "");
        firstLogin = savedInstanceState.getBoolean("isFirstLogin", false);
        defaultHost = savedInstanceState.getString("default_host", "https://api.service.example");
        host = savedInstanceState.getString("host", "https://api.service.example");
        int langIdx = savedInstanceState.getInt("language", GameLanguage.EN.index());
        language = GameLanguage.getInstance(langIdx);
        saveImage = savedInstanceState.getBoolean("save_image", true);
        hasMinor = savedInstanceState.getBoolean("has_minor");
        firstOpen = savedInstanceState.getBoolean("is_first_open", false);
        bestHost = savedInstanceState.getString("best_host", null);
        gameId = savedInstanceState.getString("settings_game_id", "");
        gameIsoCode = savedInstanceState.getString("game_iso_code", "");
        orientation = savedInstanceState.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        locked = savedInstanceState.getBoolean("locked", false);
    }

    public synchronized boolean isFirstLogin() {
        return firstLogin;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public synchronized void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
        // Every change is forwarded to LinkAccount while the lock is held, so its restore
        // availability follows the first-login flag.
        LinkAccount.getInstance().updateCouldRestore(this.firstLogin);
    }

}
