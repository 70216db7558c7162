/*
 * Routes extend-function calls by method id to handler classes and passes lifecycle events to all
 * of them. On first use the singleton loads each listed class from this package by reflection and
 * creates it with its no-argument constructor. It then maps every id from that handler's
 * getMethodIds to the instance. extendFunc looks the id up and forwards the call, while onResume
 * and onActivityResult go to every loaded handler.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class ExtendFuncManager {

    /**
     * These are simple class names in com.netease.ntunisdk.extend. A name that fails to load or
     * instantiate is printed and skipped, so the other handlers still register.
     */
    private static final String[] CLASSES_NAME = {  "GotoPermission",
                                                    "RestartApp",
                                                    "HasPackageInstalled",
                                                    "AppStoreComment",
                                                    "MediaFileSelector",
                                                    "GameMode",
                                                    "BatteryInfo",
                                                    "HotspotInfo",
                                                    "BaseSupportDeviceInfo",
                                                    "NetworkCardInfo",
                                                    "NetworkCardManager"};

    private static ExtendFuncManager instance;

    /**
     * Builds the manager lazily on the first call; later calls return the same instance.
     */
    public static ExtendFuncManager getInstance() {
        if(null == instance) {
            instance = new ExtendFuncManager();
        }
        return instance;
    }

    private final HashMap<String, ExtendFuncInterface> methodIdMap = new HashMap<>();
    private final HashSet<ExtendFuncInterface> instSet = new HashSet<>();

    private ExtendFuncManager() {
        for(String className : CLASSES_NAME) {
            className = "com.netease.ntunisdk.extend." + className;
            try {
                // The reflected instance is separate from any singleton a handler may keep for
                // itself.
                ExtendFuncInterface efi = (ExtendFuncInterface) getClass().getClassLoader().loadClass(className).newInstance();
                if(efi.getMethodIds() != null) {
                    for (String mid : efi.getMethodIds()) {
                        // If two handlers claim the same id, the one loaded later in CLASSES_NAME
                        // wins.
                        methodIdMap.put(mid, efi);
                    }
                    // Handlers that return null ids are neither routed to nor sent lifecycle
                    // events.
                    instSet.add(efi);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        // The key lookup is case-sensitive; an empty or unregistered id is dropped with no
        // callback.
        if (methodIdMap != null && !TextUtils.isEmpty(s) && methodIdMap.containsKey(s)) {
            methodIdMap.get(s).extendFunc(s, jsonObject, sdkBase, context);
        }
    }

    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
        if (methodIdMap != null && !TextUtils.isEmpty(s) && methodIdMap.containsKey(s)) {
            methodIdMap.get(s).extendFunc(s, jsonObject, sdkBase, context, objects);
        }
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
        for (ExtendFuncInterface mfi : instSet) {
            mfi.onActivityResult(requestCode, resultCode, data, sb, context);
        }
    }

    public void onResume(SdkBase sb, Context context) {
        for (ExtendFuncInterface mfi : instSet) {
            mfi.onResume(sb,context);
        }
    }


    public interface ExtendFuncInterface {

        void onResume(SdkBase sdkBase, Context context);

        void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context);

        void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects);

        void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context);

        String[] getMethodIds();
    }

}
