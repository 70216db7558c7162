/*
 * Decides which third-party login platforms can be offered on this device and reads their
 * configuration keys. Most availability checks combine a Class.forName probe, which succeeds only
 * when that SDK class is on the classpath, with a non-empty value from NetworkUtil.getMetaData,
 * and sometimes with an API level test. isPlatformAvailable sends each LoginType to the matching
 * check. Separate installed checks ask PackageManager whether a given app package exists.
 */
package com.netease.mpay.oversea.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.IOException;
import java.io.InputStream;

public class PlatformSupport {

    /**
     * The order of checks matters. Without the auth class the result is "0" whatever else exists.
     * With it, the PlayGames pair gives "2", otherwise the older Games class gives "1", and the
     * auth class alone gives "3".
     */
    public static String getGamesSdkLevel() {
        if(hasGmsAuth()) {
            if(hasPlayGamesSdk()) {
                return "2";
            }
            if(hasGmsGames()) {
                return "1";
            }
            return "3";
        }
        return "0";
    }

    /**
     * A ClassNotFoundException from Class.forName is treated as the SDK being absent; the class is
     * looked up but not otherwise used.
     */
    private static boolean hasGmsAuth() {
        try {
            Class.forName("com.google.android.gms.auth.api.Auth");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasGmsGames() {
        try {
            Class.forName("com.google.android.gms.games.Games");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Both classes must load; if either one is missing the result is false.
     */
    private static boolean hasPlayGamesSdk() {
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            Class.forName("com.google.android.gms.games.PlayGames");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFacebookAvailable() {
        // The API level is computed first but only counts when the SDK class loads; a missing
        // class gives false at any API level.
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        try {
            Class.forName("com.facebook.FacebookSdkVersion");
            return ok;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs the outcome in both cases, and logs the exception itself on failure.
     */
    public static boolean isDmmAvailable(Context context) {
        try {
            Class.forName("com.dmm.android.lib.auth.AuthActivity");
            Logger.log("isSupportDMM:true");
            return true;
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
            return false;
        }
    }

    public static boolean isVkAvailable() {
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        try {
            Class.forName("com.vk.sdk.VKSdk");
            return ok;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the Play Services status for the activity, or 10 when the call throws anything,
     * including when the Play Services library is missing.
     */
    public static int getPlayServicesStatus(Activity activity) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        } catch (Throwable t) {
            return 10;
        }
    }

    /**
     * Needs both the auth class and a non-empty web client id. isGamesAvailable and
     * isWechatAvailable test the same id together with other classes.
     */
    public static boolean isGoogleSignInAvailable(Activity activity) {
        return hasGmsAuth() && !TextUtils.isEmpty(getWebClientId(activity));
    }

    public static String getGrowthyAppId(Context context) {
        return NetworkUtil.getMetaData(context, "com.netease.mpay.oversea.growthy.appid");
    }

    /**
     * Getters like this one return the NetworkUtil.getMetaData value for a fixed key. The
     * availability checks treat an empty or null result as not configured.
     */
    public static String getWebClientId(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.WEB_CLIENT_ID");
    }

    public static String getTwitterKey(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.twitter.KEY");
    }

    public static String getTwitterSecret(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.twitter.SECRET");
    }

    public static boolean isHuaweiAvailable(Activity activity) {
        // The app id is read before the class probe, and the probe only decides whether that
        // result is returned.
        boolean hasAppId = !TextUtils.isEmpty(getHuaweiAppId(activity));
        try {
            Class.forName("com.huawei.hms.support.hwid.service.HuaweiIdAuthService");
            return hasAppId;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Requires the Amazon authorization class and an "api_key.txt" asset that
     * PluginHelper.getAssets2 can open. The stream is opened only to test that the asset exists
     * and is closed in finally, with close failures logged. Any other exception is logged and
     * reported as unavailable.
     */
    private static boolean isAmazonAvailable(Context context) {
        try {
            Class.forName("com.amazon.identity.auth.device.api.authorization.AuthorizationManager");
            InputStream temp = null;
            try {
                temp = PluginHelper.getAssets2().open("api_key.txt");
                return true;
            } catch (IOException e) {
                Logger.log(e);
                return false;
            } finally {
                if (null != temp) {
                    try {
                        temp.close();
                    } catch (Exception ex) {
                        Logger.log(ex);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.log(e);
            return false;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    public static boolean isLineAvailable(Context context) {
        // Requires API level ICE_CREAM_SANDWICH_MR1 or higher, the LINE login class and a
        // non-empty channel id.
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
            boolean hasKeyId = !TextUtils.isEmpty(getLineChannelId(context));
            return hasKeyId && ok;
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
            return false;
        }
    }

    public static String getLanguageRegion2() {
        return SdkContext.getInstance().getLanguage().getLanguageRegion();
    }

    public static String getStringById(Activity activity, int id) {
        return PluginHelper.getStringById(activity, id);
    }

    /**
     * Needs both the Trident binding class and the LINE login class, plus a LINE game app id. The
     * id is read only after both classes load.
     */
    public static boolean isLineGameAvailable(Context context) {
        boolean ok;
        try {
            Class.forName("com.linecorp.trident.android.binding.TridentSDK");
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
            ok = !TextUtils.isEmpty(getLineGameAppId(context));
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
            return false;
        }
        return ok;
    }

    /**
     * The meta-data key is checked first, and the SDK probe runs only when a client key is
     * configured.
     */
    public static boolean isTiktokAvailable(Context context) {
        boolean hasTiktokKey = !TextUtils.isEmpty(getTiktokClientKey(context));
        if (!hasTiktokKey) {
            return false;
        }
        return hasTikTokSdk();
    }

    private static boolean hasTikTokSdk() {
        try {
            Class.forName("com.bytedance.sdk.open.tiktok.api.TikTokOpenApi");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs API level ICE_CREAM_SANDWICH or higher, both a Twitter key and a secret, and the
     * TwitterCore class.
     */
    public static boolean isTwitterAvailable(Activity activity) {
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        boolean hasAppKeySecret = !TextUtils.isEmpty(getTwitterKey(activity)) && !TextUtils.isEmpty(getTwitterSecret(activity));
        try {
            Class.forName("com.twitter.sdk.android.core.TwitterCore");
            return ok && hasAppKeySecret;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries two package names in turn and returns true for the first one found. A missing package
     * throws NameNotFoundException, which is printed before the next name is tried, so false
     * results only when both are missing.
     */
    public static boolean isTiktokInstalled(Context context) {
        try {
            boolean hasInstalled = null != context.getPackageManager().getPackageInfo("com.zhiliaoapp.musically", 0);
            if (hasInstalled) {
                return hasInstalled;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            boolean hasInstalled = null != context.getPackageManager().getPackageInfo("com.ss.android.ugc.trill", 0);
            if (hasInstalled) {
                return hasInstalled;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getTiktokClientKey(Context context) {
        return NetworkUtil.getMetaData(context, "com.netease.mpay.oversea.tiktok.CLIENT_KEY");
    }

    /**
     * Uses the same web client id test as isGoogleSignInAvailable but probes the Games class
     * instead of the auth class.
     */
    public static boolean isGamesAvailable(Activity activity) {
        return hasGmsGames() && !TextUtils.isEmpty(getWebClientId(activity));
    }

    public static boolean isNaverAvailable(Activity activity) {
        // All three Naver values must be set. The newer NaverIdLoginSDK class is tried first, and
        // the older OAuthLogin class only if that lookup throws; either class is enough.
        boolean hasKeyIds = !TextUtils.isEmpty(getNaverClientId(activity)) && !TextUtils.isEmpty(getNaverClientSecret(activity)) && !TextUtils.isEmpty(getNaverClientName(activity));
        try {
            Class.forName("com.navercorp.nid.NaverIdLoginSDK");
            return hasKeyIds;
        } catch (Throwable e) {
            try {
                Class.forName("com.nhn.android.naverlogin.OAuthLogin");
                return hasKeyIds;
            } catch (Throwable e2) {
                return false;
            }
        }
    }

    /**
     * True when the package is present; NameNotFoundException means it is not.
     */
    public static boolean isNhnSearchInstalled(Context context) {
        try {
            return null != context.getPackageManager().getPackageInfo("com.nhn.android.search", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getNaverClientId(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.naver.ClientId");
    }

    public static String getNaverClientSecret(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.naver.ClientSecret");
    }

    public static String getNaverClientName(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.naver.ClientName");
    }

    /**
     * Returns true when the PlayGames classes load and a web client id is set; checkScopes depends
     * on this result.
     */
    public static boolean isWechatAvailable(Activity activity) {
        return hasPlayGamesSdk() && !TextUtils.isEmpty(getWebClientId(activity));
    }

    /**
     * Rewrites the caller's array in place: when isWechatAvailable is true and scopes is
     * non-empty, scopes[0] becomes "sign in". Only a single-element array still holding "games"
     * takes the Games check; everything else, including null or empty scopes, takes the Google
     * sign-in check. For example, {"games"} with the PlayGames classes and a client id present
     * becomes {"sign in"} and is judged by isGoogleSignInAvailable.
     */
    private static boolean checkScopes(Activity activity, String[] scopes) {
        if(isWechatAvailable(activity) && null != scopes && scopes.length > 0) {
            scopes[0] = "sign in";
        }
        if(null != scopes && scopes.length == 1 && scopes[0].equals("games")) {
            return isGamesAvailable(activity);
        } else {
            return isGoogleSignInAvailable(activity);
        }
    }

    /**
     * Checks the key first, then probes for the WeChat open SDK class. isPlatformAvailable uses
     * this method, not isWechatAvailable, for WECHAT.
     */
    public static boolean isWechatAvailableCtx(Context context) {
        String wechatKey = getWechatKey(context);
        if (TextUtils.isEmpty(wechatKey)) {
            return false;
        }

        return hasWechatSdk();
    }

    public static String getWechatKey(Context context) {
        return NetworkUtil.getMetaData(context, "com.netease.mpay.oversea.wechat.KEY");
    }

    private static boolean hasWechatSdk() {
        try {
            Class.forName("com.tencent.mm.opensdk.constants.Build");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null activity or null platform gives false. Each platform listed with its own check is
     * tested by that check, and only GOOGLE uses scopes.
     */
    public static boolean isPlatformAvailable(Activity activity, LoginType platform, String[] scopes) {
        if(null == activity || null == platform)  {
            return false;
        }
        boolean showPlatform = true;
        switch(platform) {
            case FACEBOOK:
                showPlatform = isFacebookAvailable();
                break;
            case VK:
                showPlatform = isVkAvailable();
                break;
            case AMAZON:
                showPlatform = isAmazonAvailable(activity);
                break;
            case DMM:
                showPlatform = isDmmAvailable(activity);
                break;
            case LINE:
                showPlatform = isLineAvailable(activity);
                break;
            case LINE_GAME:
                showPlatform = isLineGameAvailable(activity);
                break;
            case TIKTOK:
                showPlatform = isTiktokAvailable(activity);
                break;
            case TWITTER:
                showPlatform = isTwitterAvailable(activity);
                break;
            case WECHAT:
                showPlatform = isWechatAvailableCtx(activity);
                break;
            case KAKAO:
                showPlatform = isKakaoAvailable(activity);
                break;
            case GOOGLE:
                showPlatform = checkScopes(activity, scopes);
                break;
            case HUAWEI:
                showPlatform = isHuaweiAvailable(activity);
                break;
            case NAVER:
                showPlatform = isNaverAvailable(activity);
                break;
            // isPlatformAvailable returns true for these types without any SDK or key check.
            case STEAM:
            case DISCORD:
            case GUEST:
            case INHERIT:
            case NINTENDO:
            case NT_EMAIL:
            case NT_PASSPORT:
            case PSN:
            case PN:
            case SIGN_IN_WITH_APPLE:
            case UNKNOWN:
                showPlatform = true;
                break;
            // Any LoginType constant not named above is reported as unavailable.
            default:
                showPlatform = false;
                break;
        }
        return showPlatform;
    }

    public static String getKakaoAppKey(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.netease.mpay.oversea.kakao.AppKey");
    }

    public static String getLineChannelId(Context context) {
        return NetworkUtil.getMetaData(context, "com.netease.mpay.oversea.line.CHANNEL_ID");
    }

    public static String getLineGameAppId(Context context) {
        return NetworkUtil.getMetaData(context, "com.netease.mpay.oversea.line.game.appid");
    }

    public static String getHuaweiAppId(Activity activity) {
        return NetworkUtil.getMetaData(activity, "com.huawei.hms.client.appid");
    }

    public static boolean isKakaoAvailable(Activity activity) {
        // As with Huawei, the key is read first and its result is returned only if the Kakao auth
        // class loads.
        boolean hasKakaoKey = !TextUtils.isEmpty(getKakaoAppKey(activity));
        try {
            Class.forName("com.kakao.sdk.auth.AuthCodeClient");
            return hasKakaoKey;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns false when the package is missing, after logging a debug message.
     */
    public static boolean isVkInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return null != pm.getPackageInfo("com.vkontakte.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("VK is not installed!");
        }
        return false;
    }

    /**
     * Checks the main Twitter app first and falls back to the beta package only when the main one
     * is not found.
     */
    public static boolean isTwitterInstalled(Activity activity) {
        boolean hasInstalled = false;
        try {
            hasInstalled = null != activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
        } catch (PackageManager.NameNotFoundException ex) {
            hasInstalled = false;
        }
        try {
            if (!hasInstalled) {
                return null != activity.getPackageManager().getPackageInfo("com.twitter.android.beta", 0);
            }
            return hasInstalled;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

    }

    public static boolean isWechatInstalled(Context context) {
        try {
            return null != context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
