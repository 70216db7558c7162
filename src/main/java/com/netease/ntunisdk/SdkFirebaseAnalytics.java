/*
 * Connects a host SDK framework to Firebase Analytics and Remote Config. init gets the analytics
 * instance, schedules a delayed, retried reflective hookup of AdvertMgr, and starts a Remote
 * Config fetch; the fetch's completion listener copies every config value into SdkMgr properties.
 * extendFunc routes JSON requests by methodId to the app instance id, user id, fetch and typed
 * config getters, and answers through extendFuncCall with the request object plus result, respCode
 * and respMsg. trackCustomEvent flattens channel-specific parameter dictionaries and converts JSON
 * into a Bundle for logEvent. The flags mFirebaseInited, mConfigLoaded and mAdvertReady gate these
 * paths, so init must run first.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports channel firebase_analytics and version 1.6; the checkOrder, login, logout,
 * upLoadUserInfo and openManager hooks do nothing.
 */
public class SdkFirebaseAnalytics extends SdkBase {

    private static final String TAG = "SdkFirebaseAnalytics";
    private static final String CHANNEL = "firebase_analytics";
    private static final String VER = "1.6";
    /**
     * Null until init succeeds; trackCustomEvent checks it directly, while extendFunc relies on
     * mFirebaseInited instead.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set from an AdvertInitHandler worker thread once AdvertMgr reports init and initClass has
     * been invoked; while it is false, trackCustomEvent logs every event itself.
     */
    private boolean mAdvertReady = false;

    //FOR remote config
    private FirebaseRemoteConfig mRemoteConfig;
    /**
     * Becomes true after the first successful fetch and is never reset; config reads in extendFunc
     * are refused until then unless the request carries force.
     */
    private boolean mConfigLoaded = false;
    /**
     * Set only by a fetchAndActivate request, so that the shared completion listener answers
     * mCachedObject; the listener clears it after every completion.
     */
    private boolean mNeedExtendFuncCallback = false;

    public SdkFirebaseAnalytics(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);//气泡不依赖于app_channel，不更换app_channel
        setFeature("INNER_MODE_NO_PAY", true);//不需要支付
        setFeature("INNER_MODE_ADVERTISING_CHANNEL", true);
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void init(final OnFinishInitListener listener) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(myCtx);
            // The advert hookup runs on its own schedule, first attempted 2 seconds later,
            // independent of the Remote Config fetch below.
            new AdvertInitHandler(this).performDelay();

            mRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Only the presence of this file matters; its content is never read.
            File intervalFile = new File(myCtx.getExternalFilesDir(null), "firebase_break_interval");
            if (intervalFile.exists()) {
                //存在该本地文件时缩短拉取间隔
                //文件名：firebase_break_interval
                //文件路径，SD卡/Android/data/包名/files/firebase_break_interval
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60)
                        .build();
                mRemoteConfig.setConfigSettingsAsync(configSettings);
            }

            // Uses the same listener as the fetchAndActivate request, but mNeedExtendFuncCallback
            // is false here, so the result only fills SdkMgr properties.
            mRemoteConfig.fetchAndActivate().addOnCompleteListener(mCompleteListener);
            // Set only if nothing above threw; otherwise it stays false, and extendFunc and
            // trackCustomEvent then do nothing.
            mFirebaseInited = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (listener != null) {
            // Reports 0 when the analytics instance was obtained and 1 otherwise, even if the
            // Remote Config steps threw afterwards; the call is made before the fetch completes.
            listener.finishInit(null == mFirebaseAnalytics ? 1 : 0);
        }
    }

    /**
     * Values go through JSONObject.wrap, so arrays and collections become JSON arrays; a key whose
     * put throws is skipped.
     */
    private JSONObject bundle2json(Bundle extensionBundle) {
        JSONObject json = new JSONObject();
        for (String key : extensionBundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(extensionBundle.get(key)));
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * Requests are handled only when channel (or ad_channel as fallback) equals firebase_analytics
     * or firebase; other channels are dropped with no callback, and an unknown methodId on a
     * matching channel gets respCode 1. After the init check, setUserId, getAppInstanceId and
     * fetchAndActivate run whatever the config state; every later read needs a loaded config or
     * force.
     */
    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);

        // Starts empty so the catch block can still test the channel when jsonStr fails to parse;
        // in that case the channel is empty and no callback is sent.
        JSONObject jsonObj = new JSONObject();
        String methodId = "";

        try {
            jsonObj = new JSONObject(jsonStr);

            methodId = jsonObj.optString("methodId");
            // Example: {"ad_channel":"firebase","methodId":"getAll"} passes with ch "firebase",
            // but {"channel":"other","ad_channel":"firebase"} is dropped because channel takes
            // precedence.
            final String ch = jsonObj.optString("channel", jsonObj.optString("ad_channel"));
            final String key = jsonObj.optString("key");
            final boolean force = jsonObj.optBoolean("force");

            if (!TextUtils.isEmpty(ch) && (ch.equals(getChannel()) || ch.equals("firebase"))) {
                if (!TextUtils.isEmpty(ch) && !sMethodSet.contains(methodId)) {
                    jsonObj.put("respCode", 1);
                    jsonObj.put("respMsg", "methodId not exist");
                    extendFuncCall(jsonObj.toString());
                    return;
                }
            } else {
                UniSdkUtils.i(TAG, "not for this?");
                return;
            }

            // Returns without any callback, so a caller waiting for a reply gets none.
            if (!mFirebaseInited) {
                UniSdkUtils.e(TAG, "firebase not init correctly");
                return;
            }


            if (METHOD_GET_APPINSTANCEID.equals(methodId)) {
                getAppInstanceId(jsonObj);
                return;
            }
            if (METHOD_SET_USERID.equals(methodId)) {
                String value = jsonObj.optString("value");
                if (!TextUtils.isEmpty(value)) {
                    // An empty value skips the call; no reply is sent in either case.
                    mFirebaseAnalytics.setUserId(value);
                } else {
                    UniSdkUtils.e(TAG, "setUserId value not set");
                }
                return;
            }
            if (METHOD_FETCH_AND_ACTIVATE.equals(methodId)) {
                mNeedExtendFuncCallback = true;
                // Overwrites any earlier cached request; the listener answers whichever object is
                // cached when a fetch completes.
                mCachedObject = jsonObj;
                mRemoteConfig.fetchAndActivate().addOnCompleteListener(mCompleteListener);
                return;
            }

            // force lets a caller read defaults or cached values before any fetch has succeeded.
            if (!mConfigLoaded && !force) {
                UniSdkUtils.w(TAG, "remote config not ready");
                return;
            }

            if (METHOD_GET_ALL.equals(methodId)) {
                // result becomes an object mapping each key to its string form, e.g.
                // {"result":{"level":"3"}}.
                appendResults(jsonObj, mRemoteConfig.getAll());
                jsonObj.putOpt("respCode", 0);
                jsonObj.putOpt("respMsg", "succ");
                extendFuncCall(jsonObj.toString());
                return;
            }
            // A missing key ends the request without a callback.
            if (TextUtils.isEmpty(key)) {
                UniSdkUtils.w(TAG, "key not pass");
                return;
            }

            if (METHOD_GET_STRING.equals(methodId)) {
                String result = mRemoteConfig.getString(key);
                jsonObj.putOpt("result", result);
                // The value is echoed under both result and the key itself, e.g. key "level" with
                // value "3" gives "result":"3" and "level":"3".
                jsonObj.putOpt(key, result);
                jsonObj.putOpt("respCode", 0);
                jsonObj.putOpt("respMsg", "succ");
                extendFuncCall(jsonObj.toString());
            } else if (METHOD_GET_BOOLEAN.equals(methodId)) {
                boolean result = mRemoteConfig.getBoolean(key);
                jsonObj.putOpt("result", result);
                jsonObj.putOpt(key, result);
                jsonObj.putOpt("respCode", 0);
                jsonObj.putOpt("respMsg", "succ");
                extendFuncCall(jsonObj.toString());
            } else if (METHOD_GET_LONG.equals(methodId)) {
                long result = mRemoteConfig.getLong(key);
                jsonObj.putOpt("result", result);
                jsonObj.putOpt(key, result);
                jsonObj.putOpt("respCode", 0);
                jsonObj.putOpt("respMsg", "succ");
                extendFuncCall(jsonObj.toString());
            } else if (METHOD_GET_DOUBLE.equals(methodId)) {
                double result = mRemoteConfig.getDouble(key);
                jsonObj.putOpt("result", result);
                jsonObj.putOpt(key, result);
                jsonObj.putOpt("respCode", 0);
                jsonObj.putOpt("respMsg", "succ");
                extendFuncCall(jsonObj.toString());
            } else if (METHOD_SET_USER_PROPERTY.equals(methodId)) {
                String value = jsonObj.optString("value");
                // No reply is sent for setUserProperty.
                mFirebaseAnalytics.setUserProperty(key, value);
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            // A reply with respCode 10000 is sent only when the parsed object has a channel, so a
            // parse failure of jsonStr itself stays silent.
            if (!TextUtils.isEmpty(jsonObj.optString("channel", jsonObj.optString("ad_channel")))) {
                try {
                    jsonObj.put("respCode", 10000);
                    jsonObj.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObj.toString());
                } catch (JSONException e1) {
                }
            }
        }
    }

    private JSONObject mCachedObject;
    /**
     * Shared by the init fetch and by fetchAndActivate requests; with no executor given, Task
     * listeners run on the main thread.
     */
    private final OnCompleteListener<Boolean> mCompleteListener = new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
            // OR-ing keeps an earlier success, so a later failed fetch does not block config reads
            // again.
            mConfigLoaded = mConfigLoaded || task.isSuccessful();
            if (task.isSuccessful()) {
                UniSdkUtils.i(TAG, "Config params updated: " + task.getResult());
                UniSdkUtils.i(TAG, "" + mRemoteConfig.getAll());
                UniSdkUtils.i(TAG, "" + mRemoteConfig.getInfo());

                // Each config value is stored as a string property in SdkMgr under its own key, so
                // other modules can read it as a prop.
                for (Map.Entry<String, FirebaseRemoteConfigValue> entry : mRemoteConfig.getAll().entrySet()) {
                    if (null != entry.getValue()) {
                        SdkMgr.getInst().setPropStr(entry.getKey(), entry.getValue().asString());
                    }
                }
            } else {
                UniSdkUtils.w(TAG, "Fetch failed");
            }
            // The reply is sent even when the fetch failed, with respCode 0 and whatever getAll
            // returns at that moment.
            if (mNeedExtendFuncCallback) {
                //这个用来给上层调用
                if (null != mCachedObject) {
                    try {
                        appendResults(mCachedObject, mRemoteConfig.getAll());
                        mCachedObject.putOpt("respCode", 0);
                        mCachedObject.putOpt("respMsg", "succ");
                        extendFuncCall(mCachedObject.toString());
                        // Cleared only after the reply is sent; if building the reply throws, the
                        // object stays cached.
                        mCachedObject = null;
                    } catch (Exception e) {
                        //no-op
                    }
                }
            }
            // Reset on every completion, so if the init fetch finishes after a request set the
            // flag, that completion is the one that answers the request.
            mNeedExtendFuncCallback = false;
        }
    };

    private static final String METHOD_GET_APPINSTANCEID = "getAppInstanceId";
    private static final String METHOD_SET_USERID = "setUserId";
    private static final String METHOD_FETCH_AND_ACTIVATE = "fetchAndActivate";
    private static final String METHOD_GET_ALL = "getAll";
    private static final String METHOD_GET_STRING = "getString";
    private static final String METHOD_GET_BOOLEAN = "getBoolean";
    private static final String METHOD_GET_LONG = "getLong";
    private static final String METHOD_GET_DOUBLE = "getDouble";
    private static final String METHOD_SET_USER_PROPERTY = "setUserProperty";
    /**
     * Filled once by the static block below; extendFunc checks methodId against it before
     * dispatching.
     */
    private static final Set<String> sMethodSet = new HashSet<>();

    static {
        sMethodSet.add(METHOD_GET_APPINSTANCEID);
        sMethodSet.add(METHOD_SET_USERID);
        sMethodSet.add(METHOD_FETCH_AND_ACTIVATE);
        sMethodSet.add(METHOD_GET_ALL);
        sMethodSet.add(METHOD_GET_STRING);
        sMethodSet.add(METHOD_GET_BOOLEAN);
        sMethodSet.add(METHOD_GET_LONG);
        sMethodSet.add(METHOD_GET_DOUBLE);
        sMethodSet.add(METHOD_SET_USER_PROPERTY);
    }

    /**
     * Read by extendFunc and trackCustomEvent; set at the end of init's try block.
     */
    private boolean mFirebaseInited = false;

    /**
     * Reads pending link data from the hosting Activity's intent, so myCtx must be an Activity or
     * the cast throws. Both listeners are Activity-scoped, so they are removed if the Activity
     * stops before the task finishes.
     */
    private void getDynamicLink(final JSONObject jsonObj) {
        //目前不支持
        Activity ac = (Activity) myCtx;
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(ac.getIntent())
                .addOnSuccessListener(ac, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        UniSdkUtils.w(TAG, "getDynamicLink:onSuccess");
                        try {
                            jsonObj.putOpt("respCode", 0);
                            jsonObj.putOpt("respMsg", "succ");

                            if (null != pendingDynamicLinkData) {
                                // code 200 marks link data present and 199 marks none or failure;
                                // respCode stays 0 in every case, and respMsg separates succ from
                                // fail.
                                jsonObj.putOpt("code", 200);

                                Uri deepLink = pendingDynamicLinkData.getLink();
                                jsonObj.putOpt("deepLink", null == deepLink ? "" : deepLink.toString());

                                long clickTimeStamp = pendingDynamicLinkData.getClickTimestamp();
                                jsonObj.putOpt("clickTimestamp", clickTimeStamp);

                                Bundle extensionBundle = pendingDynamicLinkData.getExtensions();
                                // An absent bundle becomes an empty string rather than an object;
                                // the same holds for utmParams below.
                                jsonObj.putOpt("extensionBundle", null == extensionBundle ? "" : bundle2json(extensionBundle));

                                int minimumVersion = pendingDynamicLinkData.getMinimumAppVersion();
                                jsonObj.putOpt("minVersion", minimumVersion);

                                Uri redirectUrl = pendingDynamicLinkData.getRedirectUrl();
                                jsonObj.putOpt("redirectUrl", null == redirectUrl ? "" : redirectUrl.toString());

                                Bundle utmParams = pendingDynamicLinkData.getUtmParameters();
                                jsonObj.putOpt("utmParams", null == utmParams ? "" : bundle2json(utmParams));
                            } else {
                                jsonObj.putOpt("code", 199);
                                jsonObj.putOpt("errMsg", "pendingDynamicLinkData is null");
                            }
                            extendFuncCall(jsonObj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addOnFailureListener(ac, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        UniSdkUtils.w(TAG, "getDynamicLink:onFailure=" + (null == e ? "null" : e.getMessage()));
                        try {
                            jsonObj.putOpt("respCode", 0);
                            jsonObj.putOpt("respMsg", "fail");

                            jsonObj.putOpt("code", 199);
                            jsonObj.putOpt("errMsg", null == e ? "" : e.getMessage());
                            extendFuncCall(jsonObj.toString());
                        } catch (JSONException e0) {
                            e0.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The id arrives asynchronously; a successful task with an empty id counts as failure.
     * respCode is 0 in both branches, and suc carries the outcome.
     */
    private void getAppInstanceId(final JSONObject jsonObj) {
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                try {
                    if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                        jsonObj.putOpt("result", task.getResult());
                        jsonObj.putOpt("suc", true);
                        jsonObj.putOpt("respCode", 0);
                        jsonObj.putOpt("respMsg", "succ");
                    } else {
                        jsonObj.putOpt("suc", false);
                        jsonObj.putOpt("respCode", 0);
                        jsonObj.putOpt("respMsg", "fail");
                    }
                    extendFuncCall(jsonObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null config values are skipped, and any existing "result" key on mainObject is replaced.
     */
    private static void appendResults(JSONObject mainObject, Map<String, FirebaseRemoteConfigValue> aRemoteMap) throws JSONException {
        JSONObject results = new JSONObject();
        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : aRemoteMap.entrySet()) {
            if (null != entry.getValue()) {
                results.putOpt(entry.getKey(), entry.getValue().asString());
            }
        }
        mainObject.putOpt("result", results);
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void openManager() {

    }

    /**
     * Posts delayed messages to the main looper, and each message starts a new thread that
     * inspects AdvertMgr by reflection, so the reflection runs off the main thread. Failed checks
     * reschedule themselves until the retry budget runs out.
     */
    private static final class AdvertInitHandler extends Handler {

        private static final int MAX_RETRY = 5;
        private int retryCnt = MAX_RETRY;
        /**
         * A weak reference, so pending messages do not keep the SDK instance alive.
         */
        private final WeakReference<SdkFirebaseAnalytics> mRef;
        /**
         * Reflective handles are looked up once and reused on later retries.
         */
        private Field fieldHasInit;
        private Method methodInitClass;
        private boolean hasInit = false;

        AdvertInitHandler(SdkFirebaseAnalytics ref) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(ref);
        }

        void performDelay() {
            // Sends while retryCnt is at least 0: starting from 5, sends happen at 5, 4, 3, 2, 1
            // and 0, so there are at most six attempts 2 seconds apart, after which retryCnt is -1
            // and rescheduling stops.
            if (retryCnt >= 0) sendEmptyMessageDelayed(0, 2000L);
            retryCnt--;
        }

        @Override
        public void handleMessage(Message msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // retryCnt has already been decremented when this runs, so the first
                        // attempt logs 5 and the last logs 0.
                        UniSdkUtils.i(TAG, "try cnt: " + (retryCnt + 1));
                        if (AdvertMgr.getInst() == null) {
                            performDelay();
                            return;
                        }

                        AdvertMgr advertMgr = AdvertMgr.getInst();
                        if (null == fieldHasInit) {
                            fieldHasInit = AdvertMgr.class.getDeclaredField("hasInit");
                            fieldHasInit.setAccessible(true);
                        }
                        // Reads AdvertMgr's private hasInit field; while it is false the attempt
                        // is rescheduled.
                        hasInit = (boolean) fieldHasInit.get(advertMgr);
                        if (!hasInit) {

                            performDelay();
                            return;
                        }
                        if (null == methodInitClass) {
                            methodInitClass = AdvertMgr.class.getDeclaredMethod("initClass", String.class);
                            methodInitClass.setAccessible(true);
                        }
                        // Invokes the private initClass with the class name; mAdvertReady turns
                        // true only after this returns.
                        methodInitClass.invoke(advertMgr, "com.netease.advertSdk.SdkFirebase");
                        if (mRef.get() != null) mRef.get().mAdvertReady = true;
                    } catch (Throwable e) {
                        // A reflective failure does not call performDelay, so it ends the retries.
                        UniSdkUtils.w(TAG, "" + e);
                    }
                }
            }).start();
        }
    }


    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return VER;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    /**
     * 校验参数，拼入自定义字典
     *
     * @param params 带校验参数
     * @throws JSONException 解析异常抛出
     */
    private static void checkJson(JSONObject params) throws JSONException {
        if (null == params) return;
        params.remove("ad_channel");
        String[] arr = {CHANNEL, "firebase"};//设置多个key，这里表示这个方案支持的channel
        for (String key : arr) {
            if (params.has(key)) {
                JSONObject custDic = params.optJSONObject(key);
                if (null == custDic) continue;
                Iterator<String> keys = custDic.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Object v = custDic.opt(k);
                    params.putOpt(k, v);
                }
                params.remove(key);
            }
        }
    }


    /**
     * 类型组装
     *
     * @param params 被组装参数
     * @return 组装后的Bundle
     */
    private static Bundle getParamBundle(JSONObject params) {
        Bundle paramsBD = new Bundle();
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = params.opt(key);
                if (null == obj) {
                    UniSdkUtils.w(TAG, "null value for [" + key + "]");
                    continue;
                }
                if (obj instanceof String) {
                    paramsBD.putString(key, (String) obj);
                } else if (obj instanceof Integer) {
                    paramsBD.putInt(key, (int) obj);
                } else if (obj instanceof Long) {
                    paramsBD.putLong(key, (long) obj);
                } else if (obj instanceof Boolean) {
                    paramsBD.putBoolean(key, (boolean) obj);
                } else if (obj instanceof Double) {
                    paramsBD.putDouble(key, (double) obj);
                } else if (obj instanceof Float) {
                    paramsBD.putFloat(key, (float) obj);
                } else if (obj instanceof JSONObject) {
                    //JSONObject, 只支持一层
                    paramsBD.putString(key, obj.toString());
                } else if (obj instanceof JSONArray) {
                    //JSONArray
                    JSONArray array = (JSONArray) obj;
                    String[] stringArr = new String[array.length()];
                    // Elements that are objects or arrays become their JSON text, and null
                    // elements become "".
                    for (int i = 0; i != array.length(); i++) {
                        Object objStr = array.opt(i);
                        if (null == objStr) stringArr[i] = "";
                        else stringArr[i] = objStr.toString();
                    }
                    paramsBD.putStringArray(key, stringArr);
                } else {
                    //什么参数都不是，直接转为String吧
                    paramsBD.putString(key, String.valueOf(obj));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsBD;
    }

    /**
     * The ad-channel checks come before checkJson because checkJson removes ad_channel and the
     * firebase key they test.
     */
    @Override
    protected void trackCustomEvent(String eventName, String paramsJson) {
        if (mFirebaseInited && null != mFirebaseAnalytics) {
            UniSdkUtils.i(TAG, "trackCustomEvent: " + eventName);
            UniSdkUtils.i(TAG, "trackCustomEvent: " + paramsJson);
            if (TextUtils.isEmpty(eventName)) {
                UniSdkUtils.w(TAG, "eventName MUST BE VALID");
                return;
            }

            try {
                Bundle paramsBD;
                if (!TextUtils.isEmpty(paramsJson)) {
                    JSONObject params = new JSONObject(paramsJson);
                    // 优先判断适配性
                    if (mAdvertReady && params.has("ad_channel") && params.optString("ad_channel", "").contains("firebase")) {//如果ad在里面就返回，没有也不管
                        UniSdkUtils.i(TAG, "[com.netease.advertSdk.SdkFirebase] included and ad_channel passed [firebase], so not to deal with this event tracking.");
                        return;
                    }
                    if (mAdvertReady && params.has("firebase") && params.opt("firebase") instanceof JSONObject) {
                        UniSdkUtils.i(TAG, "[com.netease.advertSdk.SdkFirebase] included and json to [firebase] was passed, so not to deal with this event tracking.");
                        return;
                    }
                    checkJson(params);
                    paramsBD = getParamBundle(params);
                } else {
                    paramsBD = new Bundle();
                }
                // With no paramsJson, the event is logged with an empty Bundle.
                mFirebaseAnalytics.logEvent(eventName, paramsBD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            UniSdkUtils.e(TAG, getChannel() + " is not init yet!");
        }
    }
}
