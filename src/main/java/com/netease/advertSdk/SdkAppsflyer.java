/*
 * Wires the AppsFlyer attribution library into the game SDK. appsFlyerInit loads configuration
 * through Utils and, unless data access is disabled or a CMP/DMA consent flow applies, calls
 * _appsflyerInit. That method registers a conversion listener, sets the customer user id,
 * pre-install attribution and consent options, and then starts tracking. Separately, init stores
 * the context and currency in static fields and publishes the AppsFlyer ids. The handle* methods
 * turn game events into AppsFlyer events using that stored context. Conversion and attribution
 * results are copied as JSON strings into both AdvertMgr and SdkMgr under shared keys.
 */
package com.netease.advertSdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAppsflyer {
    private static final String TAG = "SdkAppsflyer";

    /**
     * Context captured by init. Every handler except handleCustomerUserId logs an error and
     * returns while it is null.
     */
    private static Context ctx;
    /**
     * Used only for the emptiness check in init; _appsflyerInit reads its own key from the
     * APPSFLYER_DEV_KEY property instead.
     */
    private static String devKey;
    private static String currencyCode;
    private static boolean gaidReady = false;

    public static void init(Context context, String key, String code) {
        Log.i(TAG, "appsflyer init!");
        // All three fields are assigned before any check. An empty key therefore still leaves ctx
        // set, and the event handlers will work even though the ids below are not published.
        devKey = key;
        ctx = context;
        currencyCode = code;

        if (TextUtils.isEmpty(devKey)) {
            Log.e(TAG, "devKey is null");
            return;
        }

        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        // The AppsFlyer UID and app user id are written to both managers under the same keys, so
        // code on either side can read them.
        String afUid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        String afAppUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        Log.d(TAG, "afUid = " + afUid + ", afAppUserId = " + afAppUserId);
        AdvertMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        AdvertMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);
        SdkMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        SdkMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);

        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // The currency is applied only when one is given; otherwise the library keeps its own
        // default.
        if(!TextUtils.isEmpty(currencyCode)){
            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
        }
    }

    public static void handleLogin(String methodName) {
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        // methodName is not used; login always logs af_login with no values.
        AppsFlyerLib.getInstance().logEvent(ctx, "af_login", null);
    }

    public static void handleRegister(String methodName) {
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }
        Log.d(TAG, "method = " + methodName);
        Map<String, Object> loginEventValue = new HashMap<String, Object>();
        // The registration method is attached only when non-empty; an empty name still logs the
        // event, with an empty map.
        if (!TextUtils.isEmpty(methodName)) {
            loginEventValue.put("af_registration_method", methodName);
        }
        AppsFlyerLib.getInstance().logEvent(ctx, "af_complete_registration", loginEventValue);
    }

    public static void handleLevel(String level) {
        if (TextUtils.isEmpty(level)) {
            Log.e(TAG, "level is null");
            return;
        }
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }
        Log.d(TAG, "level = " + level);

        Map<String, Object> lvEventValue = new HashMap<String, Object>();
        // The level is sent as the raw string, with no numeric conversion.
        lvEventValue.put("af_level", level);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", lvEventValue);
    }

    public static void handlePurchase(String money) {
        if (TextUtils.isEmpty(money)) {
            Log.e(TAG, "money is null");
            return;
        }
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }
        Map<String, Object> pchEventValue = new HashMap<String, Object>();
        // Revenue is passed through as the caller's string, e.g. "4.99", without parsing.
        pchEventValue.put("af_revenue", money);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", pchEventValue);
    }

    public static void handleCustomerUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "userId is null");
            return;
        }
        // Does not need ctx, so it can run before init.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public static void handleCustomEvent(String eventName, String eventValue) {
        Log.i(TAG, "SdkAppsflyer [handleCustomEvent]");
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName is null");
            return;
        }
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        // "stopTracking" is treated as a control word rather than an event name: it stops the
        // library instead of logging anything.
        if ("stopTracking".equals(eventName)) {
            Log.i(TAG, "stopTracking");
            AppsFlyerLib.getInstance().stop(true, ctx);
        } else {
            // An empty value logs the bare event. A non-empty value must pass isJson, otherwise
            // the event is dropped with an error log.
            if (TextUtils.isEmpty(eventValue)) {
                AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(),
                        eventName, null);

            } else {
                if (JsonUtils.isJson(eventValue)) {
                    try {
                        JSONObject jsonObject = new JSONObject(eventValue);
                        // For setPartnerData the JSON must carry partnerId. For example,
                        // {"partnerId":"p1","k":"v"} sets partner p1 with {k=v}, because the id is
                        // removed before the rest becomes the data map. A missing partnerId yields
                        // "" from optString.
                        if ("setPartnerData".equals(eventName)) {
                            String eventName2 = jsonObject.optString("partnerId");
                            jsonObject.remove("partnerId");
                            Map<String, Object> eventValueMap = JsonUtils.jsonToMap(jsonObject);
                            AppsFlyerLib.getInstance().setPartnerData(eventName2, eventValueMap);
                        } else {
                            AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(),
                                    eventName,
                                    JsonUtils.jsonToMap(jsonObject));
                        }
                    } catch (JSONException e) {
                        // JSON that passed isJson but fails JSONObject parsing only prints the
                        // stack trace; no event is sent.
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "eventValue is not json");
                }
            }
        }
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void handleDeepLink() {
        // Deep link handling only logs; nothing is sent to AppsFlyer.
        Log.i(TAG, "sendDeepLinkData is deprecated");
    }

    public static void appsflyerInit(Application application) {
        // Alternate spelling that delegates unchanged to appsFlyerInit.
        appsFlyerInit(application);
    }

    public static void appsFlyerInit(Application application) {
        Log.i(TAG, "SdkAppsflyer [appsFlyerInit]");
        if (null==application) {
            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] context is null");
            return;
        }
        Context context = application.getApplicationContext();
        // Both config sources and the modules manager are set up before the consent checks below,
        // and before _appsflyerInit reads APPSFLYER_DEV_KEY and other properties through Utils.
        Utils.readNtunisdkConfig(context);
        Utils.readConfig(context, "appsflyer_data");
        ModulesManager.getInst().init(context);
        boolean disableAccessData = Utils.disableAccessData();
        // With a CMP or DMA game, AppsFlyer is not started here, so the tracking session starts
        // only if _appsflyerInit is called from elsewhere.
        boolean openAfOnCmpComplete = Utils.hasCmp() || Utils.isGameDMA();
        if (disableAccessData || openAfOnCmpComplete) {
            Log.i(TAG, "don't init on application");
            return;
        }

        Log.i(TAG, "init on application");
        // All consent flags are false on this path, so no advertising-id, CMP or GDPR settings are
        // applied before start.
        _appsflyerInit(context, false, -1, false, null, false, null);
    }

    /**
     * Runs init, debug logging, customer id, pre-install attribution and the optional consent
     * blocks, and calls start last so every setting is in place first. cmpData is dereferenced
     * whenever goInitCMP is true, and gdprData whenever goInitGDPR is true. adIdType is read only
     * when goInitDiableADIds is true.
     */
    public static void _appsflyerInit(Context context, boolean goInitDiableADIds, int adIdType, boolean goInitCMP, JSONObject cmpData, boolean goInitGDPR, JSONObject gdprData) {
        Log.i(TAG, "_appsflyerInit...");

        final AppsFlyerConversionListener appsFlyerConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData="+conversionData.toString());
                    // Each callback overwrites the previous value under
                    // onInstallConversionDataLoaded in both managers.
                    AdvertMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                    SdkMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());

                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionDataLoaded] conversionData is null");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onInstallConversionFailure], errorMessage = " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution]");
                if (conversionData != null) {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData="+conversionData.toString());
                    // The attribution map is converted three times (two stores and one log); each
                    // call produces the same JSON from the same map.
                    AdvertMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    SdkMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionDataJsonStr="+StrUtil.mapStrToJson(conversionData).toString());

                    // Map keys are unique, so af_re_engage is logged at most once per callback,
                    // and only when a "re-engagement" key is present.
                    for (String key : conversionData.keySet()) {
                        if ("re-engagement".equals(key)) {
                            Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] contain re-engagement");
                            // Uses the context captured from the enclosing _appsflyerInit call,
                            // not the static ctx field.
                            AppsFlyerLib.getInstance().logEvent(context, "af_re_engage", null);
                        }
                    }


                } else {
                    Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAppOpenAttribution] conversionData is null");
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, "SdkAppsflyer [appsFlyerInit] [onAttributionFailure], errorMessage = " + errorMessage);
            }
        };

        Log.i(TAG, "begin af init...");
        String isDebug;
        // This local shadows the devKey field; the key comes only from the Utils property.
        String devKey = Utils.getPropStr("APPSFLYER_DEV_KEY");
        AppsFlyerLib.getInstance().init(devKey, appsFlyerConversionListener, context);

        isDebug = Utils.getPropStr("DEBUG_MODE");
        Log.d(TAG, "isDebug=" + isDebug);
        // Only the exact string "1" turns on debug logging.
        if ("1".equals(isDebug)) {
            Log.d(TAG, "set debug mode");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        //set cuid
        boolean init_not_cuis = "1".equals(Utils.getPropStr("INIT_NOT_CUID"));
        // The customer user id is set unless INIT_NOT_CUID is exactly "1".
        if (!init_not_cuis) {
            Log.d(TAG, "set cuid");
            if (Utils.isGaidMust()) {
                // When GAID is required, the library is told to wait for a customer user id, and
                // setCustomerIdAndLogSession is what supplies it, either now or in the delayed
                // retry.
                AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                String cuid;
                cuid = Utils.getUnisdkDeviceId(true);
                if (!TextUtils.isEmpty(cuid)) {
                    Log.d(TAG, "use gaid");
                    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(cuid, context);
                } else {
                    // retry after a delay, falling back to the non-gaid device id
                    Handler handler = new Handler();
                    // new Handler() binds to the calling thread's Looper, so this path needs a
                    // Looper thread. The single retry runs 3000 ms (3 seconds) later.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            String cuid;
                            cuid = Utils.getUnisdkDeviceId(true);
                            if (!TextUtils.isEmpty(cuid)) {
                                Log.d(TAG, "use gaid2");
                                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(cuid, context);
                            } else {
                                cuid = Utils.getUnisdkDeviceId(false);
                                Log.d(TAG, "gaid not ready, use adId");
                                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(cuid, context);
                            }
                        }
                    }, 3000);
                }
            } else {
                String cuid = Utils.getUnisdkDeviceId(false);
                Log.d(TAG, "use adId=" + cuid);
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(cuid, context);
            }
        }


        // Format is mediaSource[,campaign[,siteId]]. For example, "net1, camp ,42" gives
        // net1|camp|42. "net1" alone gives campaign "" and the literal siteId "null". Four or more
        // parts keep only the media source.
        String preInstallAttribution = Utils.getPropStr("PRE_INSTALL_ATTRIBUTION");
        if (!TextUtils.isEmpty(preInstallAttribution)) {
            String[] attributions = preInstallAttribution.split(",");
            // split drops trailing empty strings, so a value like "," yields a zero-length array;
            // this check skips the call in that case.
            if (attributions != null && attributions.length > 0) {
                String mediaSource = attributions[0].trim();
                String campaign = "";
                String siteId = "null";
                if (attributions.length == 3) {
                    campaign = attributions[1].trim();
                    siteId = attributions[2].trim();
                } else if (attributions.length == 2) {
                    campaign = attributions[1].trim();
                }

                Log.d(TAG, "mediaSource|campaign|siteId=" + mediaSource + "|"+campaign+"|"+siteId);
                AppsFlyerLib.getInstance().setPreinstallAttribution(mediaSource, campaign, siteId);
            }
        }

        // CPM_adid
        if(goInitDiableADIds){
            // Type 102 re-enables advertising identifiers; any other value disables them.
            if (adIdType == 102) {
                AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(false);
            } else {
                AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
            }
        }

        // CPM_cmp
        if(goInitCMP){
            // A missing notInEEA reads as false, which takes the EEA path.
            if(cmpData.optBoolean("notInEEA")){
                UniSdkUtils.d(TAG, "calling anonymizeUser(false)&start()...");
                AppsFlyerLib.getInstance().enableTCFDataCollection(false);
                AppsFlyerLib.getInstance().anonymizeUser(false);
            } else {
                AppsFlyerLib.getInstance().enableTCFDataCollection(true);

                String vendorlist = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
                // The vendor list is split on any run of characters other than letters, digits and
                // underscore. For example, "s7, s660" gives [s7, s660], so the user is anonymized
                // unless the token s660 is present.
                if (!TextUtils.isEmpty(vendorlist) && Arrays.asList(vendorlist.split("[^A-Za-z0-9_]+")).contains("s660")) {
                    UniSdkUtils.d(TAG, "calling anonymizeUser(false)&start()...");
                    AppsFlyerLib.getInstance().anonymizeUser(false);
                } else {
                    UniSdkUtils.d(TAG, "calling anonymizeUser(true)&start()...");
                    AppsFlyerLib.getInstance().anonymizeUser(true);
                }
            }
        }

        // CPM_gdpr
        if(goInitGDPR){
            // optBoolean returns false for missing keys, so an empty gdprData means a GDPR user
            // with no consent given and no anonymization.
            boolean gdpr_0_nonGDPRUser = gdprData.optBoolean("nonGDPRUser");
            boolean gdpr_0_consentDataUsage = gdprData.optBoolean("consentDataUsage");
            boolean gdpr_0_consentAdsPersonalization = gdprData.optBoolean("consentAdsPersonalization");
            boolean gdpr_0_anonymizeUser = gdprData.optBoolean("anonymizeUser");

            // Both branches apply the same anonymizeUser flag; only the consent object differs.
            if (gdpr_0_nonGDPRUser) {
                AppsFlyerConsent consent = AppsFlyerConsent.forNonGDPRUser();
                AppsFlyerLib.getInstance().setConsentData(consent);
                AppsFlyerLib.getInstance().anonymizeUser(gdpr_0_anonymizeUser);
            } else {
                AppsFlyerConsent consent = AppsFlyerConsent.forGDPRUser(gdpr_0_consentDataUsage, gdpr_0_consentAdsPersonalization);
                AppsFlyerLib.getInstance().setConsentData(consent);
                AppsFlyerLib.getInstance().anonymizeUser(gdpr_0_anonymizeUser);
            }
        }

        // Start comes after every configuration call above, so those settings are in effect for
        // the started session.
        AppsFlyerLib.getInstance().start(context);
    }

}
