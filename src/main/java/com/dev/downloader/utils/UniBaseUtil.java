/*
 * Gathers device and app details for reports. Device values come from the module manager's
 * extendFunc, called with a module name, a deviceInfo target and a JSON string naming the method.
 * setOnStart fills a ReportInfo with these values, the build constants, the SDK version and
 * channel, and the app's package name and external files path.
 */
package com.dev.downloader.utils;

import android.os.Build;

import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

public class UniBaseUtil {

    private static final String TAG = UniBaseUtil.class.getSimpleName();

    public static String getTransId() {
        return ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo", "{\"methodId\":\"getTransId\"}");
    }

    public static String getNetworkInfoJson() {
        return ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo",
                "{\"methodId\":\"getNetworkInfoJson\"}");
    }

    public static String getNetworkType() {
        return ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo",
                "{\"methodId\":\"getNetworkType\"}");
    }

    public static void setOnStart(ReportInfo info) {
        if (null == info) {
            return;
        }

        info.os_name = "android";
        info.mobile_type = Build.MODEL;
        info.os_ver = Build.VERSION.RELEASE;

        // If getTransId throws, udid and network_isp stay unset and the failure is ignored without
        // logging.
        try {
            info.transid = getTransId();
            info.udid = ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo",
                    "{\"methodId\":\"getUDID\"}");
            info.network_isp = "LawNotPermitted";
        } catch (Exception e) {
        }

        // These calls are outside any try, so an exception here goes to the caller and leaves the
        // later fields unset.
        info.network = getNetworkType();
        info.timezone = ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo", "{" +
                "\"methodId\":\"getTimeZone\"}");
        info.areazone = ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo", "{" +
                "\"methodId\":\"getAreaZone\"}");

        info.udt_ver = "3.4.7";

        try {
            info.unisdk_ver = SdkMgr.getBaseVersion();
            info.app_channel = SdkMgr.getInst().getAppChannel();
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }

        // getExternalFilesDir can return null, for example when shared storage is unavailable. The
        // resulting exception is caught and logged, and bundleid keeps any value already set.
        try {
            info.bundleid = ContextRef.getInstance(null).get().getPackageName();
            info.appExtPath = ContextRef.getInstance(null).get().getExternalFilesDir(null)
                    .getPath();
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
    }

    public static boolean isUniSdkDebugOn() {
        boolean uniDebugOn = false;
        try {
            // Catching Throwable also covers linkage errors when the class is absent, in which
            // case false is returned.
            uniDebugOn = UniSdkUtils.isDebug;
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
        return uniDebugOn;
    }
}
