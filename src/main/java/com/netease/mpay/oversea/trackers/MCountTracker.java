/*
 * Wraps a shared analytics agent behind a process-wide singleton that turns SDK actions (API
 * entry, login start and finish, third-party app jumps, logout, server calls, clicks) into named
 * events carrying key/value maps. init must run first: it stores the context, key and secret,
 * configures the agent and starts it, and until then logEvent2 drops every event. A shared
 * basicInfo map holds the fields attached to every event, and each change pushes the whole map
 * back to the agent. Most loggers route through logEvent2, which starts a transaction on demand,
 * while restartApiEntry forces a new transaction before logging.
 */
package com.netease.mpay.oversea.trackers;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.netease.mcount.MCountAgent;
import com.netease.mcount.MCountKeyData;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.HashMap;

import org.json.JSONObject;

public class MCountTracker {

    public static final class Constants {
        /**
         * Resolved once, when Constants is first loaded; getTypeName gives QUICK_LOGIN the fixed
         * name "quick_login" rather than its numeric code.
         */
        public static final String quickLoginName = getTypeName(LoginType.QUICK_LOGIN);
    }

    /**
     * Set by the first init call and never cleared, so later init calls are ignored even with
     * different keys; logEvent2 and getTransactionId both check it.
     */
    private boolean initialized = false;
    private static MCountTracker instance;

    /**
     * Fields sent with every event; it is changed in place and handed to the agent again after
     * each change.
     */
    private final HashMap<String, Object> basicInfo = new HashMap<>();

    private String appKey;
    private String appSecret;
    private Context context;

    public synchronized static MCountTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        return instance = new MCountTracker();
    }

    /**
     * The body runs once per instance. The agent setters run before the agent's own init, and the
     * stored context is later used by every logger that takes no Context argument.
     */
    public void init(Context context2, String appKey2, String appSecret2, String appUniqueId, String subAppKey) {
        if (initialized) {
            return;
        }
        initialized = true;
        context = context2;
        appKey = appKey2;
        appSecret = appSecret2;
        mcountAgent().setAppUniqueId(appUniqueId);
        mcountAgent().setSubAppKey(subAppKey);
        mcountAgent().setDebugMode(false);
        mcountAgent().setMapFileEncryptInDebug(true);
        new MCountKeyData(appKey, appSecret, TrackerConsts.TRACKER_URL, TrackerConsts.TRACKER_URL);
        mcountAgent().init(context2, 0, "mcount_mpay_oversea.json");
    }

    private MCountAgent mcountAgent() {
        // A null key becomes empty so the agent lookup gets a non-null key; appSecret is passed as
        // stored, which is null before init.
        if (appKey == null) {
            appKey = "";
        }
        // Fetched anew on every call rather than cached in a field.
        return MCountAgent.getInstance(appKey, appSecret);
    }

    private void putBasicInfo(String key, Object value) {
        basicInfo.put(key, value);
        mcountAgent().setBasicEventInfoMap(basicInfo);
    }

    private void removeBasicInfo(String key) {
        basicInfo.remove(key);
        mcountAgent().setBasicEventInfoMap(basicInfo);
    }

    public synchronized void setUserId(String userId) {
        // A null id removes user_id from the shared fields rather than storing a null value.
        if (userId != null) {
            putBasicInfo("user_id", userId);
        } else {
            removeBasicInfo("user_id");
        }
    }

    public void setBasicInfo(String gameVersion, String gameId, String udid) {
        // Clearing first drops anything set earlier, including user_id and sdk_ver, so this must
        // run before setUserId and setAppInfo for those fields to survive.
        basicInfo.clear();
        basicInfo.put("app_ver", gameVersion);
        basicInfo.put("game_id", gameId);
        basicInfo.put("udid", udid);
        mcountAgent().setBasicEventInfoMap(basicInfo);
    }

    public void setAppInfo(String sdkVersion, String gameId, String appChannel) {
        // Adds to the existing fields without clearing them; game_id overwrites any value
        // setBasicInfo stored.
        basicInfo.put("sdk_ver", sdkVersion);
        basicInfo.put("game_id", gameId);
        mcountAgent().setAppChannel(appChannel);
        mcountAgent().setBasicEventInfoMap(basicInfo);
    }

    public String getTransactionId() {
        // Returns null before init, which also makes logEvent2 treat the tracker as having no
        // transaction.
        if (!initialized) {
            return null;
        }
        return mcountAgent().getCurrentTransactionId();
    }


    public void logAppInfo(LoginType loginType, String tag, String desc) {
        // These five cases produce no event; any other type is logged with its numeric code, as a
        // string, under app.
        if (loginType == null
                || loginType == LoginType.TOKEN
                || loginType == LoginType.QUICK_LOGIN
                || loginType == LoginType.MORE
                || loginType == LoginType.INHERIT) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("app", Integer.toString(loginType.getCode()));
        map.put("tag", tag);
        map.put("desc", desc);
        logEvent2(context, "app_log_info", map);
    }

    public void logLineGame(String userKey, String token,String tag, int code, String desc) {
        LoginType lineGameLoginType = LoginType.LINE_GAME;
        JSONObject value = new JSONObject();
        // A JSON error leaves the object partly filled and it is still sent; a null or empty desc
        // is sent as "".
        try {
            value.put("line_token",token);
            value.put("line_userkey",userKey);
            value.put("line_event",tag);
            value.put("line_msg",TextUtils.isEmpty(desc)?"":desc);
            value.put("line_code",code);

        } catch (Exception ignored) {
        }
        // LINE_GAME is not among the types logAppInfo skips, so this reaches logEvent2, which
        // still drops it before init.
        logAppInfo(lineGameLoginType, "linegame", value.toString());

    }

    private void restartTransaction(Context context) {
        // Clearing first makes startTransaction open a new id instead of keeping the current one.
        mcountAgent().clearCurrentTransactionId();
        mcountAgent().startTransaction(context);
    }

    public void logPageSwitch2(Context context, String pageName) {
        mcountAgent().logPageSwitch(context, pageName);
    }

    public void logButtonClick(Context context, String pageName, String buttonName) {
        // Null or empty page or button names are dropped. The event then goes straight to the
        // agent, so unlike logEvent2 there is no init check and no transaction is started.
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(buttonName)) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("page_name", pageName);
        map.put("button_name", buttonName);
        mcountAgent().logEvent(context, "click", map);
    }

    public void trackViewClicked2(View view, String label) {
        mcountAgent().trackViewClicked(view, label);
    }

    public void logViewClicked(Context context, String label){
        // Walks down the wrapper chain until an MpayActivity is found, whose track name becomes
        // the page; a wrapper around a wrapper around the activity recurses twice. A null or any
        // other context is only logged as an error.
        if(context instanceof MpayActivity){
            logButtonClick(context, ((MpayActivity) context).getTrackName(context), label);
        }else if(context instanceof  ContextWrapper){
            logViewClicked(  ((ContextWrapper)context).getBaseContext(),label);
        } else{
            LogUtil2.Logger.error(  "logViewClickedEvent: " + (context == null?"context is null":(context.getClass().getSimpleName()+" is not MpayActivity")));
        }
    }


    public void hookDialogViews(Dialog dialog) {
        mcountAgent().hookDialogViewsClicked(dialog, null);
    }

    public void logEvent2(Context context, String eventName, HashMap<String, Object> eventInfoMap) {
        // Events that arrive before init are dropped silently.
        if (!initialized) {
            return;
        }
        // Starts a transaction lazily, so the first event after init gets one.
        if (getTransactionId() == null) {
            mcountAgent().startTransaction(context);
        }
        mcountAgent().logEvent(context, eventName, eventInfoMap);
    }

    public void restartApiEntry(String method) {
        // Unlike logApiEntry, this discards the current transaction first, so the api_entry event
        // opens a fresh one.
        getInstance().restartTransaction(context);
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", method);
        getInstance().logEvent2(context, "api_entry", map);
    }

    public void logApiEntry(String method) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", method);
        getInstance().logEvent2(context, "api_entry", map);
    }
    public void logLoginStart() {

        // A null map is passed, so the event carries no fields of its own.
        getInstance().logEvent2(context, "login_start", null);
    }

    public void logLoginFinish(Integer type, String result) {
        // account_num is read from the session state at call time; type is sent as a string and is
        // left out when null.
        int loginAccountCount = SdkContext.getSessionState().getLoginAccountCount();
        HashMap<String, Object> map = new HashMap<>();
        map.put("result", result);
        if (type != null) {
            map.put("login_type", String.valueOf(type));
        }
        map.put("account_num", loginAccountCount);
        getInstance().logEvent2(context, "login_finish", map);
    }


    public static String getTypeName(LoginType loginType) {
        String name;
        // For example, QUICK_LOGIN gives "quick_login", while a type whose code is 3 gives "3". A
        // null loginType throws in the switch.
        switch (loginType) {
            case QUICK_LOGIN:
                name = "quick_login";
                break;
            case MORE:
                name = "more";
                break;
            default:
                name = String.valueOf(loginType.getCode());
        }
        return name;
    }

    public void logThirdApp(String scene, LoginType loginType) {
        logThirdAppResult(scene, loginType, null, null, null, null);
    }

    public void logThirdAppSuccess(String scene, LoginType loginType) {
        logThirdAppResult(scene, loginType, "success", null, null, null);
    }

    // 客户端跳转三方应用,错误日志
    public void logThirdAppError(String scene, LoginType loginType, Integer errorCode,
                                 String errorMsg) {
        logThirdAppResult(scene, loginType, "error", errorCode, errorMsg, null);
    }

    // 客户端跳转三方应用,失败日志
    public void logThirdAppFail(String scene, LoginType loginType, Integer errorCode,
                                String errorMsg) {
        logThirdAppResult(scene, loginType, "fail", errorCode, errorMsg, null);
    }

    // 客户端跳转三方应用结果日志
    public void logThirdAppResult(String scene, LoginType loginType, String result,
                                  Integer errorCode, String errorMsg, String extraData) {
        // Same skip list as logAppInfo. A null result, error code, message or extra data is still
        // put into the map as a null entry.
        if (loginType == null
                || loginType == LoginType.TOKEN
                || loginType == LoginType.QUICK_LOGIN
                || loginType == LoginType.MORE
                || loginType == LoginType.INHERIT) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("app", Integer.toString(loginType.getCode()));
        map.put("scene", scene);
        map.put("result", result);
        map.put("error_code", errorCode);
        map.put("error_msg", errorMsg);
        map.put("extradata", extraData);
        logEvent2(context, "third_app", map);
    }

    public void logLogout(String type) {
        HashMap<String, Object> header = new HashMap<>();
        header.put("logout_type", type);
        getInstance().logEvent2(context, "logout", header);
    }

    public void logServerApi(String api, long costTime, int statusCode) {
        // costTime is subtracted from the current elapsedRealtime, so callers pass a start time
        // from that clock; a start of 1000 read at 1350 gives a response_time of 350 ms. http_dns
        // is always false.
        long end = SystemClock.elapsedRealtime();
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", api);
        map.put("response_time", end - costTime);
        map.put("status", statusCode);
        map.put("http_dns", false);
        getInstance().logEvent2(context, "server_api", map);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppUniqueId2(String appUniqueId) {
        // Replaces the id given to init by calling the agent directly, without checking
        // initialized.
        mcountAgent().setAppUniqueId(appUniqueId);
    }

}
