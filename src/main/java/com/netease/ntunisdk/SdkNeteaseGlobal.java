/*
 * Adapts the MpayOverseaApi account and payment library to the SdkBase contract. init builds a
 * GameConfig from properties and creates the library instance, and most entry points return early
 * while that instance is null. Login, bind, unbind and user-center flows each hand one of several
 * reusable callback objects to the library. Those callbacks write the user's data into shared
 * properties (UIN, SESSION, DEVICE_ID, LOGIN_STAT, MINOR_STATUS, bound types) before reporting
 * through loginDone or logoutDone. Orders, shares, rankings and friend queries go to sibling
 * channel instances in sdkInstMap or loginSdkInstMap when those are packed, with the library's own
 * payment wall as the last resort for orders. extendFunc dispatches string method ids to library
 * features and answers asynchronously through extendFuncCall, usually by adding result fields to
 * the request JSON.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.netease.mpay.oversea.Callback;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.CheckAutoLoginCallback;
import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.OnCPTCallback;
import com.netease.mpay.oversea.OnLVUCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.widget.OnSpanClickListener;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkNeteaseGlobal extends SdkBase {
    /**
     * Returned by both getSDKVersion and getUniSDKVersion, so the two version queries always
     * agree.
     */
    private static final String VER = "3.5.0";
    /**
     * Also used in the log tag, in the name of the debug marker file checked by init, and as the
     * "source" field of DRPF reports.
     */
    private static final String CHANNEL = "netease_global";

    private static final String TAG = "UniSDK " + CHANNEL;

    /**
     * Read by login and openManager with default 1; login enables account linking only when the
     * value is exactly 1, while openManager enables it for any value other than 0.
     */
    public static final String AUTO_LINK_ACCOUNT = "AUTO_LINK_ACCOUNT";

    public static final String HIDE_LOGIN_CLOSE_BUTTON = "hideLoginCloseButton";
    public static final String HIDE_REGISTER_BIRTHDAY_CLOSE_BUTTON = "hideRegisterBirthdayCloseButton"; // 生日弹窗关闭按钮的显示与隐藏

    /**
     * Enabled unconditionally in init together with the other features.
     */
    private static final String MODE_HAS_LVU_DIALOG = "FEATURE_HAS_LVU_DIALOG"; // 有成年弹窗

    /**
     * Stored on the SdkMgr instance rather than this channel; set from user.region on every
     * successful login or bind, and cleared to "" when a login starts, fails or the user logs out.
     */
    public static final String MINOR_ISO_CODE = "MINOR_ISO_CODE";

    /**
     * Created once in init; every later call goes through this instance, so it stays null until
     * init runs.
     */
    private MpayOverseaApi mSdkInstance;
    /**
     * Replaced by a new object in the setLanguage/setFontPath and updateConfig branches of
     * extendFunc, but mutated in place by setForbidChannels and the close-button branches.
     */
    private GameConfig mGameConfig;
    /**
     * Holds the last non-empty font path so a later setLanguage call without a "path" still
     * reapplies the same font to the language object returned by getLanguage.
     */
    private String mCachedFontPath;

    /**
     * Unified auth ids returned by getUniAuthType for library types 16, 18 and 20 to 30; other
     * library types map to inline numbers in that switch.
     */
    private static final int AUTH_NAVER = 31;
    private static final int AUTH_HYDRA_EMAIL = 32;
    private static final int AUTH_HUAWEI = 33;
    private static final int AUTH_TIKTOK = 34;

    private static final int AUTH_EMAIL = 35;
    private static final int AUTH_DISCORD = 37;
    private static final int AUTH_PASSPORT = 38;
    private static final int AUTH_ENYI_PASSPORT = 40;
    private static final int AUTH_LY_PASSPORT = 41;
    private static final int AUTH_APPLE = 27;
    private static final int AUTH_PN = 42;

    /**
     * Channel names accepted by getMpayLoginType and produced by getUniAuthTypeName, so each of
     * these round-trips through the library type number.
     */
    private static final String NT_AUTH_NAME_NAVER = "naver";
    private static final String NT_AUTH_NAME_HYDRA_EMAIL = "hydra_email";
    private static final String NT_AUTH_NAME_HUAWEI = "huawei";
    private static final String NT_AUTH_NAME_EMAIL = "email";
    private static final String NT_AUTH_NAME_TIKTOK = "tiktok";
    private static final String NT_AUTH_NAME_DISCORD = "discord";
    private static final String NT_AUTH_NAME_APPLE = "apple";
    private static final String NT_AUTH_NAME_PASSPORT = "ospassport";
    private static final String NT_AUTH_NAME_ENYI_PASSPORT = "enyi_passport";
    private static final String NT_AUTH_NAME_LY_PASSPORT = "ly_passport";
    private static final String NT_AUTH_NAME_PN = "pn";

    /**
     * Fallback priority in checkOrder: when the order's own channel has no instance, the first of
     * these keys present in sdkInstMap takes the order.
     */
    private static final String[] PAY_CHANNELS_ORDER = new String[]{"amazon", "mycard", "google_play"};

    private static final String AMAZON = "amazon";
    private static final String MYCARD = "mycard";
    private static final String LINE = "line";
    private static final String LINEGAME = "linegame";
    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String TWITTER = "twitter";
    private static final String KAKAO = "kakao";
    private static final String GOOGLE = "google";

    private static final String GOOGLE_PLAY = "google_play";

    /**
     * Parallel to mBoundTypeNames: the same index describes the same bound account, once as a
     * unified id and once as a name; both are rebuilt by setLoginType and processCurrentUser, and
     * the names drive isBinded.
     */
    private int[] mBoundTypes = null;
    /**
     * Start as 0 and "unlogin", the same values the mappers return for an unknown library type;
     * only setLoginType changes them.
     */
    private int mLoginType = 0;
    private String[] mBoundTypeNames = null;
    private String mLoginTypeName = "unlogin";

    /**
     * Refreshed from the library by getJfPaylMap, getJfQueryOrderlMap and getLineGameUid, and may
     * also be overwritten later from an asynchronous credential callback started by
     * getLineGameUid.
     */
    private String lineGameMid = "";
    /**
     * init reads this once, so setDebugMode has to be called before init to affect the library.
     */
    private boolean debugMode;// 由setDebugMode设置
    private String jfGameId = "";
    /**
     * True only when WRITE_EXTERNAL_STORAGE is exactly "1"; when true it takes precedence over
     * ENABLE_REQUEST_SDCARD_PERMISSION in init.
     */
    private boolean isNeedWriteExternalStorage = false;

    /**
     * These callback objects are created once and reused for every call; mLoginCallback serves
     * login, switchAccount, guest login and transferPNGuest, while mCenterCallback serves the bind
     * center and the user center.
     */
    private LoginCallback mLoginCallback = new LoginCallback();
    private CenterCallback mCenterCallback = new CenterCallback();
    private SingleBindCallback mBindCallback = new SingleBindCallback();
    private UniUnbindCallback mUnbindCallback = new UniUnbindCallback();
    private MonitorCallback mMonitorCallback = new MonitorCallback();

    /**
     * Written by every login outcome (102 on reset, failure or logout, the user's value on
     * success) and read back through SdkMgr with 300 as the default when the user center or
     * registerBirthday needs it.
     */
    private static final String MINOR_STATUS = "MINOR_STATUS";

    public SdkNeteaseGlobal(Context ctx) {
        super(ctx);

        // Debug stays off until setDebugMode or the marker file checked in init turns it on.
        debugMode = false;
    }

    /**
     * Runs synchronously in a fixed order: declare features, push the analysis hosts, build
     * GameConfig, create the library instance, then apply orientation, debug mode, sdcard
     * permission, region and skin, and finally report finishInit(0).
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "try netease init current thread:" + Thread.currentThread().getId());

        setFeature("FEATURE_HAS_GUEST", true);
        setFeature("FEATURE_HAS_GUEST_BIND", true);
        setFeature("FEATURE_HAS_SHARE", true);

        setFeature("FEATURE_NEED_UNITED_LOGIN", true);

        setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_FRIEND", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature(MODE_HAS_LVU_DIALOG, true);

        // Pushes CHANNEL_ANALYSIS_HOST through a static GameConfig method before this method
        // constructs any GameConfig.
        configMpayHosts();

        jfGameId = getPropStr("JF_GAMEID");
        final String appId = getPropStr("APPID");
        final String domain = getPropStr("DOMAIN");
        // Get WRITE_EXTERNAL_STORAGE configuration
        String writeExternalStorage = getPropStr("WRITE_EXTERNAL_STORAGE");
        UniSdkUtils.i(TAG, "writeExternalStorage: " + writeExternalStorage);

        // support google play games service v2
        setPropInt("GOOGLE_PGS_V2_ENABLE", isGoogleGamesV2Available() ? 1 : 0);

        // A domain is used only when it is non-empty and starts with an http or https scheme; a
        // bare host name without a scheme falls back to the default config.
        boolean validDomain = !TextUtils.isEmpty(domain) && (domain.startsWith("http://") || domain.startsWith("https://"));

        // getLanguage also writes LANGUAGE_CODE as "EN" when it is empty, so the property is set
        // after init even if the game never provided it.
        GameLanguage language = getLanguage();

        // 外部存储目录下存在调试标记文件时也开启调试
        boolean openDebug = debugMode || new File(myCtx.getExternalFilesDir(null), CHANNEL + "_debug_on").exists();

        // The null check comes first so a missing property counts as false; values such as "true"
        // or "yes" also count as false.
        isNeedWriteExternalStorage = null != writeExternalStorage && writeExternalStorage.equals("1");

        if (!validDomain) {
            UniSdkUtils.i(TAG, "invalid domain: " + domain + ", use default");
            // Both branches set the jf game id right after construction, because neither
            // constructor takes it.
            mGameConfig = GameConfig.genDefaultConfig(appId, getAppChannel(), language, openDebug);
            mGameConfig.setJfGameId(jfGameId);
        } else {
            UniSdkUtils.i(TAG, "use custom domain: " + domain);
            mGameConfig = new GameConfig(appId, getAppChannel(), domain, getLanguage(), openDebug);
            mGameConfig.setJfGameId(jfGameId);
        }
        UniSdkUtils.i(TAG, "jsGameId: " + mGameConfig.jfGameId);

        // init mpay sdk
        mSdkInstance = new MpayOverseaApi((Activity) myCtx, super.getDeviceId(), mGameConfig);
        // The trace callback is registered before initMCountTracker is called, so MonitorCallback
        // is in place for any trace produced from that point on.
        mSdkInstance.addTraceCallback(mMonitorCallback);
        mSdkInstance.initMCountTracker();

        // set orientation
        int orientation = getPropInt("SCR_ORIENTATION", -1);
        // SCR_ORIENTATION uses its own codes: 1 portrait, 2 landscape, 3 reverse landscape, 4
        // sensor, 5 sensor landscape, 6 sensor portrait; for example 5 becomes
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE, while any other value leaves "or" at -1 and the
        // library orientation untouched.
        if (orientation != -1) {
            UniSdkUtils.i(TAG, "SCR_ORIENTATION: " + orientation);
            int or = -1;
            if (orientation == 5) {
                or = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if (orientation == 6) {
                or = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else if (orientation == 1) {
                or = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation == 2) {
                or = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (orientation == 3) {
                or = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (orientation == 4) {
                or = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }

            if (or != -1) {
                mSdkInstance.setOrientation(or);
            }
        }

        UniSdkUtils.i(TAG, "openDebug=" + openDebug);
        // openDebug is true when setDebugMode(true) ran before init or a file named CHANNEL plus
        // "_debug_on" exists in the app's external files directory.
        mSdkInstance.enableDebugMode(openDebug);

        // WRITE_EXTERNAL_STORAGE=1 forces the request on; otherwise
        // ENABLE_REQUEST_SDCARD_PERMISSION decides, defaulting to 0 here, unlike the extendFunc
        // branch, which defaults to 1.
        if (isNeedWriteExternalStorage) {
            mSdkInstance.enableRequestSdcardPermission(isNeedWriteExternalStorage);
        } else {
            int enableRequestSdcardPermission = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 0);
            mSdkInstance.enableRequestSdcardPermission(enableRequestSdcardPermission == 1);
        }

        // get country
        String mCountryCode = myCtx.getResources().getConfiguration().locale.getCountry();
        // The country comes from the device locale, not the account, and may be empty;
        // getJfQueryOrderlMap later sends it as "region".
        SdkMgr.getInst().setPropStr("line_region", mCountryCode);

        // 设置皮肤
        String skinPath = getPropStr("SKIN_TYPE");
        if (!TextUtils.isEmpty(skinPath)) {
            mSdkInstance.setSkinPath(skinPath);
        }
        // finishInit(0) is reached on every path that returns normally, including the
        // default-domain path, so the game cannot tell a custom from a default configuration by
        // the code.
        saveClientLog("func", "init", "step", "onInitDone");
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    /**
     * Logs and forwards the raw property value, which may be empty, to the library's static host
     * setting.
     */
    private void configMpayHosts() {
        String mpayHosts = getPropStr("CHANNEL_ANALYSIS_HOST");
        UniSdkUtils.d(TAG, String.format("Enter updateMpayHosts : %s", mpayHosts));
        GameConfig.updateMpayHosts(mpayHosts);
    }

    /**
     * Hands only the WRITE_EXTERNAL_STORAGE key of the given JSON to the base class's doConfigVal;
     * init reads the same key through getPropStr.
     */
    @Override
    protected void doSepcialConfigVal(JSONObject jo) {
        doConfigVal(jo, "WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Shared by onDialogFinish, SingleBindCallback.onBindSuccess and UniUnbindCallback.onSuccess,
     * so binding, unbinding and closing the user center all end in loginDone(13) with refreshed
     * user properties; a null user returns without any report.
     */
    private void didBind(User user) {
        if (user == null) {
            return;
        }
        String bindResult = "boundTypes=" + Arrays.toString(user.boundTypes);
        UniSdkUtils.i(TAG, "onBindSuccess," + bindResult);

        // setLoginType must run before getLineGameUid, because getLineGameUid branches on
        // getAuthTypeName, which returns the name setLoginType just stored.
        setLoginType(user);
        getLineGameUid();
        setPropStr("UIN", user.uid);
        setPropStr("SESSION", user.token);
        setPropStr("DEVICE_ID", user.deviceId);
        setPropInt("LOGIN_STAT", 1);
        setPropInt(MINOR_STATUS, user.minorStatus);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);

        saveClientLog("func", "MpayLoginCallback.onDialogFinish", "step", "loginDone", "unisdk_code", "" + 13, "raw_code", "onDialogFinish", "raw_msg", bindResult);
        loginDone(13);
    }

    /**
     * Translates library login outcomes into stored properties and loginDone/logoutDone codes;
     * CenterCallback extends it, so the overrides there change only the success flag and the
     * failure handling.
     */
    private class LoginCallback implements MpayLoginCallback {

        @Override
        public void onLoginSuccess(User user) {
            // getClass() returns the runtime class, so messages from a CenterCallback instance
            // carry that name instead of LoginCallback.
            String loginResult = String.format(Locale.US, getClass().getSimpleName() + "-onLoginSuccess, uid=%s, devId=%s", user.uid, user.deviceId);
            UniSdkUtils.i(TAG, loginResult);

            String boundResult = ", boundTypes=" + Arrays.toString(user.boundTypes) + ", loginType=" + user.loginType;
            UniSdkUtils.i(TAG, "onLoginSuccess" + boundResult);
            setPropStr("UIN", user.uid);
            setPropStr("SESSION", user.token);
            setPropStr("DEVICE_ID", user.deviceId);
            // Bound types and login type are stored before LOGIN_STAT is set to 1 and before
            // getLineGameUid reads the auth type name.
            setLoginType(user);
            setPropInt("LOGIN_STAT", 1);
            setPropInt(MINOR_STATUS, user.minorStatus);
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);
            // Only this path passes the device id to setJFSauth; the bind paths through didBind do
            // not.
            setJFSauth("deviceid", user.deviceId, false);
            getLineGameUid();
            saveClientLog("func", "MpayLoginCallback.onLoginResult", "step", "loginDone", "unisdk_code", "" + 0, "raw_code", "onLoginSuccess", "raw_msg", loginResult + boundResult);
            // loginDone(0) comes last, after every property it may depend on has been written.
            loginDone(0);
        }

        @Override
        public void onDialogFinish(User user) {
            // Only a non-null user sets hasBindChanged, which is logged before didBind runs;
            // didBind then writes the minor properties a second time along with the rest.
            boolean hasBindChanged = false;
            UniSdkUtils.i(TAG, getClass().getSimpleName() + ": " + user);
            if (user != null) {
                String bindResult = String.format(Locale.US, getClass().getSimpleName() + "-onDialogFinish, thread=%d, uid=%s, devId=%s", Thread.currentThread().getId(), user.uid, user.deviceId);
                UniSdkUtils.i(TAG, bindResult);
                // 更新minorStatus
                setPropInt(MINOR_STATUS, user.minorStatus);
                // 更新iso_code
                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, user.region);
                hasBindChanged = true;
            }
            saveClientLog("func", "onDialogFinish", "step", "open_manager_done", "hasBindChanged", hasBindChanged + "");
            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg, int minorStatus) {
            // The raw code and message are kept in NETEASE_GLOBAL_LOGIN_CODE and
            // NETEASE_GLOBAL_LOGIN_MSG so the game can read them after the mapped code is
            // reported.
            String loginResult = String.format(Locale.US, getClass().getSimpleName() + "-onFailure, code=%d, msg=%s, minor_status=%d", code, msg, minorStatus);
            UniSdkUtils.w(TAG, loginResult);
            setPropInt("NETEASE_GLOBAL_LOGIN_CODE", code);
            setPropStr("NETEASE_GLOBAL_LOGIN_MSG", msg);

            setPropInt(MINOR_STATUS, minorStatus);
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");

            // Maps library codes to unisdk codes: 1000 becomes 1 and resets properties, 1008
            // becomes 14 and keeps the stored user data, and anything else becomes 10 and also
            // drops mBoundTypes; for example the -1 sent when auto-login is refused ends as 10.
            int retCode = 10;
            switch (code) {
                case 1000:
                    retCode = 1;
                    resetProp();
                    break;
                case 1008:
                    retCode = 14;
                    break;
                default:
                    retCode = 10; // fail
                    mBoundTypes = null;
                    resetProp();
                    break;
            }
            // loginDone runs before the client log is written, so the game is notified even if
            // logging throws.
            loginDone(retCode);
            saveClientLog("func", "MpayLoginCallback.onFailure", "step", "loginDone", "unisdk_code", "" + retCode, "raw_code", "" + code, "raw_msg", msg, "minaStatus", "" + minorStatus);
        }

        /**
         * Resets the minor properties and common properties, clears USR_NAME through resetProp,
         * then reports logoutDone(0).
         */
        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onUserLogout");
            setPropInt(MINOR_STATUS, 102);
            SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
            resetProp();
            logoutDone(0);
            saveClientLog("func", "MpayLoginCallback.onUserLogout", "step", "logoutDone");
        }
    }

    /**
     * Used for the bind center, the user center and keyed user-center pages; onDialogFinish and
     * onUserLogout are inherited unchanged from LoginCallback.
     */
    private class CenterCallback extends LoginCallback {
        private CenterCallback() {
            super();
        }

        @Override
        public void onLoginSuccess(User user) {
            // The flag is set before delegating, so it is already in place when the inherited
            // success path calls loginDone(0).
            setPropInt("GLOBAL_SWITCH_ACCOUNT", 1);
            super.onLoginSuccess(user);
        }

        @Override
        public void onFailure(int code, String msg, int minorStatus) {
            // 用户中心的失败回调不做处理
        }
    }

    /**
     * Used only for direct binds to one platform; a success goes through didBind, a failure is
     * only logged and reports nothing to the game.
     */
    private class SingleBindCallback implements MpayBindCallback {
        @Override
        public void onBindSuccess(User user) {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + ": " + user);

            if (user != null) {
                String loginResult = String.format(Locale.US, getClass().getSimpleName() + "-onBindSuccess, thread=%d, uid=%s, devId=%s", Thread.currentThread().getId(), user.uid, user.deviceId);
                UniSdkUtils.i(TAG, loginResult);
            }

            //绑定回调中返回数据有变化
            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            String loginResult = String.format(Locale.US, getClass().getSimpleName() + "-onFailure, code=%d, msg=%s", code, msg);
            UniSdkUtils.w(TAG, loginResult);
        }

        @Override
        public void onUserLogout() {
            // Unlike LoginCallback.onUserLogout, this path leaves MINOR_STATUS and MINOR_ISO_CODE
            // as they were.
            UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onUserLogout");
            resetProp();
            logoutDone(0);
            saveClientLog("func", "MpayBindCallback.onUserLogout", "step", "logoutDone");
        }
    }

    /**
     * A successful unbind is reported like a bind, through didBind and loginDone(13), with the
     * user's remaining bound types.
     */
    private class UniUnbindCallback implements UnBindCallback {
        @Override
        public void onSuccess(User user) {
            UniSdkUtils.i(TAG, "UnBindCallback-onSuccess: " + user);
            if (user != null) {
                String loginResult = String.format(Locale.US, "UnBindCallback-onSuccess, thread=%d, uid=%s, devId=%s", Thread.currentThread().getId(), user.uid, user.deviceId);
                UniSdkUtils.i(TAG, loginResult);
            }

            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            // A failed unbind only logs; no loginDone or other callback reaches the game.
            String loginResult = String.format(Locale.US, "UnBindCallback-onFailure, code=%d, msg=%s", code, msg);
            UniSdkUtils.w(TAG, loginResult);
            saveClientLog("func", "UnBindCallback.onFailure", "step", "loginDone", "raw_code", "" + code, "raw_msg", msg);
        }

        @Override
        public void onLogout() {
            UniSdkUtils.w(TAG, "onLogout");
            resetProp();
            logoutDone(0);
            saveClientLog("func", "UnBindCallback.onUserLogout", "step", "logoutDone");
        }
    }

    /**
     * Matching is exact and case-sensitive, so "zh_cn" or an unknown code falls back to EN; an
     * empty code is first stored as "EN" and then also resolves to EN, because the local variable
     * still holds the empty value.
     */
    private GameLanguage getLanguage() {
        String locale = getPropStr("LANGUAGE_CODE");
        if (TextUtils.isEmpty(locale)) {
            setPropStr("LANGUAGE_CODE", "EN");
        }
        GameLanguage currentLanguage = GameLanguage.EN;
        // Two spellings map to each Chinese variant: ZH_HANS and ZH_CN to ZH_CN, ZH_HANT and ZH_HK
        // to ZH_HK, while ZH_TW has its own value.
        if ("ZH_HANS".equals(locale) || "ZH_CN".equals(locale)) {
            currentLanguage = GameLanguage.ZH_CN;
        } else if ("ZH_HANT".equals(locale) || "ZH_HK".equals(locale)) {
            currentLanguage = GameLanguage.ZH_HK;
        } else if ("ZH_TW".equals(locale)) {
            currentLanguage = GameLanguage.ZH_TW;
        } else if ("EN".equals(locale)) {
            currentLanguage = GameLanguage.EN;
        } else if ("PT".equals(locale)) {
            currentLanguage = GameLanguage.PT;
        } else if ("RU".equals(locale)) {
            currentLanguage = GameLanguage.RU;
        } else if ("DE".equals(locale)) {
            currentLanguage = GameLanguage.DE;
        } else if ("ES".equals(locale)) {
            currentLanguage = GameLanguage.ES;
        } else if ("FR".equals(locale)) {
            currentLanguage = GameLanguage.FR;
        } else if ("HI".equals(locale)) {
            currentLanguage = GameLanguage.HI;
        } else if ("IN".equals(locale)) {
            currentLanguage = GameLanguage.IN;
        } else if ("JA".equals(locale)) {
            currentLanguage = GameLanguage.JA;
        } else if ("KO".equals(locale)) {
            currentLanguage = GameLanguage.KO;
        } else if ("TH".equals(locale)) {
            currentLanguage = GameLanguage.TH;
        } else if ("VI".equals(locale)) {
            currentLanguage = GameLanguage.VI;
        } else if ("TR".equals(locale)) {
            currentLanguage = GameLanguage.TR;
        }
        UniSdkUtils.i(TAG, "currentLanguage:" + currentLanguage.getLanguage());
        return currentLanguage;
    }

    /**
     * Uses mLoginCallback, not mCenterCallback, so a failed switch does reach loginDone; any
     * exception, including one from calling before init, is caught and only logged.
     */
    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount");
        try {
            mSdkInstance.presentAccountSwitch(mLoginCallback);
            saveClientLog("func", "switchAccount", "step", "switchAccount_start");
        } catch (Exception e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }

    /**
     * Only stores the flag; it takes effect at the next init.
     */
    @Override
    public void setDebugMode(boolean openDebug) {
        UniSdkUtils.i(TAG, "setDebugMode to " + openDebug);
        debugMode = openDebug;
    }

    /**
     * Returns "not_login" both before init and while not logged in, so callers cannot tell these
     * cases apart from the return value.
     */
    @Override
    public String getLoginSession() {
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "not_login";
        }

        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    /**
     * Overrides the base device id with the one the library returned at login; init still passes
     * super.getDeviceId() when creating the library instance.
     */
    @Override
    public String getDeviceId(){
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }
        if (hasLogin()) {
            return getPropStr("DEVICE_ID");
        } else {
            return "";
        }
    }

    /**
     * Returns "" before init or while not logged in; upLoadUserInfo and UploadEmailTask pass this
     * value straight to the library.
     */
    @Override
    public String getLoginUid() {
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return "";
        }

        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    /**
     * Adds sub_channel only when the library reports a linked account other than "0"; for example
     * a mid of "0" or "" yields an empty map, and the order argument does not affect the result.
     */
    @Override
    public Map<String, String> getJfPaylMap(final OrderInfo order){
        Map<String, String> alterMap = new HashMap<String, String>();
        lineGameMid = mSdkInstance.getLineGameAccount();

        if (!TextUtils.isEmpty(lineGameMid) && !lineGameMid.equals("0")){
            alterMap.put("sub_channel", LINE);
            UniSdkUtils.d(TAG, "getJfPaylMap mid: "+lineGameMid);
        } else {
            UniSdkUtils.d(TAG, "getJfPaylMap mid: "+"0");
        }
        return alterMap;
    }

    /**
     * Always sends both keys, even when the mid is empty or "0", and takes region from the
     * line_region value stored in init.
     */
    @Override
    public Map<String, String> getJfQueryOrderlMap(final OrderInfo order){
        Map<String, String> alterMapQo = new HashMap<String, String>();
        alterMapQo.put("region", SdkMgr.getInst().getPropStr("line_region"));

        lineGameMid = mSdkInstance.getLineGameAccount();
        UniSdkUtils.d(TAG, "getJfQueryOrderlMap mid: "+lineGameMid);
        alterMapQo.put("mid", lineGameMid);
        return alterMapQo;
    }

    /**
     * Routes in three tiers: the order's own channel if an instance is packed, else the first
     * packed entry of PAY_CHANNELS_ORDER with the order's channel rewritten to that key, else the
     * library payment wall.
     */
    @Override
    public void checkOrder(final OrderInfo order) {

        UniSdkUtils.i(TAG, "checkOrder: " + OrderInfo.obj2Json(order));
        final String channel = order.getOrderChannel();
        if (sdkInstMap.containsKey(channel)) {
            UniSdkUtils.i(TAG, channel + " checkOrder");
            order.setOrderChannel(channel);
            sdkInstMap.get(channel).checkOrder(order);
        } else {
            for (String orderMethod : PAY_CHANNELS_ORDER){
                if (sdkInstMap.containsKey(orderMethod)) {
                    UniSdkUtils.i(TAG, orderMethod + " checkOrder");
                    order.setOrderChannel(orderMethod);
                    sdkInstMap.get(orderMethod).checkOrder(order);
                    return;
                }
            }

            if (null != mSdkInstance) {
                UniSdkUtils.i(TAG, "netease_global payment-wall");

                PaymentRequest.Builder builder = new PaymentRequest.Builder();
                builder.setCurrency(order.getOrderCurrency());
                builder.setGoodsCount(order.getCount());
                builder.setGoodsID(order.getProductId());
                builder.setGoodsName(order.getProductName());
                builder.setOrderID(order.getOrderId());
                // The library receives one total price; for example a current price of 0.99 with
                // count 3 sends 2.97, narrowed to float.
                final double price = order.getProductCurrentPrice() * order.getCount();
                builder.setPrice((float) price);
                builder.setOrderInfo(OrderInfo.obj2Json(order));

                // When the USE_BOACOMPRA_PAYMENT feature is on, pay method 6 is requested from the
                // library.
                if (hasFeature("USE_BOACOMPRA_PAYMENT")) {
                    builder.setPayMethod(6);
                }

                try {
                    mSdkInstance.pay(builder.build(), new PaymentCallback() {
                        @Override
                        public void onPaymentFinish(int code) {
                            UniSdkUtils.i(TAG, "onPaymentFinish: " + code);
                            // Library results map to order statuses: 2000 gives 2, 2002 gives 11,
                            // and 2001 or any other code gives 3 with the numeric code stored as
                            // the error reason.
                            switch (code) {
                                case 2000:
                                    order.setOrderStatus(2);
                                    break;
                                case 2001:
                                    order.setOrderStatus(3);
                                    order.setOrderErrReason("" + code);
                                    break;
                                case 2002:
                                    order.setOrderStatus(11);
                                    break;
                                default:
                                    order.setOrderStatus(3);
                                    order.setOrderErrReason("" + code);
                                    break;
                            }

                            // checkOrderDone is called for every library result, after the status
                            // has been set.
                            saveClientLog("func", "PaymentCallback.onPaymentFinish", "step", "checkOrderDone", "unisdk_code", "" + order.getOrderStatus(), "raw_code", "" + code);
                            checkOrderDone(order);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Minor properties are reset before the initialization check, so even a call made before init
     * clears them; LOGIN_TYPE then selects the library entry point.
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        // 重置未成年状态
        setPropInt(MINOR_STATUS, 102);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");

        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        } else {
            try {
                boolean autoLinkAccount = getPropInt(AUTO_LINK_ACCOUNT, 1) == 1;
                UniSdkUtils.i(TAG, AUTO_LINK_ACCOUNT + ":" + autoLinkAccount);
                // 设置自动连接账号, 默认true
                mSdkInstance.setAcceptLinkAccount(autoLinkAccount);

                // 登录方式: 0=普通登录, 1=自动登录, 2=渠道登录, 3=迁移码登录, 4=新游客登录
                int loginType = getPropInt("LOGIN_TYPE", 0);
                switch (loginType) {
                    case 0:
                        mSdkInstance.login(mLoginCallback);
                        break;
                    case 1:
                        // Auto-login asks the library first; a refusal reports onFailure(-1, ...,
                        // 102) and an exception from autoLogin reports onFailure(1005, ..., 102),
                        // both of which end as loginDone(10).
                        mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                            @Override
                            public void shouldAutoLogin(boolean result) {
                                UniSdkUtils.i(TAG, "shouldAutoLogin: " + result);
                                if (result) {
                                    try {
                                        mSdkInstance.autoLogin(mLoginCallback);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mLoginCallback.onFailure(1005, e.getMessage(), 102);
                                    }
                                } else {
                                    mLoginCallback.onFailure(-1, "shouldAutoLogin=false", 102);
                                }
                            }
                        });
                        break;
                    case 2:
                        // An empty channel id makes getMpayLoginType read AUTH_CHANNEL, defaulting
                        // to guest; when the matching library for that platform is not packed only
                        // a warning is logged and no loginDone follows.
                        String channelId = "";
                        int loginTypePlatform = getMpayLoginType(channelId);
                        if (is3rdLibValid(loginTypePlatform)) { // 检测渠道是否有打包
                            mSdkInstance.channelLogin(loginTypePlatform, mLoginCallback);
                        } else {
                            UniSdkUtils.w(TAG, "library not support this channel login type");
                        }
                        break;
                    case 3:
                        mSdkInstance.migrateCodeLogin(mLoginCallback);
                        break;
                    case 4:
                        // 游客登录, 每次重新生成新游客
                        mSdkInstance.loginNewGuest(mLoginCallback);
                        break;
                    // An unknown LOGIN_TYPE starts no login, yet the login_start log below is
                    // still written.
                    default:
                        break;
                }

                saveClientLog("func", "login", "step", "login_start", "loginType", "" + loginType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BIND_TYPE 0 opens the bind center with mCenterCallback, whose failures are ignored; any
     * other value binds the AUTH_CHANNEL platform directly with mBindCallback after checking that
     * its library is packed.
     */
    @Override
    public void guestBind() {
        UniSdkUtils.i(TAG, "bind guest");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        //0: 打开绑定中心，其他: 直接绑定第三方平台
        int bindType = getPropInt("BIND_TYPE", 0);
        try {
            if (bindType == 0) {
                mSdkInstance.openBindCenter(mCenterCallback);
            } else {
                String channelId = "";

                int bindPlatform = getMpayLoginType(channelId);
                if (is3rdLibValid(bindPlatform)) {
                    mSdkInstance.bind(bindPlatform, mBindCallback);
                } else {
                    UniSdkUtils.w(TAG, "library not support this channel bind type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds the platform named by AUTH_CHANNEL (guest when unset) without the packed-library
     * check used by guestBind.
     */
    private void unBind() {
        UniSdkUtils.i(TAG, "unBind");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        String channelId = "";

        int bindPlatform = getMpayLoginType(channelId);
        try {
            mSdkInstance.unBind(bindPlatform, mUnbindCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares case-sensitively against the bound names from the last setLoginType or
     * processCurrentUser; returns false before any user data arrives.
     */
    @Override
    public boolean isBinded(String type) {
        return hasAuthTypeName(type);
    }

    /**
     * Pushes language, link setting and stored minor status to the library before opening the
     * center, so the center sees the current values.
     */
    @Override
    public void openManager() {
        UniSdkUtils.i(TAG, "user center");

        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        try {
            mSdkInstance.setLanguage(getLanguage());
        } catch (Throwable e) {
            // ignored
        }

        // Any exception from the library calls is caught, and the open_manager_start log below is
        // written even then.
        try {
            boolean autoLinkAccount = getPropInt(AUTO_LINK_ACCOUNT, 1) != 0;
            UniSdkUtils.i(TAG, AUTO_LINK_ACCOUNT + ":" + autoLinkAccount);
            // 设置自动连接账号, 默认true
            mSdkInstance.setAcceptLinkAccount(autoLinkAccount);

            // 提前更新未成年状态
            int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, 300);
            // The status is read through SdkMgr, with 300 when it was never set.
            mSdkInstance.updateMinorStatus(minorStatus);
            mSdkInstance.openUserCenter(mCenterCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveClientLog("func", "openManager", "step", "open_manager_start");
    }

    /**
     * Reports logoutDone(0) right after asking the library to log out, without waiting for a
     * library callback; unlike resetProp, resetCommonProp leaves USR_NAME as it was.
     */
    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");

        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        mSdkInstance.logout();
        setPropInt(MINOR_STATUS, 102);
        SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, "");
        resetCommonProp(); // reset all
        logoutDone(0);
        saveClientLog("func", "logout", "step", "logoutDone");
    }

    /**
     * Copies role properties into the library's field names and syncs them under the current login
     * uid, which is "" while logged out.
     */
    @Override
    public void upLoadUserInfo() {
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK not init.");
            return;
        }

        UniSdkUtils.i(TAG, "call upLoadUserInfo...");
        HashMap<String, String> info = new HashMap<String, String>();

        info.put("role_id", getPropStr("USERINFO_UID"));
        info.put("nickname", getPropStr("USERINFO_NAME"));
        info.put("grade", getPropStr("USERINFO_GRADE"));
        info.put("host_id", getPropStr("USERINFO_HOSTID"));
        info.put("host_name", getPropStr("USERINFO_HOSTNAME"));
        info.put("type_id", getPropStr("USERINFO_ROLE_TYPE_ID"));
        info.put("type_name", getPropStr("USERINFO_ROLE_TYPE_NAME"));
        info.put("menpai_id", getPropStr("USERINFO_MENPAI_ID"));
        info.put("menpai_name", getPropStr("USERINFO_MENPAI_NAME"));
        info.put("capability", getPropStr("USERINFO_CAPABILITY"));
        info.put("vip", getPropStr("USERINFO_VIP"));
        info.put("gang_id", getPropStr("USERINFO_GANG_ID"));
        // gang_name is filled from USERINFO_ORG, not from a USERINFO_GANG_NAME key.
        info.put("gang_name", getPropStr("USERINFO_ORG"));
        // The region fields use unprefixed property keys, unlike the USERINFO_ ones above.
        info.put("region_id", getPropStr("region_id"));
        info.put("region_name", getPropStr("region_name"));

        mSdkInstance.syncRoleInfo(this.getLoginUid(), info);
        UniSdkUtils.i(TAG, "upLoadUserInfo roleInfo:"+info);
        saveClientLog("func", "upLoadUserInfo", "step", "uploadUserInfo_start");
    }

    /**
     * Returns the unified id of the last login type stored by setLoginType, 0 until then.
     */
    @Override
    public int getAuthType() {
        return mLoginType;
    }

    @Override
    public String getAuthTypeName() {
        return mLoginTypeName;
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void queryRank(QueryRankInfo queryRankInfo) {

    }

    /**
     * Handles only "updateActivity" (matched case-insensitively), and only when the first extra
     * argument is an Activity; other ids, missing arguments and JSON parse errors are dropped
     * after logging.
     */
    @Override
    public void extendFunc(String jsonStr, Object... params) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "sdk not init successfully");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String method = jsonObject.optString("methodId");
            if ("updateActivity".equalsIgnoreCase(method)) {
                if (params != null && params.length >= 1 && params[0] instanceof Activity) {
                    UniSdkUtils.i(TAG, "updateActivity:"+params[0]);
                    mSdkInstance.updateActivity((Activity) params[0]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on methodId; some ids match case-insensitively and others exactly, results go
     * back through extendFuncCall, and any exception, including invalid JSON, is swallowed without
     * a reply.
     */
    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "sdk not init successfully");
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            final String methodId = jsonObject.optString("methodId");
            // Computing the language up front also stores LANGUAGE_CODE as "EN" when it is empty,
            // whatever the method id.
            GameLanguage language = getLanguage();
            boolean isLVU = "openLVU".equals(methodId);
            boolean needTransferPNGuest = "needTransferPNGuest".equals(methodId);
            boolean transferPNGuest = "transferPNGuest".equals(methodId);
            // Rebuilds GameConfig from JSON overrides that fall back to the current values; the
            // two hide flags are ORed with the current ones, so true stays true, for example
            // current true with JSON false still hides the button.
            if ("setLanguage".equalsIgnoreCase(methodId) || "setFontPath".equalsIgnoreCase(methodId)) {
                String fontPath = jsonObject.optString("path");
                // A new path replaces the cached one; without a path the cached font is reapplied,
                // and with neither the language keeps whatever font it had.
                if (!TextUtils.isEmpty(fontPath)) {
                    language.setFontPath(fontPath);
                    mCachedFontPath = fontPath;
                } else if (!TextUtils.isEmpty(mCachedFontPath)) {
                    language.setFontPath(mCachedFontPath);
                }

                String gameId = jsonObject.optString("gameId", mGameConfig.gameId);
                String host = jsonObject.optString("host", mGameConfig.host);
                String appChannel = jsonObject.optString("appChannel", mGameConfig.appChannel);
                boolean debug = jsonObject.optBoolean("debug", mGameConfig.debug);
                boolean hideLoginCloseButton = jsonObject.optBoolean("hideLoginCloseButton", false) || mGameConfig.isHiddenCloseBtn();
                boolean hideRegisterBirthday = jsonObject.optBoolean("hideRegisterBirthdayCloseButton", false) || mGameConfig.isHiddenRegisterBirthdayCloseBtn();

                String jfGameId = getPropStr("JF_GAMEID");

                // 有些字段初始化时设置，所以需要在更新before保存，用于update去设置相同的字段
                Set<Integer> forbidChannels = mGameConfig.forbidChannels;

                // 更新gm的配置
                mGameConfig = new GameConfig(gameId, appChannel, host, language, debug);
                // The constructor does not take the forbidden channels or the jf game id, so both
                // are copied onto the new object before it reaches the library.
                mGameConfig.forbidChannels = forbidChannels;
                mGameConfig.setJfGameId(jfGameId);
                mGameConfig.setHiddenCloseBtn(hideLoginCloseButton);
                mGameConfig.setHiddenRegisterBirthdayCloseBtn(hideRegisterBirthday);

                UniSdkUtils.i(TAG, "hidden_close_button: " + hideLoginCloseButton);
                UniSdkUtils.i(TAG, HIDE_REGISTER_BIRTHDAY_CLOSE_BUTTON + ": " + hideRegisterBirthday);
                // The language is set on the library before the new config is passed in.
                mSdkInstance.setLanguage(language);
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("enableRequestSdcardPermission".equalsIgnoreCase(methodId)) {
                // Defaults to 1 here, unlike init, where a missing
                // ENABLE_REQUEST_SDCARD_PERMISSION counts as 0.
                int enableRequestSdcardPermission = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1);
                mSdkInstance.enableRequestSdcardPermission(enableRequestSdcardPermission == 1);
            } else if ("generateMigrateCode".equalsIgnoreCase(methodId)) {
                try {
                    // Failures of setLanguage are ignored so the requested action below still
                    // runs; the same pattern recurs in the later branches.
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }
                // The migrate-code callbacks only log; nothing is reported to the game through
                // extendFuncCall or loginDone.
                mSdkInstance.generateMigrateCode(new MpayLoginCallback() {
                    @Override
                    public void onLoginSuccess(User user) {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onLoginSuccess: " + user);
                    }

                    @Override
                    public void onFailure(int code, String msg, int minorStatus) {
                        UniSdkUtils.e(TAG, "generateMigrateCode-onFailure: " + code + "/" + msg);
                    }

                    @Override
                    public void onUserLogout() {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onUserLogout");
                    }

                    @Override
                    public void onDialogFinish(User user) {
                        UniSdkUtils.i(TAG, "generateMigrateCode-onDialogFinish: " + user);
                    }
                });
            } else if ("getThirdPartyCredentials".equalsIgnoreCase(methodId)) {
                // Passing a null callback makes the credentials flow answer through extendFuncCall
                // with the request JSON.
                getThirdPartyCredentials(jsonObject,null);
            } else if ("isThirdPartyAuthValid".equalsIgnoreCase(methodId)) {
                isThirdPartyAuthValid(jsonObject);
            } else if ("guestBind".equals(methodId)) {
                try {
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }
                guestBind();
            } else if ("guestLogin".equals(methodId)) {
                try {
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }
                // With CLEAR_GUEST_WHEN_LOGOUT=1 every guest login creates a new guest; otherwise
                // channelLogin(1) is used, 1 being the type getMpayLoginType gives "guest".
                boolean clearGuest = getPropInt("CLEAR_GUEST_WHEN_LOGOUT", 0) == 1;
                if (clearGuest) {
                    mSdkInstance.loginNewGuest(mLoginCallback);
                } else {
                    mSdkInstance.channelLogin(1, mLoginCallback);
                }
            } else if ("unBind".equals(methodId) || "guestUnbind".equals(methodId)) {
                unBind();
            } else if ("shouldAutoLogin".equals(methodId)) {
                // Only reports whether auto-login would happen, as "result"; it does not log in.
                mSdkInstance.shouldAutoLogin(new CheckAutoLoginCallback() {
                    @Override
                    public void shouldAutoLogin(boolean result) {
                        UniSdkUtils.i(TAG, "shouldAutoLogin: " + result);
                        try {
                            jsonObject.putOpt("result", result);
                            extendFuncCall(jsonObject.toString());
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });
            } else if ("getLastLoginType".equals(methodId)) {
                // The library's type is returned as a unified name, "unlogin" for an unknown type.
                int lastLoginType = mSdkInstance.getLastLoginType();
                jsonObject.putOpt("result", getUniAuthTypeName(lastLoginType));
                extendFuncCall(jsonObject.toString());
            } else if ("openFeedback".equals(methodId)) {
                mSdkInstance.openFeedback(new FeedbackCallback() {
                    @Override
                    public void onSuccess() {
                        UniSdkUtils.i(TAG, "onSuccess");
                        try {
                            jsonObject.putOpt("result", true);
                            extendFuncCall(jsonObject.toString());
                        } catch (Exception e) {
                            // ignored
                        }
                    }

                    @Override
                    public void onFailure() {
                        UniSdkUtils.e(TAG, "onFailure");
                        try {
                            jsonObject.putOpt("result", false);
                            extendFuncCall(jsonObject.toString());
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });
            } else if ("uploadEmail".equals(methodId)) {
                // The upload runs on an AsyncTask background thread, and the reply comes back on
                // the main thread in onPostExecute.
                new UploadEmailTask(this).execute(jsonObject);
            } else if ("loginNewGuest".equals(methodId)) {
                mSdkInstance.loginNewGuest(mLoginCallback);
            } else if ("setSkin".equals(methodId)) {
                // The JSON path wins over SKIN_TYPE; when both are empty the skin is left
                // unchanged.
                String skinPath = jsonObject.optString("path", getPropStr("SKIN_TYPE"));
                UniSdkUtils.i(TAG, "set skin: " + skinPath);
                if (!TextUtils.isEmpty(skinPath)) {
                    mSdkInstance.setSkinPath(skinPath);
                }
            } else if ("enablePermissionRetry".equals(methodId)) {
                // optBoolean yields false when the key is missing, so a bare call turns the
                // setting off.
                boolean shouldRetry = jsonObject.optBoolean("shouldRetry");
                mSdkInstance.enablePermissionRetry(shouldRetry);
            } else if ("enableSaveImageData".equals(methodId)) {
                boolean enable = jsonObject.optBoolean("enable");
                mSdkInstance.enableSaveImageData(enable);
            } else if ("getCurrentUser".equals(methodId)) {
                // With no current user the reply carries only result=false.
                processCurrentUser(mSdkInstance.getCurrentUser(), jsonObject);
            } else if ("presentUserCenter".equals(methodId)) {
                // An empty key opens the general user center through openManager; this branch and
                // presentUserCenterDynamicEntry differ only in that the latter sets the language
                // first.
                String centerKey = jsonObject.optString("key");
                presentUserCenter(centerKey);
            } else if ("presentUserCenterDynamicEntry".equals(methodId)) {
                try {
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }
                String centerKey = jsonObject.optString("key");
                presentUserCenter(centerKey);
            } else if ("setGameRegion".equals(methodId)) {
                String target = jsonObject.optString("isoCode");
                mSdkInstance.setGameRegionISOCode(target);
            } else if ("refreshUser".equals(methodId)) {
                // Success and failure both reply through processCurrentUser, the failure with
                // result=false; a logout clears common properties and reports logoutDone(0).
                mSdkInstance.refresh(new RefreshCallback() {
                    @Override
                    public void onSuccess(User user) {
                        UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onSuccess");
                        processCurrentUser(user, jsonObject);
                    }

                    @Override
                    public void onFailure() {
                        UniSdkUtils.w(TAG, getClass().getSimpleName() + "-onFailure");
                        processCurrentUser(null, jsonObject);
                    }

                    @Override
                    public void onLogout() {
                        UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onLogout");
                        resetCommonProp(); // reset all
                        logoutDone(0);
                        saveClientLog("func", "RefreshCallback.onUserLogout", "step", "logoutDone");
                    }
                });
            } else if ("updateConfig".equals(methodId)) {
                // 更新gm的配置
                String gameId = jsonObject.optString("gameId", mGameConfig.gameId);
                String host = jsonObject.optString("host", mGameConfig.host);
                String appChannel = jsonObject.optString("appChannel", mGameConfig.appChannel);
                boolean debug = jsonObject.optBoolean("debug", mGameConfig.debug);
                // As in the setLanguage branch, the hide flag can only be switched on here; this
                // branch does not touch the font path or the birthday flag.
                boolean hideLoginCloseButton = jsonObject.optBoolean("hideLoginCloseButton", false) || mGameConfig.isHiddenCloseBtn();

                String jfGameId = getPropStr("JF_GAMEID");
                // 有些字段初始化时设置，所以需要在更新before保存，用于update去设置相同的字段
                Set<Integer> forbidChannels = mGameConfig.forbidChannels;
                mGameConfig = new GameConfig(gameId, appChannel, host, getLanguage(), debug);
                mGameConfig.forbidChannels = forbidChannels;
                mGameConfig.setJfGameId(jfGameId);
                mGameConfig.setHiddenCloseBtn(hideLoginCloseButton);
                UniSdkUtils.i(TAG, "hide_login_close_button: " + hideLoginCloseButton);
                // language was computed at the top of the method from the same property as the
                // getLanguage() call above, so both resolve to the same value.
                mSdkInstance.setLanguage(language);
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("setForbidChannels".equals(methodId)) {
                // 更新禁用的登录渠道
                JSONArray array = jsonObject.optJSONArray("channels"); // 优先以参数为准
                // The "channels" key is tried first, then FORBID_CHANNELS; with neither present
                // the method warns and returns without updating the config.
                if (array == null || array.length() == 0) {
                    array = jsonObject.optJSONArray("FORBID_CHANNELS");
                    if (array == null || array.length() == 0) {
                        UniSdkUtils.w(TAG, "please pass channels");
                        return;
                    }
                }

                // Each name is converted to a library type and the array sorted ascending; for
                // example ["steam", "google"] becomes [7, 3] and then [3, 7], and unknown names
                // become 0.
                Integer[] forbidChannels = new Integer[array.length()];
                for (int index = 0; index != array.length(); index++) {
                    String channel = array.optString(index);
                    if (!TextUtils.isEmpty(channel)) {
                        int channelType = getMpayLoginType(channel);
                        UniSdkUtils.i(TAG, channelType + ":" + channel);
                        forbidChannels[index] = channelType;
                    }
                }
                Arrays.sort(forbidChannels);
                UniSdkUtils.i(TAG, "" + Arrays.toString(forbidChannels));

                // Changes the existing config in place and re-applies JF_GAMEID before handing the
                // config to the library.
                String jfGameId = getPropStr("JF_GAMEID");
                mGameConfig.setJfGameId(jfGameId);
                mGameConfig.setForbidChannels(forbidChannels);
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("setSoundVolume".equals(methodId)) {
                // The volume is read as text, defaulting to "1"; "0.5" sets 0.5, while text that
                // is not a number falls back to 1.0.
                String volume = jsonObject.optString("volume", "1");
                try {
                    mSdkInstance.setSoundVolume(Float.parseFloat(volume));
                } catch (Exception e) {
                    mSdkInstance.setSoundVolume(1.0F);
                }
            } else if ("hideLoginCloseButton".equals(methodId)) {
                String jfGameId = getPropStr("JF_GAMEID");
                mGameConfig.setJfGameId(jfGameId);
                // Always hides the button; the JSON content is not consulted.
                mGameConfig.setHiddenCloseBtn(true);
                UniSdkUtils.i(TAG, "hide_login_close_button: " + true);
                mSdkInstance.updateConfig(mGameConfig);
            } else if ("hideRegisterBirthdayCloseButton".equals(methodId)) {
                boolean hidden = jsonObject.optBoolean("hidden", true);
                String jfGameId = getPropStr("JF_GAMEID");
                mGameConfig.setJfGameId(jfGameId);
                // The current config is mutated in place and passed back to the library, as in the
                // branch above.
                mGameConfig.setHiddenRegisterBirthdayCloseBtn(true);
                UniSdkUtils.i(TAG, HIDE_REGISTER_BIRTHDAY_CLOSE_BUTTON + ":" + true);
                mSdkInstance.updateConfig(mGameConfig);
            } else if (needTransferPNGuest){
                // The library's string result is parsed as JSON and wrapped in a success reply; if
                // parsing fails the exception is printed and no reply is sent.
                mSdkInstance.needTransferPNGuest((Activity) myCtx, new Callback<String>() {
                    @Override
                    public void onFinish(String result) {
                        UniSdkUtils.i(TAG, "needTransferPNGuest:"+ result);
                        try {
                            JSONObject jo = new JSONObject();
                            JSONObject respJo = new JSONObject(result);
                            jo.put("methodId", methodId);
                            jo.put("errorCode", 0);
                            jo.put("errorMsg", "success");
                            jo.put("respCode", 0);
                            jo.put("respMsg", "success");
                            jo.put("result", respJo);
                            extendFuncCall(jo.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(transferPNGuest){
                // Uses mLoginCallback, so a successful transfer ends in loginDone(0) like a normal
                // login.
                mSdkInstance.transferPNGuest((Activity) myCtx, mLoginCallback);
            } else if (isLVU) {
                try {
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }

                try {
                    // The order comes from the "orderInfo" string, defaulting to "{}"; a failed
                    // dialog finishes the order with status 3 and reason "need set birthday",
                    // while success starts order creation through JfGas with the SdkMgr instance.
                    OrderInfo orderInfo = OrderInfo.jsonStr2Obj(jsonObject.optString("orderInfo", "{}"));
                    mSdkInstance.openLVU(new OnLVUCallback() {
                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            UniSdkUtils.i(TAG, "openLVU: failed");
                            orderInfo.setOrderStatus(3);
                            orderInfo.setOrderErrReason("need set birthday");
                            checkOrderDone(orderInfo);
                        }

                        @Override
                        public void onSuccess(String token, String iso) {
                            UniSdkUtils.i(TAG, "openLVU[onSuccess]:start to creatOrder");
                            new JfGas((SdkBase) SdkMgr.getInst()).createOrder(orderInfo, null);
                        }
                    });
                } catch (Throwable e) {
                    // ignored
                }
            } else if ("registerBirthday".equals(methodId)) {
                try {
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }

                try {
                    // The callback is built first so the status check below can call onFailed
                    // directly without opening the dialog.
                    OnCPTCallback callback = new OnCPTCallback() {
                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            UniSdkUtils.i(TAG, "registerBirthday: failed");
                            try {
                                JSONObject jo = new JSONObject();
                                JSONObject respJo = new JSONObject();
                                // Failure replies carry the currently stored iso code and minor
                                // status, read through SdkMgr with "" and 300 as defaults.
                                respJo.put("iso_code", SdkMgr.getInst().getPropStr(MINOR_ISO_CODE, ""));
                                respJo.put("minor_status", SdkMgr.getInst().getPropInt(MINOR_STATUS, 300));
                                jo.put("methodId", methodId);
                                jo.put("result", respJo);
                                jo.put("errorCode", errorCode);
                                jo.put("errorMsg", errorMsg);
                                jo.put("respCode", 0);
                                jo.put("respMsg", "success");
                                extendFuncCall(jo.toString());
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onSuccess(String token, String iso, String minor_status) {
                            UniSdkUtils.i(TAG, "registerBirthday[onSuccess]:" + minor_status);
                            try {
                                // The minor_status argument is parsed as JSON; its iso_code
                                // overrides the iso argument and its minor_status (300 when
                                // absent) is stored as a string, while a parse failure stores only
                                // the iso argument.
                                JSONObject jsonObject = new JSONObject(minor_status);
                                iso = jsonObject.optString("iso_code", iso);
                                int itemStatus = jsonObject.optInt("minor_status", 300);
                                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, iso);
                                SdkMgr.getInst().setPropStr(MINOR_STATUS, String.valueOf(itemStatus));
                            } catch (Exception e) {
                                SdkMgr.getInst().setPropStr(MINOR_ISO_CODE, iso);
                            }

                            try {
                                JSONObject jo = new JSONObject();
                                jo.put("methodId", methodId);
                                jo.put("errorCode", 0);
                                jo.put("errorMsg", "success");
                                jo.put("respCode", 0);
                                jo.put("respMsg", "success");
                                // The same string is parsed again as the reply's result; if it is
                                // not JSON the exception is swallowed and no reply is sent.
                                jo.put("result", new JSONObject(minor_status));
                                extendFuncCall(jo.toString());
                            } catch (Exception e) {
                            }
                        }
                    };

                    int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, 300);
                    // The dialog opens only for a stored status of 300 or 301, 300 also being the
                    // default when unset; any other status replies through onFailed with error
                    // code 1.
                    if (minorStatus == 300 || minorStatus == 301) {
                        mSdkInstance.openCPT(callback);
                    } else {
                        callback.onFailed(1, "You have registered birthday!");
                    }
                } catch (Throwable e) {
                    // ignored
                }
            } else if ("showAASDialog".equals(methodId)) {
                try {
                    // 设置语言
                    mSdkInstance.setLanguage(getLanguage());
                } catch (Throwable e) {
                    // ignored
                }
                String aasMsg = jsonObject.optString("message", "");
                String aasFfRule = jsonObject.optString("extra", "");
                // "message" is shown first; "extra" is only shown when the user clicks the rules
                // span inside that dialog.
                showAASDialog(aasMsg, aasFfRule);
            }
        } catch (Exception e) {

        }
    }

    //展示沉迷策略弹窗，使用mpay的弹窗类
    @Override
    protected boolean showAASDialog(String aasMsg, final String aasFfRule) {
        // Returns the library's result for the first dialog; clicking the rules span opens a
        // second dialog with aasFfRule, the caller's text, while the clicked rules string only
        // decides whether that happens, and out-link clicks are declined by returning false.
        UniSdkUtils.d(TAG, "showAASDialog enter");
        UniSdkUtils.d(TAG, "showAASDialog message:"+aasMsg + ", " + "extra:" + aasFfRule);
        boolean showResult = mSdkInstance.showAASDialog(null, aasMsg, new OnSpanClickListener() {
            @Override
            public boolean onOutLinkClicked(String name, String url, String content) {
                return false;
            }

            @Override
            public void onFFRulesClicked(String rules) {
                // An empty rules string from the click opens no second dialog.
                if (TextUtils.isEmpty(rules)) {
                    UniSdkUtils.d(TAG, "aasFfRule empty");
                    return;
                }
                mSdkInstance.showAASDialog(null, aasFfRule, null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, null);
                return;
            }

            @Override
            public void onRealnameClicked() {
            }

            @Override
            public void onUrsRealnameClicked(String jumpUrl) {
            }
        }, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, null, null);
        return showResult;
    }

    /**
     * An empty key opens the general center through openManager, which also pushes language and
     * link settings; a non-empty key pushes only the minor status before opening that page.
     */
    private void presentUserCenter(String centerKey) {
        UniSdkUtils.i(TAG, "presentUserCenter key:" + centerKey);
        // presentUserCenterFromViewController
        if (TextUtils.isEmpty(centerKey)) {
            openManager();
        } else {
            try {
                int minorStatus = SdkMgr.getInst().getPropInt(MINOR_STATUS, 300);
                mSdkInstance.updateMinorStatus(minorStatus);
                mSdkInstance.presentUserCenterFromViewController(centerKey, mCenterCallback);
                saveClientLog("func", "openManager", "step", "open_manager_start", "key", centerKey);
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions go to mCenterCallback.onFailure, which ignores them, so the game
                // receives no reply.
                mCenterCallback.onFailure(1005, e.getMessage(), 102);
            }
        }
    }

    /**
     * Adds the user's data to the request JSON and replies through extendFuncCall; it also
     * rebuilds mBoundTypes and mBoundTypeNames, which changes later isBinded answers, but leaves
     * mLoginType unchanged.
     */
    private void processCurrentUser(User user, JSONObject jsonObject) {
        try {
            boolean hasLogin = user != null;
            jsonObject.putOpt("result", hasLogin);
            if (hasLogin) {
                jsonObject.putOpt("uid", user.uid);
                jsonObject.putOpt("token", user.token);
                jsonObject.putOpt("deviceId", user.deviceId);
                jsonObject.putOpt("security_email", user.securityEmail);
                // bind
                jsonObject.putOpt("authType", getUniAuthType(user.loginType));
                jsonObject.putOpt("authName", getUniAuthTypeName(user.loginType));
                // For example library bound types [1, 3] give boundTypes "2,5" and boundNames
                // "guest,google".
                mBoundTypes = new int[user.boundTypes.length];
                mBoundTypeNames = new String[user.boundTypes.length];
                for (int index = 0; index != user.boundTypes.length; index++) {
                    mBoundTypes[index] = getUniAuthType(user.boundTypes[index]);
                    mBoundTypeNames[index] = getUniAuthTypeName(user.boundTypes[index]);
                }
                StringBuilder consolidateStr = new StringBuilder();
                // bindTypes
                for (int bindType : mBoundTypes) {
                    if (consolidateStr.length() > 0) {
                        consolidateStr.append(",");
                    }
                    consolidateStr.append(bindType);
                }
                jsonObject.putOpt("boundTypes", consolidateStr.toString());
                // bindTypeNames
                StringBuilder consolidateTypeNames = new StringBuilder();
                for (String bindTypeName : mBoundTypeNames) {
                    if (consolidateTypeNames.length() > 0) {
                        consolidateTypeNames.append(",");
                    }
                    consolidateTypeNames.append(bindTypeName);
                }
                jsonObject.putOpt("boundNames", consolidateTypeNames.toString());
            }
            extendFuncCall(jsonObject.toString());
        } catch (Exception e) {
            // ignored
        }
    }

    //获取第三方平台登录凭证
    private void getThirdPartyCredentials(final JSONObject obj, final UniThirdPartyCredentialsCallback uniCallback) {
        // AUTH_CHANNEL defaults to LINEGAME (library type 10); on success the JSON gets uid, token
        // and permissions unless an internal callback is given, in which case only that callback
        // runs.
        String channelId = obj.optString("AUTH_CHANNEL", LINEGAME);
        int loginType = getMpayLoginType(channelId);
        UniSdkUtils.d(TAG, "getThirdPartyCredentials loginType:" + loginType);
        mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String uid, String token, Set<String> set) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onSuccess uid:" + uid);
                if(uniCallback == null){
                    try {
                        obj.putOpt("uid", uid);
                        // The token is written twice, as "result" and "token", so callers can read
                        // either key.
                        obj.putOpt("result", token);
                        obj.putOpt("token", token);
                        if (set != null && !set.isEmpty()) {
                            JSONArray permissions = new JSONArray(set);
                            obj.putOpt("permissions", permissions);
                        }
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "getThirdPartyCredentials JSONException:" + e.getMessage());
                    }
                    extendFuncCall(obj.toString());
                }else {
                    uniCallback.callback(uid,token);
                }
            }

            @Override
            public void onFailure(int error) {
                UniSdkUtils.d(TAG, "getThirdPartyCredentials onFailure code:" + error);
                // Library codes 202 to 205 pass through unchanged and anything else becomes 201,
                // for example 500 becomes 201; the failure is always sent through extendFuncCall,
                // even when an internal callback was given, which then never runs.
                int unisdkCode = 201;
                switch (error) {
                    case 202:
                        unisdkCode = 202;
                        break;
                    case 203:
                        unisdkCode = 203;
                        break;
                    case 204:
                        unisdkCode = 204;
                        break;
                    case 205:
                        unisdkCode = 205;
                        break;
                    default:
                        unisdkCode = 201;
                        break;
                }
                try {
                    obj.putOpt("code", unisdkCode);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "getThirdPartyCredentials JSONException:" +e.getMessage());
                }
                extendFuncCall(obj.toString());
            }
        });
    }

    /**
     * Checks whether the AUTH_CHANNEL platform's auth is still valid, defaulting to LINEGAME, and
     * replies with a status and an isValid flag.
     */
    private void isThirdPartyAuthValid(final JSONObject obj) {
        String channelId = obj.optString("AUTH_CHANNEL", LINEGAME);//需要传渠道名
        int loginType = getMpayLoginType(channelId);
        UniSdkUtils.d(TAG, "isThirdPartyAuthValid loginType:" + loginType);
        mSdkInstance.isThirdPartyAuthValid(loginType, new CheckApiAuthCallback() {
            @Override
            public void isAuthValid(int status, boolean result) {
                UniSdkUtils.d(TAG, "isThirdPartyAuthValid status:" + status + ",isValid:" + result);
                // Statuses 301 to 304 pass through unchanged and any other value becomes 300.
                int unisdkStatus = 300;
                switch (status) {
                    case 301:
                        unisdkStatus = 301;
                        break;
                    case 302:
                        unisdkStatus = 302;
                        break;
                    case 303:
                        unisdkStatus = 303;
                        break;
                    case 304:
                        unisdkStatus = 304;
                        break;
                    default:
                        unisdkStatus = 300;
                        break;
                }
                try {
                    obj.putOpt("status", unisdkStatus);
                    obj.putOpt("isValid", result);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "isThirdPartyAuthValid JSONException:" + e.getMessage());
                }
                extendFuncCall(obj.toString());
            }
        });
    }

    /**
     * Routes by share channel id: 108, 115, 116 and 307 go to the FACEBOOK_SDK login instance,
     * 111, 202 and 306 to TWITTER, 114 to the LINE login instance, 110 to KAKAO and 300 to
     * LINEGAME, the last two looked up in sdkInstMap.
     */
    @Override
    public void share(final ShareInfo shareInfo) {
        int shareChannel = 0;
        UniSdkUtils.i(TAG, "share: " + ShareInfo.obj2JsonStr(shareInfo));

        shareChannel = shareInfo.getShareChannel();
        switch (shareChannel) {
            case 108:
            case 115:
            case 116:
            case 307:
                if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                    loginSdkInstMap.get(FACEBOOK_SDK).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包facebook sdk");
                }
                break;
            case 111:
            case 202:
            case 306:
                if (loginSdkInstMap.containsKey(TWITTER)) {
                    loginSdkInstMap.get(TWITTER).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包twitter sdk");
                }
                break;
            case 110:
                if (sdkInstMap.containsKey(KAKAO)) {
                    sdkInstMap.get(KAKAO).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包kakao sdk");
                }
                break;
            case 114:
                if (loginSdkInstMap.containsKey(LINE)) {
                    loginSdkInstMap.get(LINE).share(shareInfo);
                } else {
                    UniSdkUtils.w(TAG, "没有打包line sdk");
                }
                break;
            case 300:
                UniSdkUtils.d(TAG, "NT_SHARE_TYPE_LINE_GAME");
                if (sdkInstMap.containsKey(LINEGAME)) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("methodId", "getThirdPartyCredentials");
                    } catch (JSONException e) {
                    }

                    // The LINEGAME share runs only after credentials arrive; a credential failure
                    // is reported through extendFuncCall and nothing is shared.
                    final SdkNeteaseGlobal self = this;
                    getThirdPartyCredentials(obj, new UniThirdPartyCredentialsCallback() {
                        @Override
                        public void callback(String uid, String token) {
                            self.sdkInstMap.get(LINEGAME).share(shareInfo);
                        }
                    });
                } else {
                    UniSdkUtils.e(TAG, "no pack " + LINEGAME);
                }
                break;
            default:
                UniSdkUtils.w(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
                break;
        }
    }

    /**
     * Converts a channel name to the library's login type; an empty name reads AUTH_CHANNEL (guest
     * by default, giving 1), matching is case-sensitive, and unknown names give 0, for example
     * "facebook" gives 4 and both "google" and "native" give 3.
     */
    private int getMpayLoginType(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            // 未传渠道时取AUTH_CHANNEL配置, 默认guest
            channelId = getPropStr("AUTH_CHANNEL", "guest");
        }
        int loginPlatform = 0;
        if (GOOGLE.equals(channelId) || "native".equals(channelId)) {
            loginPlatform = 3;
        } else if ("facebook".equals(channelId)) {
            loginPlatform = 4;
        } else if (TWITTER.equals(channelId)) {
            loginPlatform = 5;
        } else if ("dmm".equals(channelId)) {
            loginPlatform = 6;
        } else if ("steam".equals(channelId)) {
            loginPlatform = 7;
        } else if (AMAZON.equals(channelId)) {
            loginPlatform = 8;
        } else if ("line".equals(channelId)) {
            loginPlatform = 9;
        } else if (LINEGAME.equals(channelId)) {
            loginPlatform = 10;
        } else if ("psn".equals(channelId)) {
            loginPlatform = 11;
        } else if ("wechat".equals(channelId)) {
            loginPlatform = 14;
        } else if ("nintendo".equals(channelId)) {
            loginPlatform = 13;
        } else if ("vk".equals(channelId)) {
            loginPlatform = 17;
        } else if (NT_AUTH_NAME_HUAWEI.equals(channelId)) {
            loginPlatform = 18;
        } else if (KAKAO.equals(channelId)) {
            loginPlatform = 19;
        } else if (NT_AUTH_NAME_NAVER.equals(channelId)) {
            loginPlatform = 20;
        } else if (NT_AUTH_NAME_HYDRA_EMAIL.equals(channelId)) {
            loginPlatform = 21;
        } else if ("guest".equals(channelId)) {
            loginPlatform = 1;
        } else if (NT_AUTH_NAME_EMAIL.equals(channelId)) {
            loginPlatform = 22;
        } else if (NT_AUTH_NAME_TIKTOK.equals(channelId)) {
            loginPlatform = 23;
        } else if (NT_AUTH_NAME_DISCORD.equals(channelId)) {
            loginPlatform = 24;
        } else if (NT_AUTH_NAME_APPLE.equals(channelId)) {
            loginPlatform = 16;
        } else if (NT_AUTH_NAME_PASSPORT.equals(channelId)) {
            loginPlatform = 25;
        } else if(NT_AUTH_NAME_ENYI_PASSPORT.equals(channelId)){
            loginPlatform = 28;
        } else if(NT_AUTH_NAME_LY_PASSPORT.equals(channelId)){
            loginPlatform = 29;
        } else if (NT_AUTH_NAME_PN.equals(channelId)) {
            loginPlatform = 30;
        }
        return loginPlatform;
    }

    /**
     * Stores three views of the bound accounts: SAUTH_LOGIN_TYPE with raw library types,
     * BOUND_TYPES with unified ids and BOUND_TYPES_NAME with names; for example bound types [1, 4]
     * give "1,4", "2,4" and "guest,facebook".
     */
    private void setLoginType(User user) {
        mBoundTypes = new int[user.boundTypes.length];
        mBoundTypeNames = new String[user.boundTypes.length];
        setPropStr("GLOBAL_BOUND_IDS", user.boundIds);

        StringBuilder consolidateStr = new StringBuilder();
        for (int index = 0; index != user.boundTypes.length; index++) {
            mBoundTypes[index] = getUniAuthType(user.boundTypes[index]);
            mBoundTypeNames[index] = getUniAuthTypeName(user.boundTypes[index]);
            consolidateStr.append(user.boundTypes[index]);
            if (index != user.boundTypes.length - 1) {
                consolidateStr.append(",");
            }
        }

        final String ntst = consolidateStr.toString();
        // SAUTH_LOGIN_TYPE is written only when the user has bound types, so an empty list leaves
        // the previous value in place.
        if (!TextUtils.isEmpty(ntst)) {
            setPropStr("SAUTH_LOGIN_TYPE", ntst);
        }

        mLoginType = getUniAuthType(user.loginType);
        mLoginTypeName = getUniAuthTypeName(user.loginType);
        setPropStr("USR_NAME", (user != null) ? user.nickName : null);

        StringBuilder consolidateBoundStr = new StringBuilder();
        for (int i : mBoundTypes) {
            if (consolidateBoundStr.length() > 0) {
                consolidateBoundStr.append(",");
            }
            consolidateBoundStr.append(i);
        }

        // SECURITY_EMAIL_SET mirrors whether an email exists, and SECURITY_EMAIL is cleared to ""
        // when there is none.
        if (TextUtils.isEmpty(user.securityEmail)) {
            setPropInt("SECURITY_EMAIL_SET", 0);
            setPropStr("SECURITY_EMAIL", "");
        } else {
            setPropInt("SECURITY_EMAIL_SET", 1);
            setPropStr("SECURITY_EMAIL", user.securityEmail);
        }

        setPropStr("BOUND_TYPES", consolidateBoundStr.toString());

        StringBuilder consolidateBoundTypes = new StringBuilder();
        for (String str : mBoundTypeNames) {
            if (consolidateBoundTypes.length() > 0) {
                consolidateBoundTypes.append(",");
            }
            consolidateBoundTypes.append(str);
        }
        setPropStr("BOUND_TYPES_NAME", consolidateBoundTypes.toString());
    }

    /**
     * Keeps the library's account id unless it is null or "0"; then a LINEGAME login fetches the
     * uid asynchronously once the auth check passes, while any other login type clears the id to
     * "".
     */
    private void getLineGameUid() {
        UniSdkUtils.d(TAG, "getLineGameUid");
        lineGameMid = mSdkInstance.getLineGameAccount();
        if (lineGameMid == null || lineGameMid.equals("0")) {
            if (LINEGAME.equalsIgnoreCase(getAuthTypeName())) {
                final int loginType = getMpayLoginType(LINEGAME);
                UniSdkUtils.d(TAG, "getThirdPartyCredentials loginType:" + loginType);
                mSdkInstance.isThirdPartyAuthValid(loginType, new CheckApiAuthCallback() {
                    @Override
                    public void isAuthValid(int status, boolean result) {
                        if (result) {
                            mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
                                @Override
                                public void onSuccess(String uid, String token, Set<String> set) {
                                    UniSdkUtils.d(TAG, "getChannelUid by getThirdPartyCredentials onSuccess uid:" + uid);
                                    // This assignment happens after getLineGameUid has returned,
                                    // so the log line at the end of that method can still show the
                                    // earlier value.
                                    lineGameMid = uid;
                                }

                                @Override
                                public void onFailure(int error) {
                                    UniSdkUtils.d(TAG, "getChannelUid by getThirdPartyCredentials onFailure code:" + error);

                                }
                            });
                        } else {
                            UniSdkUtils.d(TAG, "getChannelUid by getThirdPartyCredentials onFailure code:" + status);
                        }
                    }
                });
            } else {
                lineGameMid = "";
            }
        }
        UniSdkUtils.d(TAG, "getLineGameUid mid:" + lineGameMid);
    }

    // 通过绑定列表判断是否绑定了指定渠道
    private boolean hasAuthTypeName(String name) {
        // Before any login both arrays are null and every name counts as not bound.
        if (null == mBoundTypeNames) {
            return false;
        }
        for (String boundName : mBoundTypeNames) {
            if (boundName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This and the ranking, achievement, event and quest methods below forward to the GOOGLE login
     * instance only when it is packed, and do nothing otherwise.
     */
    @Override
    public void updateRank(String rankId, double score) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateRank(rankId, score);
        }
    }

    @Override
    public void displayLeaderboard(String rankId) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayLeaderboard(rankId);
        }
    }

    @Override
    public void displayAchievement() {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayAchievement();
        }
    }

    @Override
    public void updateAchievement(String achieveId, int step) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateAchievement(achieveId, step);
        }
    }

    @Override
    public void updateEvent(String eventId, int step) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).updateEvent(eventId, step);
        }
    }

    @Override
    public void displayQuests(int[] selectQuest) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            loginSdkInstMap.get(GOOGLE).displayQuests(selectQuest);
        }
    }

    /**
     * AUTH_CHANNEL defaults to "facebook" here, so only an explicit LINEGAME setting takes the
     * credentials-first route; otherwise the FACEBOOK_SDK instance answers when packed.
     */
    @Override
    public void queryFriendList() {
        UniSdkUtils.d(TAG, "queryFriendList");
        if (LINEGAME.equals(getPropStr("AUTH_CHANNEL", "facebook"))) {
            UniSdkUtils.e(TAG, LINEGAME + " queryFriendList");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }

                final SdkNeteaseGlobal self = this;
                getThirdPartyCredentials(obj, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        self.sdkInstMap.get(LINEGAME).queryFriendList();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack " + LINEGAME);
            }
        } else {
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryFriendList");
                loginSdkInstMap.get(FACEBOOK_SDK).queryFriendList();
            }
        }
    }

    /**
     * Same routing as queryFriendList; for LINEGAME the in-game query runs only after credentials
     * succeed.
     */
    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.d(TAG, "queryFriendListInGame");
        if (LINEGAME.equals(getPropStr("AUTH_CHANNEL", "facebook"))) {
            UniSdkUtils.e(TAG, LINEGAME + " queryFriendListInGame");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }

                final SdkNeteaseGlobal self = this;
                getThirdPartyCredentials(obj, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        UniSdkUtils.e(TAG, "getThirdPartyCredentials, result:" + "[" + uid + "]");
                        self.sdkInstMap.get(LINEGAME).queryFriendListInGame();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack " + LINEGAME);
            }
        } else {
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryFriendListInGame");
                loginSdkInstMap.get(FACEBOOK_SDK).queryFriendListInGame();
            }
        }
    }

    /**
     * Only the FACEBOOK_SDK login instance is asked; nothing happens when it is not packed.
     */
    @Override
    public void queryAvailablesInvitees() {
        if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
            loginSdkInstMap.get(FACEBOOK_SDK).queryAvailablesInvitees();
        }
    }

    /**
     * Same routing as queryFriendList, for the player's own account.
     */
    @Override
    public void queryMyAccount() {
        UniSdkUtils.d(TAG, "queryMyAccount");
        // 查询自己的账号信息
        if (LINEGAME.equals(getPropStr("AUTH_CHANNEL", "facebook"))) {
            UniSdkUtils.e(TAG, LINEGAME + " queryMyAccount");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }

                final SdkNeteaseGlobal self = this;
                getThirdPartyCredentials(obj, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        self.sdkInstMap.get(LINEGAME).queryMyAccount();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack " + LINEGAME);
            }
        } else {
            if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
                UniSdkUtils.e(TAG, "fb queryMyAccount");
                loginSdkInstMap.get(FACEBOOK_SDK).queryMyAccount();
            }
        }
    }

    /**
     * True when either the FACEBOOK_SDK or the TWITTER instance reports the platform; the || skips
     * the TWITTER query once the first answered true, and false is returned when neither is
     * packed.
     */
    @Override
    public boolean hasPlatform(String channel) {
        boolean isNteaInst = false;
        //判断平台Facebook是否安装
        if (loginSdkInstMap.containsKey(FACEBOOK_SDK)) {
            isNteaInst = loginSdkInstMap.get(FACEBOOK_SDK).hasPlatform(channel);
        }

        if (loginSdkInstMap.containsKey(TWITTER)) {
            isNteaInst = isNteaInst || loginSdkInstMap.get(TWITTER).hasPlatform(channel);
        }
        return isNteaInst;
    }


    /**
     * Clears USR_NAME on top of the common properties; the login-failure and logout callbacks use
     * this, while logout() and refreshUser call resetCommonProp alone.
     */
    private void resetProp() {
        setPropStr("USR_NAME", null);
        resetCommonProp();
    }

    /**
     * True only if the PlayGamesSdk class can be loaded from the app's classpath; init stores the
     * answer as GOOGLE_PGS_V2_ENABLE 1 or 0.
     */
    private static boolean isGoogleGamesV2Available() {
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Treats the arguments as key/value pairs; an odd last element is dropped, for example
     * ("func", "init", "step") gives {"func":"init"}, and putOpt skips a pair whose value is null.
     */
    private void saveClientLog(String... params) {
        JSONObject jo = new JSONObject();
        try {
            if (null != params && 1 < params.length) {
                for (int index = 0; index < params.length - 1; index += 2) {
                    jo.putOpt(params[index], params[index + 1]);
                }
            }
            // Any failure is only logged, so logging never breaks the calling flow.
            super.saveClientLog(null, jo.toString());
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }

    /**
     * Only library types 3 and 10 are checked against packed instances; every other type is taken
     * as available.
     */
    private boolean is3rdLibValid(int loginType) {
        boolean isValid = true;
        switch (loginType) {
            case 3:
                isValid = loginSdkInstMap.containsKey(GOOGLE);
                break;
            case 10:
                isValid = sdkInstMap.containsKey(LINEGAME);
                break;
            default:
                break;
        }
        return isValid;
    }

    /**
     * Receives library trace events; every event with content is written to the client log, and
     * when UNISDK_DRPF_PROJECT is set it is also reported through DRPF with type "unisdk_" plus
     * the function name, for example "unisdk_login".
     */
    private class MonitorCallback implements Monitor.Callback {

        @Override
        public void onTrace(String func, int status, JSONObject content) {
            UniSdkUtils.i(TAG, "onTrace:" + func + ", status:" + status + ", content:" + content);
            if (null != content) {
                saveClientLog("func", "channel_login_flow", "step", "channel_login_flow", "raw_info", content.toString());
            }
            // 上报DRPF所用的项目
            String projectId = SdkMgr.getInst().getPropStr("UNISDK_DRPF_PROJECT");
            if (TextUtils.isEmpty(projectId)) {
                UniSdkUtils.i(TAG, "project is null");
                return;
            }

            JSONObject data = new JSONObject();
            try {
                data.put("project", projectId);
                data.put("source", CHANNEL);
                data.put("type", "unisdk_" + func);
                data.put("raw_info", content);
                SdkMgr.getInst().DRPF(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only user actions whose name starts with "child_protect" and that carry content are
         * logged; all others are dropped after the info log.
         */
        @Override
        public void onTraceUserAction(String func, JSONObject content) {
            UniSdkUtils.i(TAG, "onTrace:" + func + ", content:" + content);
            if (TextUtils.isEmpty(func)) {
                return;
            }

            if (func.startsWith("child_protect")) {
                if (null == content) {
                    return;
                }

                saveClientLog("func", "child_protect_netease_global", "step", "child_protect_netease_global", "raw_info", content.toString());
            }
        }
    }

    // return uni auth type
    private int getUniAuthType(int authType) {
        // Converts a library type to the unified auth id, for example 10 to 19 and 16 to
        // AUTH_APPLE; some ids stay the same, such as 4, and unknown types give 0.
        int loginPlatform = 0;
        switch (authType) {
            case 1:
                loginPlatform = 2;
                break;
            case 3:
                loginPlatform = 5;
                break;
            case 4:
                loginPlatform = 4;
                break;
            case 5:
                loginPlatform = 14;
                break;
            case 6:
                loginPlatform = 15;
                break;
            case 7:
                loginPlatform = 16;
                break;
            case 8:
                loginPlatform = 17;
                break;
            case 9:
                loginPlatform = 18;
                break;
            case 10:
                loginPlatform = 19;
                break;
            case 11:
                loginPlatform = 22;
                break;
            case 13:
                loginPlatform = 24;
                break;
            case 14:
                loginPlatform = 8;
                break;
            case 16:
                loginPlatform = AUTH_APPLE;
                break;
            case 17:
                loginPlatform = 28;
                break;
            case 18:
                loginPlatform = AUTH_HUAWEI;
                break;
            case 19:
                loginPlatform = 13;
                break;
            case 20:
                loginPlatform = AUTH_NAVER;
                break;
            case 21:
                loginPlatform = AUTH_HYDRA_EMAIL;
                break;
            case 22:
                loginPlatform = AUTH_EMAIL;
                break;
            case 23:
                loginPlatform = AUTH_TIKTOK;
                break;
            case 24:
                loginPlatform = AUTH_DISCORD;
                break;
            case 25:
                loginPlatform = AUTH_PASSPORT;
                break;
            case 28:
                loginPlatform = AUTH_ENYI_PASSPORT;
                break;
            case 29:
                loginPlatform = AUTH_LY_PASSPORT;
                break;
            case 30:
                loginPlatform = AUTH_PN;
                break;
            default:
                loginPlatform = 0;
                break;
        }

        return loginPlatform;
    }

    private String getUniAuthTypeName(int authType) {
        String authTypeName;
        // Reverses getMpayLoginType for every name it maps, except that type 3 always comes back
        // as GOOGLE even when "native" was passed in; unknown types give "unlogin", the same value
        // mLoginTypeName starts with.
        switch (authType) {
            case 1:
                authTypeName = "guest";
                break;
            case 3:
                authTypeName = GOOGLE;
                break;
            case 4:
                authTypeName = "facebook";
                break;
            case 5:
                authTypeName = TWITTER;
                break;
            case 6:
                authTypeName = "dmm";
                break;
            case 7:
                authTypeName = "steam";
                break;
            case 8:
                authTypeName = AMAZON;
                break;
            case 9:
                authTypeName = LINE;
                break;
            case 10:
                authTypeName = LINEGAME;
                break;
            case 11:
                authTypeName = "psn";
                break;
            case 13:
                authTypeName = "nintendo";
                break;
            case 14:
                authTypeName = "wechat";
                break;
            case 16:
                authTypeName = NT_AUTH_NAME_APPLE;
                break;
            case 17:
                authTypeName = "vk";
                break;
            case 18:
                authTypeName = NT_AUTH_NAME_HUAWEI;
                break;
            case 19:
                authTypeName = KAKAO;
                break;
            case 20:
                authTypeName = NT_AUTH_NAME_NAVER;
                break;
            case 21:
                authTypeName = NT_AUTH_NAME_HYDRA_EMAIL;
                break;
            case 22:
                authTypeName = NT_AUTH_NAME_EMAIL;
                break;
            case 23:
                authTypeName = NT_AUTH_NAME_TIKTOK;
                break;
            case 24:
                authTypeName = NT_AUTH_NAME_DISCORD;
                break;
            case 25:
                authTypeName = NT_AUTH_NAME_PASSPORT;
                break;
            case 28:
                authTypeName = NT_AUTH_NAME_ENYI_PASSPORT;
                break;
            case 29:
                authTypeName = NT_AUTH_NAME_LY_PASSPORT;
                break;
            case 30:
                authTypeName = NT_AUTH_NAME_PN;
                break;
            default:
                authTypeName = "unlogin";
                break;
        }
        return authTypeName;
    }

    /**
     * Uploads an email address off the main thread and replies with the request JSON; the weak
     * reference lets the adapter be collected while the upload runs, in which case no reply is
     * sent.
     */
    private static class UploadEmailTask extends AsyncTask<Object, Void, JSONObject> {
        private WeakReference<SdkNeteaseGlobal> mRef;

        UploadEmailTask(SdkNeteaseGlobal self) {
            mRef = new WeakReference<SdkNeteaseGlobal>(self);
        }

        @Override
        protected JSONObject doInBackground(Object... jsonObject) {
            // When the email is empty or the adapter is gone, the request JSON is returned without
            // result fields.
            if (null != jsonObject && 1 <= jsonObject.length) {
                SdkNeteaseGlobal self = mRef.get();
                JSONObject jsonRet = (JSONObject) jsonObject[0];
                String email = jsonRet.optString("email");
                if (!TextUtils.isEmpty(email) && null != self) {
                    // uploadEmail is called synchronously here, which is why it runs inside
                    // doInBackground.
                    MpayFeedbackResult result = self.mSdkInstance.uploadEmail(self.getLoginUid(), email);
                    try {
                        jsonRet.putOpt("result", result.isOK());
                        jsonRet.putOpt("code", result.getCode());
                        jsonRet.putOpt("message", result.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return jsonRet;
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            SdkNeteaseGlobal self = mRef.get();
            if (null != self) {
                self.extendFuncCall(jsonObject.toString());
            }
        }
    }

    /**
     * Lets internal callers such as share and the friend queries continue with uid and token after
     * credentials succeed; it is never called on failure.
     */
    public interface UniThirdPartyCredentialsCallback{
        void callback(String uid, String token);
    }
}
