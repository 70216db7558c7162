/*
 * Sends game events to Facebook App Events through one static AppEventsLogger created by init.
 * Before each log or flush, the methods reapply the Limited Data Use setting and then ask passCmp
 * whether consent allows logging. When a consent platform is present, logging is skipped unless
 * vendor s7 is in the consent list. logEvent and the handle methods use s_logger without a null
 * check, so init must run first; onResume and onPause instead skip when it is null.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

public class SdkFacebook {
    private static Context s_ctx;

    /**
     * Created once in init and shared by every event method.
     */
    private static AppEventsLogger s_logger;

    private static final String TAG = "AdvertFacebook";
    public static void init(Context ctx) {
        Log.d(TAG, "init");
        s_ctx = ctx;

        String isDebug = AdvertMgr.getInst().getPropStr("DEBUG_MODE");
        Log.d(TAG, "isDebug="+ isDebug);
        if("1".equals(isDebug)){
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        s_logger = AppEventsLogger.newLogger(s_ctx);

        setLDU();
    }

    private static void setLDU() {
        // ENABLE_LDU defaults to 1, so LDU stays on unless the property is set to 0, which clears
        // all processing options.
        boolean open = SdkMgr.getInst().getPropInt("ENABLE_LDU", 1) != 0 ;
        if (open) {
            UniSdkUtils.i(TAG, "ENABLE_LDU：true");
            FacebookSdk.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
        } else {
            UniSdkUtils.i(TAG, "ENABLE_LDU：false");

            FacebookSdk.setDataProcessingOptions(new String[] {});
        }
    }

    public static void logEvent(String eventName, String val, Bundle bundle) {
        Log.d(TAG, "logEvent");
        Log.d(TAG, "eventName:" + eventName);
        Log.d(TAG, "eventValue:" + val);
        if (null!=bundle) {
            Log.d(TAG, "bundle:" + bundle.toString());
        }
        double valueToSum = 0;
        // A JSON string with no bundle becomes the parameters, and an optional FB_VALUE2SUM key
        // supplies the summed value. For example, {"level":"3","FB_VALUE2SUM":"9.9"} logs 9.9 with
        // {level=3}.
        if (null==bundle && JsonUtils.isJson(val)) {
            bundle = JsonUtils.jsonStringToBundle(val);
            if (bundle.containsKey("FB_VALUE2SUM")) {
                valueToSum = Double.valueOf(bundle.getString("FB_VALUE2SUM"));
            }
            setLDU();
            if(!passCmp()){
                UniSdkUtils.d(TAG, "CPM forbide logEvent");
                return;
            }
            s_logger.logEvent(eventName, valueToSum, delValue2Sum(bundle));
        } else {
            try {
                // Any other val is parsed as the summed value; a non-numeric string leaves it at
                // 0.
                valueToSum = Double.parseDouble(val);
            } catch (NumberFormatException e) {
            }
            setLDU();
            if(!passCmp()){
                UniSdkUtils.d(TAG, "CPM forbide logEvent");
                return;
            }
            s_logger.logEvent(eventName, valueToSum, bundle);
        }
    }

    /**
     * Modifies and returns the same bundle, so the caller's bundle loses FB_VALUE2SUM.
     */
    private static Bundle delValue2Sum(Bundle bundle) {
        if (bundle.containsKey("FB_VALUE2SUM")) {
            bundle.remove("FB_VALUE2SUM");
        }
        return bundle;
    }

    public static void handleLevel(String levelName) {
        Log.d(TAG, "handleLevel:" + levelName);
        setLDU();
        if(!passCmp()){
            UniSdkUtils.d(TAG, "CPM forbide logEvent");
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("fb_level", levelName);
        s_logger.logEvent("fb_mobile_level_achieved", 0, parameters);

    }

    public static void handleActivate() {
        Log.d(TAG, "handleActivate");
        setLDU();
        if(!passCmp()){
            UniSdkUtils.d(TAG, "CPM forbide logEvent");
            return;
        }
        s_logger.logEvent("fb_mobile_activate_app", 0, null);
    }

    public static void handleRegistration(Bundle parameters) {
        Log.d(TAG, "handleRegistration");
        setLDU();
        if(!passCmp()){
            UniSdkUtils.d(TAG, "CPM forbide logEvent");
            return;
        }
        s_logger.logEvent("fb_mobile_complete_registration", 0, parameters);
    }

    public static void handlePurchase(Double amount, Bundle parameters) {
        Log.d(TAG, "handlePurchase");
        setLDU();
        if(!passCmp()){
            UniSdkUtils.d(TAG, "CPM forbide logEvent");
            return;
        }
        s_logger.logEvent("fb_mobile_purchase", amount, parameters);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
        if (s_logger!=null) {        
            setLDU();
            if(!passCmp()){
                UniSdkUtils.d(TAG, "CPM forbide logEvent");
                return;
            }
            s_logger.logEvent("fb_mobile_activate_app", 0, null);
        }
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
        if(s_logger!=null) {
            setLDU();
            if(!passCmp()){
                UniSdkUtils.d(TAG, "CPM forbide logEvent");
                return;
            }
            // The flush is also gated by consent, so queued events stay unsent when passCmp fails.
            s_logger.flush();
        }
    }

    /**
     * CPM_cmp
     */
    public static boolean passCmp(){
        // Without FEATURE_HAS_CMP every event passes. With it, logging is allowed only when the
        // token s7 appears in the vendor list; an empty or missing list blocks.
        boolean hasCmp = SdkMgr.getInst().hasFeature("FEATURE_HAS_CMP");
        if(!hasCmp){
            return true;
        }
        String vendorlist = SdkMgr.getInst().getPropStr("NT_CMP_CONSENT_VENDOR_LIST");
        if (!TextUtils.isEmpty(vendorlist)) {
            for (String vendor : vendorlist.split("[^A-Za-z0-9_]+")) {
                if ("s7".equals(vendor)) {
                    return true;
                }
            }
        }
        return false;
    }
}
