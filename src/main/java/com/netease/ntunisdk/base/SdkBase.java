/*
 * Base class of each UniSDK channel, where the main channel takes the game's calls and spreads
 * them to itself, its second channels and its login SDKs. Channels report results through
 * callbacks that read the game's listeners from the main channel. Props and features are
 * per-channel maps that fall back to the main channel's maps on a miss, so a channel sees the
 * app's shared values unless it holds its own. Lifecycle and extendFunc calls reach channels in
 * allChannels order and then the function plug-ins. ntInit starts the other channels before the
 * main one and gives the game only the main one's result.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.func.FuncBase;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A UniSDK channel. SdkMgr makes one of each channel of the app; the main one is SdkMgr.getInst() and holds the
 * others in sdkInstMap (second channels) and loginSdkInstMap (login SDKs), keyed by channel id.
 * Results go to the game through the listeners it set on the main channel.
 */
public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK Base";
    private static final String BASE_VERSION = "1.0.0";

    protected Context myCtx;
    /**
     * Second channels keyed by channel id. payChannel looks orders up here by their order channel,
     * so an order reaches a second channel only when its orderChannel equals that channel's key.
     */
    protected Map<String, SdkBase> sdkInstMap = new HashMap<String, SdkBase>();
    /**
     * Login SDKs get lifecycle, extendFunc and share calls through allChannels, but payChannel
     * never routes orders to them.
     */
    protected Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();
    /** the app's function plug-ins (SdkMgr makes them on the main channel): they get the game's extendFunc too */
    final List<FuncBase> funcs = new ArrayList<FuncBase>();

    /**
     * ConcurrentHashMap rejects null keys and values, which is why setPropStr removes a key on a
     * null value and every accessor turns a null key away first.
     */
    private final Map<String, String> props = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> features = new ConcurrentHashMap<String, Boolean>();

    /**
     * Callbacks read these fields only from main(), so a listener set on any channel other than
     * the main one is never called while SdkMgr.getInst() is an SdkBase.
     */
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnOrderCheckListener orderCheckListener;
    private OnShareListener shareListener;
    private OnExtendFuncListener extendFuncListener;
    private OnQueryFriendListener queryFriendListener;
    private OnQuerySkuDetailsListener querySkuDetailsListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // ---------------------------------------------------------------- what each channel implements

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void upLoadUserInfo();

    public abstract void openManager();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    /**
     * Used in every log line and as the default of getAppChannel.
     */
    public abstract String getChannel();

    // ---------------------------------------------------------------- overridables (no-op by default)

    public void exit() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnWindowFocusChanged(boolean hasFocus) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public String getSDKVersion() {
        return "";
    }

    protected String getUniSDKVersion() {
        return BASE_VERSION;
    }

    public void extendFunc(String json) {
    }

    /**
     * Drops params and forwards the JSON, so a channel that overrides only extendFunc(String)
     * still gets the calls made by ntExtendFunc(json, params).
     */
    public void extendFunc(String json, Object... params) {
        extendFunc(json);
    }

    public void share(ShareInfo shareInfo) {
    }

    public boolean hasPlatform(String platform) {
        return false;
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    public void ntSetFloatBtnVisible(boolean visible) {
        setFloatBtnVisible(visible);
    }

    public void setDebugMode(boolean debug) {
        // The flag is static, so this turns debug logs on or off for every channel at once,
        // whichever channel it is called on.
        UniSdkUtils.isDebug = debug;
    }

    public void switchAccount() {
    }

    public void guestBind() {
    }

    public boolean isBinded(String type) {
        return false;
    }

    public int getAuthType() {
        return 0;
    }

    public String getAuthTypeName() {
        return "";
    }

    /**
     * Falls back to getUdid, so the result is "" when no UDID can be found.
     */
    public String getDeviceId() {
        return getUdid();
    }

    public Map<String, String> getJfPaylMap(OrderInfo orderInfo) {
        return null;
    }

    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        return null;
    }

    public void querySkuDetails(String itemType, List<String> skus) {
    }

    public void removeCheckedOrders(String orderId) {
    }

    /**
     * A fresh empty list on each call, so a caller may change it without touching any channel
     * state.
     */
    public List<OrderInfo> getCheckedOrders() {
        return new ArrayList<OrderInfo>();
    }

    public void queryRank(QueryRankInfo queryRankInfo) {
    }

    public void updateRank(String rankId, double score) {
    }

    public void displayLeaderboard(String rankId) {
    }

    public void updateAchievement(String achieveId, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String eventId, int step) {
    }

    public void displayQuests(int[] quests) {
    }

    public void queryFriendList() {
    }

    public void queryFriendListInGame() {
    }

    public void queryAvailablesInvitees() {
    }

    public void queryMyAccount() {
    }

    /** a channel's own settings out of the app's UniSDK config: call doConfigVal for each key it reads */
    protected void doSepcialConfigVal(JSONObject config) {
    }

    /** the channel id of a ShareInfo's shareChannel when this channel serves it, else "" */
    protected String specialShareChannel(ShareInfo shareInfo) {
        return "";
    }

    protected boolean showAASDialog(String msg, String ffRule) {
        return false;
    }

    protected void queryInventory4PromoCodes() {
    }

    /** the game's server accepted the login */
    protected void gameLoginSuccess() {
    }

    protected void trackCustomEvent(String event, String paramsJson) {
    }

    protected void consume(OrderInfo orderInfo) {
    }

    protected void queryInventory() {
    }

    protected void resetFields() {
    }

    // ---------------------------------------------------------------- props and features

    /** the main channel, whose props, features and listeners every channel shares */
    private SdkBase main() {
        // When SdkMgr.getInst() is not an SdkBase, null included, the channel acts as its own
        // main, so fallbacks and listener lookups stay on itself.
        GamerInterface inst = SdkMgr.getInst();
        return inst instanceof SdkBase ? (SdkBase) inst : this;
    }

    public void setFeature(String key, boolean value) {
        // Null keys are ignored because the ConcurrentHashMap would throw on them.
        if (key != null) {
            features.put(key, value);
        }
    }

    public boolean hasFeature(String key) {
        if (key == null) {
            return false;
        }
        Boolean value = features.get(key);
        // A miss here asks the main channel, and the main channel stops there because main() ==
        // this. For example, if the main channel has X=true, a channel with no entry returns true,
        // but a channel that set X=false returns false.
        if (value == null && main() != this) {
            return main().hasFeature(key);
        }
        // A key unset on both this channel and the main channel reads as false.
        return value != null && value;
    }

    public void setPropStr(String key, String value) {
        if (key == null) {
            return;
        }
        // Removing rather than storing null also exposes the main channel's value again for this
        // key on a non-main channel.
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public String getPropStr(String key) {
        return getPropStr(key, null);
    }

    public String getPropStr(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        String value = props.get(key);
        // The default goes along to the main channel, so it is used only when both maps miss. For
        // example, if the main channel has APP_CHANNEL="a", a second channel without it gets "a",
        // while the main channel with no value gets defaultValue.
        if (value == null && main() != this) {
            return main().getPropStr(key, defaultValue);
        }
        return value == null ? defaultValue : value;
    }

    public void setPropInt(String key, int value) {
        // Stored as decimal text, so getPropStr reads the same value, for example 1 as "1".
        setPropStr(key, String.valueOf(value));
    }

    public int getPropInt(String key, int defaultValue) {
        String value = getPropStr(key);
        // A missing key or an empty string gives the default.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            // Trim lets " 12 " parse as 12. Text such as "abc" or a value past int range such as
            // "99999999999" throws and yields the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** copies a key of the app's UniSDK config into the props */
    protected void doConfigVal(JSONObject config, String key) {
        // optString turns a non-string value into text, so a number 1 in the config becomes "1". A
        // key the config lacks leaves any earlier value as it was.
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    protected void setJFSauth(String key, String value, boolean overwrite) {
        // The emptiness test uses getPropStr, which falls back to the main channel. So without
        // overwrite, a channel does not write a key that the main channel already holds.
        if (overwrite || TextUtils.isEmpty(getPropStr(key))) {
            setPropStr(key, value);
        }
    }

    public String getAppChannel() {
        // An APP_CHANNEL prop, of this channel or else of the main channel, wins over
        // getChannel().
        return getPropStr("APP_CHANNEL", getChannel());
    }

    public String getUdid() {
        // The UDID prop comes first; the device-info module is asked only when that prop is empty.
        String udid = getPropStr("UDID");
        if (TextUtils.isEmpty(udid)) {
            try {
                udid = ModulesManager.getInst().extendFunc("unisdk", "deviceInfo", "{\"methodId\":\"getUDID\"}");
            } catch (Throwable e) {
                UniSdkUtils.w(TAG, "getUdid: " + e.getMessage());
            }
        }
        // Never returns null. The module's answer is not stored in props, so a later call without
        // a UDID prop asks the module again.
        return udid == null ? "" : udid;
    }

    public Map getSdkInstMap() {
        // Returns the field itself, so a caller that changes the map also changes payChannel and
        // allChannels.
        return sdkInstMap;
    }

    // ---------------------------------------------------------------- login state

    /** a channel's own login state: it does not fall back to the main channel's */
    public boolean hasLogin() {
        // Only "1" counts as logged in. setLoginStat(0) or any other number stores text that reads
        // as false.
        return "1".equals(props.get("LOGIN_STAT"));
    }

    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    /** a login channel's reset drops its own login props, so that the main channel's, which it may set, show again */
    public void resetCommonProp() {
        // The main channel stores "" instead of removing the key, so getPropStr("UIN", "x") there
        // returns "" rather than "x". Other channels remove the key, and their reads fall through
        // to the main channel.
        String none = main() == this ? "" : null;
        setPropStr("UIN", none);
        setPropStr("SESSION", none);
        setPropStr("USERINFO_UID", none);
        setPropStr("USERINFO_NAME", none);
        // LOGIN_STAT becomes "0", so hasLogin turns false for this channel.
        setLoginStat(0);
    }

    // ---------------------------------------------------------------- the game's listeners

    public void setLoginListener(OnLoginDoneListener listener) {
        loginListener = listener;
    }

    public void setLogoutListener(OnLogoutDoneListener listener) {
        logoutListener = listener;
    }

    public void setOrderListener(OnOrderCheckListener listener) {
        orderCheckListener = listener;
    }

    public void setShareListener(OnShareListener listener) {
        shareListener = listener;
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    public void setQueryFriendListener(OnQueryFriendListener listener) {
        queryFriendListener = listener;
    }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener) {
        querySkuDetailsListener = listener;
    }

    public void loginDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " loginDone: " + code);
        // Whichever channel finishes, the result goes to the one listener set on the main channel.
        // With no listener set, the code is only logged.
        OnLoginDoneListener l = main().loginListener;
        if (l != null) {
            l.loginDone(code);
        }
    }

    public void logoutDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " logoutDone: " + code);
        OnLogoutDoneListener l = main().logoutListener;
        if (l != null) {
            l.logoutDone(code);
        }
    }

    public void checkOrderDone(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, getChannel() + " checkOrderDone: " + OrderInfo.obj2Json(orderInfo));
        OnOrderCheckListener l = main().orderCheckListener;
        if (l != null) {
            l.orderCheckDone(orderInfo);
        }
    }

    public void shareFinished(boolean success) {
        UniSdkUtils.i(TAG, getChannel() + " shareFinished: " + success);
        OnShareListener l = main().shareListener;
        if (l != null) {
            l.onShareFinished(success);
        }
    }

    /** sends a channel's JSON result to the game's extend listener */
    public void extendFuncCall(String json) {
        UniSdkUtils.i(TAG, getChannel() + " extendFuncCall: " + json);
        OnExtendFuncListener l = main().extendFuncListener;
        if (l != null) {
            l.onExtendFuncCall(json);
        } else {
            // Unlike the other callbacks, a missing listener is logged as a warning here, so a
            // dropped extend result shows in the log.
            UniSdkUtils.w(TAG, "extendFuncCall: the game set no extend listener");
        }
    }

    public void queryFriendListFinished(List<AccountInfo> friends) {
        OnQueryFriendListener l = main().queryFriendListener;
        if (l != null) {
            l.onQueryFriendListRes(friends);
        }
    }

    public void queryFriendListInGameFinished(List<AccountInfo> friends) {
        OnQueryFriendListener l = main().queryFriendListener;
        if (l != null) {
            l.onQueryFriendListInGameRes(friends);
        }
    }

    public void queryAvailablesInviteesFinished(List<AccountInfo> invitees) {
        OnQueryFriendListener l = main().queryFriendListener;
        if (l != null) {
            l.onQueryAvailablesInviteesRes(invitees);
        }
    }

    public void queryMyAccountFinished(AccountInfo account) {
        OnQueryFriendListener l = main().queryFriendListener;
        if (l != null) {
            l.onQueryMyAccountRes(account);
        }
    }

    public void querySkuDetailsDone(List<SkuDetailsInfo> skuDetails) {
        OnQuerySkuDetailsListener l = main().querySkuDetailsListener;
        if (l != null) {
            l.querySkuDetailsFinished(skuDetails);
        }
    }

    /**
     * Only logged: no listener gets rank or achievement results.
     */
    public void updateRankFinished(boolean success) {
        UniSdkUtils.i(TAG, getChannel() + " updateRankFinished: " + success);
    }

    public void updateAchievementFinished(boolean success) {
        UniSdkUtils.i(TAG, getChannel() + " updateAchievementFinished: " + success);
    }

    // ---------------------------------------------------------------- logs

    public void saveClientLog(OrderInfo orderInfo, String extra) {
        // A null order logs just the extra text.
        UniSdkUtils.i(TAG, "clientLog " + getChannel() + ": "
                + (orderInfo == null ? "" : OrderInfo.obj2Json(orderInfo) + " ") + extra);
    }

    public void DRPF(String json) {
        UniSdkUtils.i(TAG, "DRPF " + getPropStr("UNISDK_DRPF_PROJECT", "") + ": " + json);
    }

    // ---------------------------------------------------------------- what the game calls on SdkMgr.getInst()

    /** every channel of the app: this one, then the second channels and login SDKs */
    Set<SdkBase> allChannels() {
        // A LinkedHashSet keeps the order of this channel, then second channels, then login SDKs,
        // and drops duplicates, so a channel found in both maps, or this one put in a map, is
        // called once.
        Set<SdkBase> all = new LinkedHashSet<SdkBase>();
        all.add(this);
        all.addAll(sdkInstMap.values());
        all.addAll(loginSdkInstMap.values());
        return all;
    }

    public void ntInit(final OnFinishInitListener listener) {
        for (final SdkBase sdk : allChannels()) {
            // The main channel is skipped here so that its own init starts last, after the loop.
            if (sdk == this) {
                continue;
            }
            // The other channels' codes are only logged; the game's listener never sees them.
            sdk.init(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniSdkUtils.i(TAG, "init finished: channel=" + sdk.getChannel() + " code=" + code);
                }
            });
        }
        // The game's listener gets the main channel's code alone. Nothing here waits for the other
        // channels' inits to finish.
        init(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                UniSdkUtils.i(TAG, "init finished: channel=" + getChannel() + " code=" + code + " (main)");
                if (listener != null) {
                    listener.finishInit(code);
                }
            }
        });
    }

    public void ntLogin() {
        // Only the main channel logs in here; login SDKs are not called.
        login();
    }

    public void ntLogout() {
        logout();
    }

    public void ntSwitchAccount() {
        switchAccount();
    }

    public void ntGuestBind() {
        guestBind();
    }

    public void ntOpenManager() {
        openManager();
    }

    public void ntUpLoadUserInfo() {
        upLoadUserInfo();
    }

    public void ntGameLoginSuccess() {
        // Every channel hears of the game login, login SDKs included, in allChannels order.
        for (SdkBase sdk : allChannels()) {
            sdk.gameLoginSuccess();
        }
    }

    /**
     * an order without id is made on the billing server first (JF_GAS3_URL) when the app has one; the order is then
     * checked out by its channel when that is a second channel (google_play ...), else by this one
     */
    public void ntCheckOrder(OrderInfo orderInfo) {
        // Both tests must hold. For example, an order with an empty id in an app with a
        // JF_GAS3_URL goes to JfGas and returns. The same order with an id set goes to payChannel
        // instead.
        if (TextUtils.isEmpty(orderInfo.getOrderId()) && !TextUtils.isEmpty(getPropStr("JF_GAS3_URL"))) {
            new JfGas(this).createOrder(orderInfo, null);
            return;
        }
        payChannel(orderInfo).checkOrder(orderInfo);
    }

    /** the channel that checks the order out: its order channel when that is a second channel, else this one */
    SdkBase payChannel(OrderInfo orderInfo) {
        // For example, an orderChannel that is a key of sdkInstMap picks that second channel. A
        // null or unknown orderChannel finds nothing and falls back to this channel.
        SdkBase sdk = sdkInstMap.get(orderInfo.getOrderChannel());
        return sdk != null ? sdk : this;
    }

    /** a share goes to the channel that claims its shareChannel, else to this one */
    public void ntShare(ShareInfo shareInfo) {
        // The first channel in allChannels order whose specialShareChannel gives a non-empty id
        // takes the share, and the search stops there. The main channel is skipped because it is
        // the fallback.
        for (SdkBase sdk : allChannels()) {
            if (sdk != this && !TextUtils.isEmpty(sdk.specialShareChannel(shareInfo))) {
                sdk.share(shareInfo);
                return;
            }
        }
        share(shareInfo);
    }

    /**
     * The game's extendFunc: every channel gets the JSON and each one acts on what is meant for it (its
     * "channel", or the methodIds it serves); results come back through the extend listener.
     */
    public void ntExtendFunc(String json) {
        UniSdkUtils.i(TAG, "ntExtendFunc: " + json);
        // No filtering happens here: each channel gets the raw JSON, and each channel must itself
        // ignore what is not meant for it.
        for (SdkBase sdk : allChannels()) {
            sdk.extendFunc(json);
        }
        for (FuncBase func : funcs) {
            // The JSON is parsed again for each plug-in. Malformed JSON or a plug-in's exception
            // is logged and the loop goes on, and the channels have already had the raw string.
            try {
                func.extendFunc(new JSONObject(json));
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "ntExtendFunc: " + e);
            }
        }
    }

    public void ntExtendFunc(String json, Object... params) {
        UniSdkUtils.i(TAG, "ntExtendFunc: " + json + ", " + Arrays.toString(params));
        for (SdkBase sdk : allChannels()) {
            sdk.extendFunc(json, params);
        }
        for (FuncBase func : funcs) {
            try {
                func.extendFunc(new JSONObject(json), params);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "ntExtendFunc: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- the activity's lifecycle

    public void handleOnResume() {
        // Only resume, destroy and activity results reach the plug-ins; pause, stop, restart and
        // focus changes reach channels alone.
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnResume();
        }
        for (FuncBase func : funcs) {
            func.onResume();
        }
    }

    public void handleOnPause() {
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnPause();
        }
    }

    public void handleOnStop() {
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnStop();
        }
    }

    public void handleOnRestart() {
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnRestart();
        }
    }

    public void handleOnDestroy() {
        for (SdkBase sdk : allChannels()) {
            // Destroy maps to each channel's exit, before the plug-ins' onDestroy.
            sdk.exit();
        }
        for (FuncBase func : funcs) {
            func.onDestroy();
        }
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnWindowFocusChanged(hasFocus);
        }
    }

    /** the modules (permission ...) ask through the game's activity too, so its results go to them as well */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The modules see the result before any channel or plug-in does.
        ModulesManager.getInst().onActivityResult(requestCode, resultCode, data);
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnActivityResult(requestCode, resultCode, data);
        }
        for (FuncBase func : funcs) {
            func.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the modules and channels but not to the plug-ins.
        ModulesManager.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (SdkBase sdk : allChannels()) {
            sdk.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
