/*
 * Static entry point that posts start, stop and purchase events. init builds the shared context
 * from the application context, the app id, the options and a phase read from manifest meta-data,
 * then registers an online manager with it. The other public methods pass events, the user id and
 * purchase calls to that context; before init they do nothing except log an error. init and
 * getContext share the class lock, so callers see the context that init stored.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class GrowthyManager {
    private static final String TAG = "GrowthyManager";
    // manifest meta-data choosing the phase (REAL or SANDBOX); REAL when absent
    private static final String META_PHASE = "com.linecorp.growthy.Phase";

    private static GrowthyContext sContext;

    public enum GrowthyPhase {
        REAL, SANDBOX
    }

    public enum GrowthyLoggingOption {
        DEFAULT, PURCHASE_NONE, PURCHASE_ONLY, PURCHASE_ALL
    }

    public enum LoginType {
        BEFORE_LOGIN, LINE_LOGIN, OTHER_LOGIN
    }

    public static synchronized void init(Context context, String appId, boolean trackAllUser, GrowthyLoggingOption loggingOption) {
        // REAL stays the phase when the meta-data is absent or names no enum constant; valueOf is
        // case-sensitive, so a lowercase sandbox also falls back to REAL.
        GrowthyPhase phase = GrowthyPhase.REAL;
        String phaseName = getMetaData(context, META_PHASE);
        if (phaseName != null) {
            try {
                phase = GrowthyPhase.valueOf(phaseName);
            } catch (IllegalArgumentException e) {
                GLog.e(TAG, "unknown phase : " + phaseName);
            }
        }
        GLog.d(TAG, "init appId : " + appId + " / phase : " + phase + " / track all user : " + trackAllUser + " / logging option : " + loggingOption);
        // Each call replaces the previous context and registers a new online manager on it.
        sContext = new GrowthyContext(context.getApplicationContext(), appId, phase, trackAllUser, loggingOption);
        sContext.registerGrowthyManager(new GrowthyOnlineManager());
    }

    /**
     * Turns debug and info output on or off for every GLog caller in this package.
     */
    public static void enableDebuggingLog(boolean enable) {
        GLog.setDebug(enable);
    }

    public static void start() {
        GrowthyContext context = getContext();
        if (context != null) {
            context.postGrowthyEvent(new GrowthyStartEvent());
        }
    }

    public static void stop() {
        GrowthyContext context = getContext();
        if (context != null) {
            context.postGrowthyEvent(new GrowthyStopEvent());
        }
    }

    public static void setUserId(String userId, LoginType loginType) {
        GrowthyContext context = getContext();
        if (context != null) {
            context.setUserId(userId, loginType);
        }
    }

    public static void enquePurchaseEvent(JSONObject purchaseEvent) {
        GrowthyContext context = getContext();
        if (context != null) {
            context.enquePurchaseObject(purchaseEvent);
        }
    }

    public static void flushPurchaseQueue() {
        GrowthyContext context = getContext();
        if (context != null) {
            context.flushPurchaseQueue();
        }
    }

    /**
     * Synchronized with init, so a context stored on one thread is visible to callers on other
     * threads.
     */
    private static synchronized GrowthyContext getContext() {
        if (sContext == null) {
            GLog.e(TAG, "GrowthyManager is not initialized. call init first.");
        }
        return sContext;
    }

    static String getMetaData(Context context, String key) {
        try {
            // Meta-data values may be numbers or booleans, so any value is turned into text with
            // String.valueOf; a missing bundle or key yields null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
