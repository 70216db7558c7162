/*
 * Fetches the game configuration and turns the JSON reply into a GameConfig2. The request adds a
 * system-info header and a games SDK level parameter, dropping either quietly if building it
 * throws. parseResponse reads the game_config object section by section, keeping GameConfig2's
 * defaults for anything missing. Each entry of account_type becomes a LoginItem via
 * parseLoginType, which checks platform availability against the stored activity and hands the
 * item to putProvider. After all providers are in, sortItems orders the display list, then
 * domains, whitelists and quick login are filled in.
 */
package com.netease.mpay.oversea.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class GameConfigRequest extends ApiRequest<GameConfig2> {
    /**
     * Needed by parseLoginType to ask PlatformSupport whether each login platform is available.
     */
    private Activity activity;

    public GameConfigRequest(Activity activity) {
        super(0, "/api/games/config");
        this.activity = activity;
    }

    @Override
    public HashMap<String, String> buildHeaders(Context context) {
        HashMap<String, String> params = super.buildHeaders(context);
        // Any failure while building the system-info header is swallowed, so the request still
        // goes out with the base headers.
        try {
            RequestParam activityParam = SdkContext.getInstance().getActivityHelper().buildSystemInfo();
            params.put(activityParam.getName(), activityParam.getValue());
        } catch (Throwable t) {

        }
        return params;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> items = new ArrayList<RequestParam>();
        // If building the parameter throws, the list is rebuilt empty, so the request carries no
        // parameters rather than a partial list.
        try {
            items.add(new KeyValueParam("google_login_version", PlatformSupport.getGamesSdkLevel()));
        } catch (Throwable t) {
            // ignore
            items = new ArrayList<RequestParam>();
        }
        return items;
    }

    private MinorAreaConfig parseMinorConfig(JSONObject minorArea) {
        MinorAreaConfig config = new MinorAreaConfig();
        // A missing minor_config section gives a default config with enabled true, and a missing
        // minor_area_enable key also defaults to true.
        if (minorArea == null) {
            return config;
        }
        config.enabled = readBoolean(minorArea, "minor_area_enable", true);
        AgreementConfig agreement = new AgreementConfig();

        JSONObject termsObj = minorArea.optJSONObject("terms");
        if (termsObj != null) {
            String text = termsObj.optString("text");
            String url = termsObj.optString("url");
            agreement.terms = new TextLink(text, url);
        }
        JSONObject privacyObj = minorArea.optJSONObject("privacy");
        if (privacyObj != null) {
            String text = privacyObj.optString("text");
            String url = privacyObj.optString("url");
            agreement.privacy = new TextLink(text, url);
        }
        return config;
    }


    @Override
    protected GameConfig2 parseResponse(Context context, JSONObject response) {
        // Every section lookup below yields null when game_config is absent, so each guarded block
        // is skipped and the matching GameConfig2 default stays.
        JSONObject gameConfig = response.optJSONObject("game_config");
        JSONObject textConfig = gameConfig != null ? gameConfig.optJSONObject("text") : null;
        JSONObject providerMap = gameConfig != null ? gameConfig.optJSONObject("account_type") : null;
        JSONObject serverList = gameConfig != null ? gameConfig.optJSONObject("server_list") : null;
        JSONObject quickLoginObj = gameConfig != null ? gameConfig.optJSONObject("quick_login") : null;
        JSONObject securityEmailConfig = gameConfig != null ? gameConfig.optJSONObject("security_email") : null;
        JSONObject accountSecurityCheckConfig = gameConfig != null ? gameConfig.optJSONObject("account_security_check") : null;
        JSONArray whitelist = gameConfig != null ? gameConfig.optJSONArray("jsbridge_whitelist") : null;
        JSONArray schemeWhitelistObj = gameConfig != null ? gameConfig.optJSONArray("urlscheme_whitelist") : null;
        JSONObject hydraConfigObj = gameConfig != null ? gameConfig.optJSONObject("hydra") : null;
        JSONObject loginConfig = gameConfig != null ? gameConfig.optJSONObject("login_config") : null;

        GameConfig2 res = new GameConfig2();
        res.debugMode = readBoolean(gameConfig, "debug_mode", false);
        res.verifyStatus = readBoolean(gameConfig, "verify_status", true);
        res.apiLogout = readBoolean(gameConfig, "api_logout", false);
        res.loginStyle = readInt(gameConfig, "login_style", 1);
        res.loginPageStyle = readInt(gameConfig, "login_page_style_v2", 1);
        res.persistence = readInt(gameConfig, "persistence", 1);
        optString(gameConfig, "filepicker_upload_url");
        res.forceBindEmailEnable = optBoolean(gameConfig, "force_bind_email_enable");

        // Defaults to true both when the key is missing and when game_config is absent.
        res.platformCross = (gameConfig != null) ? gameConfig.optBoolean("platform_cross", true) : true;

        JSONObject link_account = (gameConfig != null) ? gameConfig.optJSONObject("link_account") : null;
        if (link_account != null) {
            res.linkAccountEnable = optBoolean(link_account, "enable");
        }
        JSONObject guidePassportConfig = (gameConfig != null) ? gameConfig.optJSONObject("guide_passport_config") : null;
        if (guidePassportConfig != null) {
            res.needGuidePassport = guidePassportConfig.optBoolean("need_guide_passport", false);
        }
        JSONObject channelAutoLogin = optObject(gameConfig, "channel_auto_login");
        if (channelAutoLogin != null) {
            int countdown = readInt(channelAutoLogin, "guest_login_countdown", 5);
            res.autoLoginConfig.setCountdown(countdown);
            // A value of 0, or no value, shows the close button; any other number hides it, e.g. 1
            // gives showCloseButton false.
            boolean showCloseButton = readInt(channelAutoLogin, "show_close_button", 0) == 0;
            res.autoLoginConfig.setShowCloseButton(showCloseButton);
        }

        if (securityEmailConfig != null) {
            res.emailEnable = readBoolean(securityEmailConfig, "enable", false);
            // When the section is present but lacks restore_type the value is 1; without the
            // section it stays at GameConfig2's 0.
            res.restoreType = readInt(securityEmailConfig, "restore_type", 1);
        }

        //自动登录配置
        res.autoLoginEnabled = false;

        //hydra 配置
        if (hydraConfigObj != null) {
            res.apiKey = readString(hydraConfigObj, "api_key", "");
            res.host = readString(hydraConfigObj, "host", "");
            // Hydra counts as enabled only if the flag is true and both api_key and host are
            // non-empty, e.g. enable true with an empty host gives false.
            res.hydraEnabled = readBoolean(hydraConfigObj, "enable", false)
                    && !TextUtils.isEmpty(res.apiKey)
                    && !TextUtils.isEmpty(res.host);
        }

        if (loginConfig != null) {
            res.bcSession = readBoolean(loginConfig, "bc_session", false);
            res.showAllBoundAccounts = readBoolean(loginConfig, "show_all_bound_accounts", false);
        }

        GameConfig2.UserDescriptions descriptions = null;
        if (textConfig != null) {
            // Arguments follow the UserDescriptions constructor order, not its field order;
            // without a text section the constructor's all-null descriptions remain.
            descriptions
                    = new GameConfig2.UserDescriptions(optString(textConfig, "bind_user_description"),
                    optString(textConfig, "switch_account_description"),
                    optString(textConfig, "load_user_confirm"),
                    optString(textConfig, "switch_other_accounts"),
                    optString(textConfig, "switch_recent_accounts"));
            res.descriptions = descriptions;
        }

        JSONObject minorArea = (gameConfig != null) ? gameConfig.optJSONObject("minor_config") : null;
        res.minorConfig = parseMinorConfig(minorArea);

        JSONObject minorV2 = (gameConfig != null) ? gameConfig.optJSONObject("minor_v2_config") : null;
        // parse accepts null and then returns mode 1.
        res.minorV2Config = MinorV2Config.parse(minorV2);

        if (accountSecurityCheckConfig != null) {
            res.accountSecurityCheck = readBoolean(accountSecurityCheckConfig, "enable", false);
        }

        // Each key of account_type is tried as a login type: non-object values are skipped, the
        // three passport keys are skipped when their enable is false (missing means true), and
        // keys that LoginType.fromKey maps to UNKNOWN are skipped.
        if (providerMap != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = providerMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = providerMap.optJSONObject(key);
                if (item == null) {
                    continue;
                }
                if (("ly_passport".equals(key)
                        || "nt_passport".equals(key)
                        || "enyi_passport".equals(key))
                        && !(item != null && item.optBoolean("enable", true))) {
                    continue;
                }
                LoginType type = LoginType.fromKey(key);
                if (type == LoginType.UNKNOWN) {
                    continue;
                }
                parseLoginType(res, item, type);
            }

            // unbind_account is read separately from the same object; when it is missing,
            // unbindAccount stays false.
            JSONObject unbindJson = providerMap.optJSONObject("unbind_account");
            if (unbindJson != null) {
                res.unbindAccount = unbindJson.optBoolean("enable", false);
            }
        }
        // Runs after every provider is added, so loginItems ends up ordered by priority whatever
        // order the keys were visited in; with no account_type it sorts an empty list.
        res.sortItems();


        if (serverList != null) {
            // Missing expire and version give 0 and an empty string through the org.json defaults.
            res.domainConfig.expireTime = serverList.optLong("expire");
            res.domainConfig.version = serverList.optString("version");
            JSONArray domainsArray = serverList.optJSONArray("domains");
            int len;
            if (domainsArray != null) {
                len = domainsArray.length();
                for (int i = 0; i < len; i++) {
                    // Empty entries are dropped; domains are appended to the list the constructor
                    // created.
                    String domain = domainsArray.optString(i);
                    if (!TextUtils.isEmpty(domain)) {
                        res.domainConfig.domains.add(domain);
                    }
                }
            }
        }

        if (whitelist != null) {
            int len = whitelist.length();
            for (int i = 0; i < len; i++) {
                // Same filtering as domains: empty entries are skipped.
                String item = whitelist.optString(i);
                if (!TextUtils.isEmpty(item)) {
                    res.jsBridgeWhitelist.add(item);
                }
            }
        }

        if (schemeWhitelistObj != null) {
            int schemeLen = schemeWhitelistObj.length();
            for (int i = 0; i < schemeLen; i++) {
                String schemeItem = schemeWhitelistObj.optString(i);
                if (!TextUtils.isEmpty(schemeItem)) {
                    res.urlSchemeWhitelist.add(schemeItem);
                }
            }
            Logger.log("scheme whitelist:" + res.urlSchemeWhitelist.toString());
        }

        //quick login
        if (quickLoginObj != null) {
            // Both flags default to false when the section exists but the key is missing; without
            // the section the constructor's all-false config remains.
            boolean enabled = quickLoginObj.optBoolean("enable", false);
            boolean showRole = quickLoginObj.optBoolean("show_role", false);
            res.quickLogin = new GameConfig2.QuickLoginConfig(enabled, showRole);
        }
        return res;
    }

    private void parseLoginType(GameConfig2 gameConfig, JSONObject params, LoginType type) {
        if (params == null) {
            return;
        }
        // The api type travels in a one-element array and is read back after isPlatformAvailable,
        // so the item stores whatever that call leaves in slot 0; when enable is false the call is
        // skipped by short-circuit and the raw value is kept.
        String[] apiTypes = new String[]{params.optString("api_type", null)};
        boolean enabled = params.optBoolean("enable", true)
                && PlatformSupport.isPlatformAvailable(activity, type, apiTypes);
        String apiType = apiTypes[0];
        String url = params.optString("url", null);
        // A missing priority gives -1, which sorts ahead of explicit priorities of 0 or more in
        // sortItems; a missing login_priority gives 0 for loginOrder placement.
        int priority = params.optInt("priority", -1);
        int loginPriority = params.optInt("login_priority", 0);
        boolean banRegister = params.optBoolean("ban_register", false);
        JSONObject iconObject = params.optJSONObject("icon");
        JSONObject channelIconObject = params.optJSONObject("channel_icon");
        // Icon objects are built only when present; missing fields inside them become null rather
        // than empty strings because of the explicit null fallback.
        GameConfig2.IconConfig icon = iconObject != null ? new GameConfig2.IconConfig(iconObject.optString("background", null), iconObject.optString("color", null), iconObject.optString("text", null), iconObject.optString("bind_text", null), iconObject.optString("small", null)) : null;
        GameConfig2.ChannelIcon channelIcon = channelIconObject != null ? new GameConfig2.ChannelIcon(channelIconObject.optString("background", null), channelIconObject.optString("color", null), channelIconObject.optString("text", null), channelIconObject.optString("small", null)) : null;

        // The agreement is always attached, with terms and privacy left null when their objects
        // are absent; missing text or url inside them become empty strings.
        AgreementConfig agreement = new AgreementConfig();
        JSONObject termsObj = params.optJSONObject("terms");
        if (termsObj != null) {
            String text = termsObj.optString("text");
            String termsUrl = termsObj.optString("url");
            agreement.terms = new TextLink(text, termsUrl);
        }
        JSONObject privacyObj = params.optJSONObject("privacy");
        if (privacyObj != null) {
            String text = privacyObj.optString("text");
            String privacyUrl = privacyObj.optString("url");
            agreement.privacy = new TextLink(text, privacyUrl);
        }

        GameConfig2.LoginItem loginItem = new GameConfig2.LoginItem(type, enabled, url, icon, channelIcon, banRegister, apiType, priority, loginPriority, agreement);

        // Empty permission strings are skipped before being added.
        JSONArray permissionsArr = params.optJSONArray("permissions");
        int permissionsLen = 0;
        if (permissionsArr != null) {
            permissionsLen = permissionsArr.length();
            for (int i = 0; i < permissionsLen; i++) {
                String perm = permissionsArr.optString(i);
                if (!TextUtils.isEmpty(perm)) {
                    loginItem.addPermission(perm);
                }
            }
        }

        // putProvider inserts the item into the map, the display list and loginOrder at its
        // login-priority position.
        gameConfig.putProvider(type, loginItem);
    }
}
