/*
 * Routes third-party account operations for a stored user: silent re-login of providers, checking
 * or syncing API authorization for an integer auth code, building an id JSON, naming and creating
 * login handlers, and launching a provider flow. The auth-related entry points share one path:
 * load the user's LoginInfo through AccountLoader, reject it if it is invalid or the requested
 * type is not in availableTypes, then pick a provider by code and pass the caller's callback on.
 * Session-wide flags from SdkContext decide which login types are enabled and which Google flavor
 * runs. Results arrive through callbacks, either directly from this class or later from the chosen
 * provider.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.GrowthyTracker;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.link.PgsLinkPlatform;
import com.netease.mpay.oversea.platform.PlatformSupport;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; no instance state is kept, so calls share only what
 * SdkContext, AccountLoader and the singletons they reach hold.
 */
public class ThirdPartyAuthManager {
    /**
     * Types refreshed in the background after the primary one, always with a null callback, so
     * their outcome is never reported to the caller.
     */
    private final static LoginType[] defaultRefreshTypes = {
            LoginType.LINE_GAME,
    };

    /**
     * Re-runs a REFRESH-mode login for the account's current type, reporting to loginCallback,
     * then silently refreshes each default type the account also has.
     */
    public static void refreshAuthorizations(Activity activity, LoginInfo loginInfo, LoginCallback loginCallback) {
        // These guards return without touching loginCallback, so a caller waiting on it gets no
        // answer when the activity is gone or the login info is incomplete.
        if (activity == null || activity.isFinishing() || loginInfo == null || loginInfo.availableTypes == null) {
            return;
        }
        // Any Throwable from a provider is swallowed, which can also leave loginCallback never
        // invoked if the primary refresh throws before calling it.
        try {
            LoginType primaryType = loginInfo.loginType;
            // Only the primary type reports back. For example, primary FACEBOOK with LINE_GAME
            // available refreshes Facebook with the callback, then LINE_GAME with null.
            refreshLoginType(activity, primaryType, loginCallback);

            for (LoginType type : defaultRefreshTypes) {
                // Skipping the primary type avoids refreshing it twice when it is itself a default
                // type.
                if (type != primaryType && loginInfo.availableTypes.contains(type)) {
                    refreshLoginType(activity, type, null);
                }
            }

        } catch (Throwable e) {
            // refresh failures are ignored
        }
    }

    /**
     * Unlike syncApiAuth, code 10 does not call syncAuth but runs a fresh LineGameLoginProvider
     * login and accepts it only when the returned id is one of the ids stored for this account.
     * Returns false without using the callback only when a precondition fails, and true otherwise.
     */
    public static boolean syncApiAuthWithFallback(final Activity activity, String userId, int authType, final SyncApiAuthCallback callback) {
        if(activity == null || activity.isFinishing() || callback == null) {
            return false;
        }

        // Reads the locally stored account for userId; nothing here contacts a server.
        LoginInfo loginInfo = new AccountLoader(activity, userId).query().getLoginInfo();
        if(loginInfo == null || !loginInfo.isValid()) {
            // 201 is reported both here, for a missing or invalid account, and later when the
            // provider login fails.
            callback.onFailure(201);
            return true;
        }

        LoginType checkType = LoginType.fromCode(authType);
        // A null availableTypes counts the same as the type being absent, so both give 202.
        if(loginInfo.availableTypes == null || !loginInfo.availableTypes.contains(checkType)) {
            callback.onFailure(202);
            return true;
        }

        // Computed once and captured by the anonymous callback, so the comparison uses the ids
        // stored before the login started.
        final String authId = LoginInfo.getJsonArray(authType, loginInfo.bindIdList);
        switch (authType) {
            case 10: {
                if(PlatformSupport.isLineGameAvailable(activity)) {
                    new LineGameLoginProvider().login(activity, false, new LoginCallback() {
                        @Override
                        public void onSuccess(String newAuthId, String newUserId, Set<String> extra) {
                            // Example: authId ["a","b"] with newAuthId "b" forwards success;
                            // newAuthId "c" reports 203 even though the provider login itself
                            // succeeded.
                            if(containsAuthId(authId, newAuthId)) {
                                callback.onSuccess(newAuthId, newUserId, extra);
                            } else {
                                callback.onFailure(203);
                            }
                        }

                        @Override
                        public void onFailed(LoginFailure failure) {
                            callback.onFailure(201);
                        }
                    });
                } else {
                    // 205 covers both an unavailable platform here and every code other than 10 in
                    // the default branch.
                    callback.onFailure(205);
                }
                return true;
            }
            default: {
                callback.onFailure(205);
                return true;
            }
        }
    }

    /**
     * Each branch needs both a type match and that type enabled in the session; a disabled type
     * falls through to the final else and reports LOGIN_FAILED. GUEST needs no enablement and
     * succeeds with all-null values. With a null callback, failures from the final branch stay
     * silent.
     */
    private static void refreshLoginType(Activity activity, LoginType loginType, LoginCallback loginCallback) {
        if(loginType.equals(LoginType.GOOGLE)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.GOOGLE)) {
            // The games flag switches the Google refresh to the Games client; otherwise the plain
            // Google client is used.
            if (SdkContext.getSessionState().isGoogleGamesEnabled()) {
                new GoogleGamesLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
            } else {
                new GoogleLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
            }
        } else if(loginType.equals(LoginType.FACEBOOK)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.FACEBOOK)) {
            new FacebookProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.VK)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.VK)) {
            new VkProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.TWITTER)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.TWITTER)) {
            new TwitterProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.LINE)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE)) {
            new LineLoginProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.LINE_GAME)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.LINE_GAME)) {
            new LineGameLoginProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.AMAZON)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.AMAZON)) {
            new AmazonApi().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.HUAWEI)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.HUAWEI)) {
            new HuaweiLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.KAKAO)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.KAKAO)) {
            new KakaoLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.NAVER)
                && SdkContext.getSessionState().isLoginTypeEnabled(LoginType.NAVER)) {
            new NaverLoginProvider().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.REFRESH).loginDirect(activity, loginCallback);
        } else if(loginType.equals(LoginType.GUEST)) {
            if(loginCallback != null) {
                // There is no guest credential to refresh, so success is reported at once with no
                // ids.
                loginCallback.onSuccess(null, null, null);
            }
        } else {
            if(loginCallback != null) {
                // Reached for any type without a branch above or whose type is disabled, such as
                // GOOGLE when Google login is turned off.
                loginCallback.onFailed(new LoginFailure(LoginFailure.FailureType.LOGIN_FAILED));
            }
        }
    }

    /**
     * Mirrors syncApiAuth but reports through isAuthValid(code, false) on every local rejection:
     * 301 for a missing or invalid account, 302 for a type the account lacks, and 304 for an
     * unavailable platform or unsupported code. Supported codes hand the stored bound-id JSON to
     * the provider's checkAuth, which reports the verdict.
     */
    public static boolean checkApiAuth(Activity activity, String userId, int authType, final CheckApiAuthCallback checkApiAuthCallback) {
        if(activity == null || activity.isFinishing() || checkApiAuthCallback == null) {
            return false;
        }

        LoginInfo loginInfo = new AccountLoader(activity, userId).query().getLoginInfo();
        if(loginInfo == null || !loginInfo.isValid()) {
            checkApiAuthCallback.isAuthValid(301, false);
            return true;
        }
        LoginType checkType = LoginType.fromCode(authType);
        if(loginInfo.availableTypes == null || !loginInfo.availableTypes.contains(checkType)) {
            checkApiAuthCallback.isAuthValid(302, false);
            return true;
        }

        // Only codes 4, 5, 10, 17 and 18 reach a provider; each first asks PlatformSupport whether
        // that platform can run on this device.
        switch (authType) {
            case 4: {
                if(PlatformSupport.isFacebookAvailable()) {
                    new FacebookProvider().checkAuth(activity, LoginInfo.getJsonArray(authType, loginInfo.bindIdList), checkApiAuthCallback);
                } else {
                    checkApiAuthCallback.isAuthValid(304, false);
                }
                return true;
            }

            case 5: {
                if(PlatformSupport.isTwitterAvailable(activity)) {
                    new TwitterProvider().checkAuth(activity, LoginInfo.getJsonArray(authType, loginInfo.bindIdList), checkApiAuthCallback);
                } else {
                    checkApiAuthCallback.isAuthValid(304, false);
                }
                return true;
            }

            case 10: {
                if(PlatformSupport.isLineGameAvailable(activity)) {
                    new LineGameLoginProvider().checkAuth(activity, LoginInfo.getJsonArray(authType, loginInfo.bindIdList), checkApiAuthCallback);
                } else {
                    checkApiAuthCallback.isAuthValid(304, false);
                }
                return true;
            }

            case 17: {
                if(PlatformSupport.isVkAvailable()) {
                    new VkProvider().checkAuth(activity, LoginInfo.getJsonArray(authType, loginInfo.bindIdList), checkApiAuthCallback);
                } else {
                    checkApiAuthCallback.isAuthValid(304, false);
                }
                return true;
            }

            case 18: {
                if(PlatformSupport.isHuaweiAvailable(activity)) {
                    new HuaweiLogin().checkAuth(activity, LoginInfo.getJsonArray(authType, loginInfo.bindIdList), checkApiAuthCallback);
                } else {
                    checkApiAuthCallback.isAuthValid(304, false);
                }
                return true;
            }
            // This branch breaks instead of returning, so control reaches the final return true
            // after 304 is reported.
            default: {
                checkApiAuthCallback.isAuthValid(304, false);
                break;
            }
        }
        return true;
    }

    // idJson is like: {"id": "xxx"}, with "0" as the id when none is available
    public static String getAuthIdJson(Activity activity, String userId, int authType) {

        // Every failure path returns {"id":"0"} rather than null, so callers can always parse the
        // result.
        if(activity == null || activity.isFinishing()) {
            return buildIdJson("0");
        }

        LoginInfo loginInfo = new AccountLoader(activity, userId).query().getLoginInfo();
        if(loginInfo == null || !loginInfo.isValid()) {
            return buildIdJson("0");
        }
        // The same validity and availability checks as the auth methods decide whether any id may
        // be exposed.
        LoginType checkType = LoginType.fromCode(authType);
        if(loginInfo.availableTypes == null || !loginInfo.availableTypes.contains(checkType)) {
            return buildIdJson("0");
        }
        // Only code 10 with the LINE game platform available yields a real id, and it comes from
        // the GrowthyTracker singleton rather than from the stored bind list; every other code
        // ends at the final default.
        switch (authType) {
            case 10: {
                if(PlatformSupport.isLineGameAvailable(activity)) {
                    return buildIdJson(GrowthyTracker.getInstance().getUserId());
                } else {
                    return buildIdJson("0");
                }

            }
        }

        return buildIdJson("0");
    }

    /**
     * Treats authIdJson as a JSON array of ids and compares id with each element as a string. Null
     * inputs or an empty id give false, so blank entries, which optString returns as "", can never
     * match. If authIdJson does not parse as an array, it is compared to id as a plain string, so
     * "abc" against "abc" still returns true.
     */
    static boolean containsAuthId(String authIdJson, String id) {
        if (authIdJson == null || id == null || id.isEmpty()) {
            return false;
        }
        try {
            JSONArray ids = new JSONArray(authIdJson);
            for (int i = 0; i < ids.length(); i++) {
                if (id.equals(ids.optString(i))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return authIdJson.equals(id);
        }
    }

    /**
     * Example: buildIdJson("0") returns {"id":"0"}. JSONObject.put declares JSONException, and the
     * literal fallback keeps the result a well-formed default.
     */
    private static String buildIdJson(String id) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", id);
            return ret.toString();
        } catch (Exception e) {
            return "{\"id\":\"0\"}";
        }
    }

    /**
     * Validates as the other auth methods do, reporting 201 or 202, then hands the stored bound-id
     * JSON to the provider's syncAuth for codes 4, 5, 10, 17 and 18. Any id matching is left to
     * that provider. 205 covers unavailable platforms and all other codes. Returns false without
     * touching the callback only on the initial guards.
     */
    public static boolean syncApiAuth(Activity activity, String userId, final int authType, final SyncApiAuthCallback callback) {
        if(activity == null || activity.isFinishing() || callback == null) {
            return false;
        }

        // A fresh query per call, so changes to the stored account between calls are picked up.
        LoginInfo availableInfo = new AccountLoader(activity, userId).query().getLoginInfo();
        if(availableInfo == null || !availableInfo.isValid()) {
            callback.onFailure(201);
            return true;
        }
        LoginType checkType = LoginType.fromCode(authType);
        if(availableInfo.availableTypes == null || !availableInfo.availableTypes.contains(checkType)) {
            callback.onFailure(202);
            return true;
        }

        switch (authType) {
            case 4: {
                if(PlatformSupport.isFacebookAvailable()) {
                    new FacebookProvider().syncAuth(activity, LoginInfo.getJsonArray(authType, availableInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            }

            case 5: {
                if(PlatformSupport.isTwitterAvailable(activity)) {
                    new TwitterProvider().syncAuth(activity, LoginInfo.getJsonArray(authType, availableInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            }

            case 10: {
                if(PlatformSupport.isLineGameAvailable(activity)) {
                    new LineGameLoginProvider().syncAuth(activity, LoginInfo.getJsonArray(authType, availableInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            }

            case 17: {
                if(PlatformSupport.isVkAvailable()) {
                    new VkProvider().syncAuth(activity, LoginInfo.getJsonArray(authType, availableInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            }

            case 18: {
                if(PlatformSupport.isHuaweiAvailable(activity)) {
                    new HuaweiLogin().syncAuth(activity, LoginInfo.getJsonArray(authType, availableInfo.bindIdList), callback);
                } else {
                    callback.onFailure(205);
                }
                return true;
            }
            default: {
                callback.onFailure(205);
                return true;
            }
        }
    }

    /**
     * Maps a LoginType to a localized label through PluginHelper. Types not listed, such as HUAWEI
     * or TOKEN, get an empty string, and a null type throws NullPointerException from the enum
     * switch.
     */
    public static String getLoginTypeName(Activity activity, LoginType type) {
        switch (type) {
            case GUEST:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__guest);
            case GOOGLE:
                // The label follows the same games flag that refreshLoginType uses, so the name
                // shown matches the client that would run.
                if (SdkContext.getSessionState().isGoogleGamesEnabled()) {
                    return PluginHelper.getStringById(activity ,R.string.netease_mpay_oversea__google_play_games);
                } else {
                    return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__google);
                }
            case FACEBOOK:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__facebook);
            case VK:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__vk);
            case AMAZON:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__amazon);
            case NT_PASSPORT:
                // The more specific passport flags are checked before the generic NT passport
                // label.
                if (type.isLongyiPassport()) {
                    return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__longe_passport);
                } else if (type.isEnyiPassport()) {
                    return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__envoy_passport);
                } else {
                    return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__ntpassport);
                }
            case TWITTER:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__twitter);
            case INHERIT:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__inherit);
            case LINE:
            // LINE and LINE_GAME share one label.
            case LINE_GAME:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__line);
            case PSN:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__psn);
            case NT_EMAIL:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__hydra_email_account);
            case WECHAT:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__wechat);
            case ENYI_PASSPORT:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__envoy_passport);
            case LONGYI_PASSPORT:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__longe_passport);
            case TIKTOK:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__tiktok);
            case DMM:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__dmm);
            case STEAM:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__steam);
            case NINTENDO:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__nintendo);
            case EPIC:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__epic);
            case KAKAO:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__kakao);
            case DISCORD:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__discord);
            case NAVER:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__naver);
            case SIGN_IN_WITH_APPLE:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__apple);
            case GAME_CENTER:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__game_center);
            case PN:
                return PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__pn);
            case LINK_RESTORE_ACCOUNT_PGS:
                // The name comes from whatever platform the LinkAccount singleton currently holds,
                // not from a resource.
                return LinkAccount.getInstance().getPlatformName();
            default:
                return "";
        }
    }

    /**
     * Returns a new handler on each call, except for LINK_RESTORE_ACCOUNT_PGS, which returns the
     * platform held by the LinkAccount singleton. GOOGLE and every other unlisted type give null,
     * so callers must check before use. A null type throws NullPointerException.
     */
    public static AbstractThirdApi createLoginHandler(LoginType type) {
        switch (type) {
            case NT_PASSPORT_WEB:
                return new PassportWebLogin();
            case GUEST:
                return new GuestLogin();
            case TOKEN:
                return new TokenApi();
            case FACEBOOK:
                return new FacebookProvider();
            case VK:
                return new VkProvider();
            case AMAZON:
                return new AmazonApi();
            case TWITTER:
                return new TwitterProvider();
            case INHERIT:
                return new InheritLogin();
            case LINE:
                return new LineLoginProvider();
            case LINE_GAME:
                return new LineGameLoginProvider();
            case SIGN_IN_WITH_APPLE:
                return new AppleProvider();
            case PSN:
                return new PsnApi();
            case NINTENDO:
                return new NintendoLoginProvider();
            case STEAM:
                return new SteamApi();
            case TIKTOK:
                return new TikTokApi();
            case WECHAT:
                return new WechatProvider();
            case DMM:
                return new DmmLogin();
            case PN:
                return new PnLogin();
            case DISCORD:
                return new DiscordLogin();
            case LINK_RESTORE_ACCOUNT_PGS:
                return LinkAccount.getInstance().getPlatform();
            case HUAWEI:
                return new HuaweiLogin();
            case KAKAO:
                return new KakaoLogin();
            case NAVER:
                return new NaverLoginProvider();
            default:
                return null;
        }
    }

    /**
     * Starts an interactive provider flow on the activity with a null callback, so nothing is
     * reported back to the caller. Codes other than 3, 4 and 17 are ignored.
     */
    public static void handleAuthAction(final Activity activity, int authType) {
        switch (authType) {
            case 3: {
                // The Google flavor is chosen in the order games, games v2, then plain Google;
                // only this branch sets SWITCH_ACCOUNT mode.
                if (SdkContext.getSessionState().isGoogleGamesEnabled()) {
                    new GoogleGamesLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT).runOnActivity(activity, null);
                } else if (SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
                    new PgsLinkPlatform().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT).runOnActivity(activity, null);
                } else {
                    new GoogleLogin().setLoginType(activity, com.netease.mpay.oversea.platform.LoginType.SWITCH_ACCOUNT).runOnActivity(activity, null);
                }
                break;
            }
            case 17: {
                // VK and Facebook run only when their platform is available; otherwise the call
                // does nothing, with no error reported.
                if(PlatformSupport.isVkAvailable()) {
                    new VkProvider().runOnActivity(activity, null);
                }
                break;
            }
            case 4: {
                if(PlatformSupport.isFacebookAvailable()) {
                    new FacebookProvider().runOnActivity(activity, null);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
