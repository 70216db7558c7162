/*
 * Lets Unity code reach AdvertMgr. It loads the UnityPlayer class by reflection and reads its
 * static currentActivity field to initialise the AdvertMgr singleton. trackEvent parses a JSON
 * object of channel details and makes one AdvertMgr.trackEvent call per key, each with the same
 * event type and parameter bundle. trackEvent calls AdvertMgr.getInst() directly, so it does not
 * run the initialisation done in getInst here.
 */
package com.netease.advertSdk.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertU3d {

    private static final String TAG = "AdvertU3d";

    private static Class<?> unityPlayClass = null;
    private static AdvertU3d instU3d;

    private static AdvertMgr inst;

    /**
     * The class is looked up once and then cached. Outside a Unity player this throws
     * ClassNotFoundException.
     */
    private static Class<?> getUnityPlayerClass() throws ClassNotFoundException {
        if (null == unityPlayClass) {
            unityPlayClass = Class.forName("com.unity3d.player.UnityPlayer");
        }
        return unityPlayClass;
    }

    public static AdvertU3d getInstU3d() {
        if (null == instU3d) {
            instU3d = new AdvertU3d();
        }
        return instU3d;
    }

    /**
     * The first call initialises AdvertMgr with Unity's current activity. destroyInst clears only
     * this cache, so the next call runs init again.
     */
    public static AdvertMgr getInst() throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException, ClassNotFoundException {
        if (inst == null) {
            UniSdkUtils.i(TAG, "AdvertU3d init!");
            Class<?> unityclass = getUnityPlayerClass();
            Context act = (Context) unityclass.getField("currentActivity").get(null);
            AdvertMgr.getInst().init(act);
            inst = AdvertMgr.getInst();
        }
        return inst;
    }

    public static void destroyInst() {
        UniSdkUtils.i(TAG, "AdvertU3d destroy!");
        inst = null;
    }

    public static void trackEvent(String eventType, String chnlDtl) {
        trackEvent(eventType, chnlDtl, "");
    }

    /**
     * An empty chnlDtl logs an error and tracks nothing. An invalid params string makes
     * jsonStringToBundle return null, and that null is passed on as the bundle.
     */
    public static void trackEvent(String eventType, String chnlDtl, String params) {
        if (TextUtils.isEmpty(chnlDtl)) {
            UniSdkUtils.e(TAG, "chnlDtl is null");
            return;
        }

        Bundle bParams = new Bundle();
        if (!TextUtils.isEmpty(params)) {
            bParams = JsonUtils.jsonStringToBundle(params);
        }
        UniSdkUtils.d(TAG,"=====AdvertU3d.trackEvent");
        try {
            // For example, chnlDtl {"af":"x","fb":"y"} makes two calls:
            // (eventType,"af","x",bParams) and (eventType,"fb","y",bParams). Malformed chnlDtl
            // only prints the stack trace.
            JSONObject jsonObject = new JSONObject(chnlDtl);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                Object dtlValue = jsonObject.get(key);
                UniSdkUtils.d(TAG,"param : " + dtlValue.toString());
                AdvertMgr.getInst().trackEvent(eventType, key, dtlValue.toString(), bParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
