/*
 * Supplies device identifiers (IMEI, MAC address, a hashed UDID and the build serial), either by
 * forwarding each request to the modules manager's "deviceInfo" extension or by reading Android
 * system APIs. The static initializer decides once, at class load, which path to use by probing
 * "getUDID" through the module. When the module answers, every getter forwards each call and
 * caches nothing. Otherwise each getter reads the system and keeps the result in a static field
 * for later calls.
 */
package com.netease.ntunisdk.core.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.ntunisdk.core.logs.LoggingCore;
import com.netease.ntunisdk.core.others.Utils;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

public class DeviceInfoCache {
    public static final String MODULE_NOT_EXIST = "";
    /**
     * True only when the ModulesManager class is present and the probe returns something other
     * than MODULE_NOT_EXIST. Any exception during the query also yields that sentinel, so the flag
     * ends up false.
     */
    private static final boolean modulesReady;
    private static String imeiCache;
    private static String macAddrCache;
    private static String udidCache;
    static {
        if(isModulesManagerExist()) {
            String udid = queryModulesInfo("getUDID");
            modulesReady = !MODULE_NOT_EXIST.equals(udid);
        }
        else {
            modulesReady = false;
        }
    }

    @SuppressLint("HardwareIds")
    private static String readSystemSerial(Context context) {
        // On API 28 and above, Build.getSerial is read only with READ_PHONE_STATE granted. A
        // missing permission or a thrown exception gives null. Older releases return the
        // Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                boolean granted = Utils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

                if (granted) {
                    return Build.getSerial();
                }
            }
            catch (Exception ignored) {
            }

            return null;
        }

        return Build.SERIAL;
    }

    public static String getBuildSerial(Context context) {

        String serial = readSystemSerial(context);

        if (serial == null) {
            return null;
        }

        // Serials under 10 characters are rejected, so "12345" gives null.
        if (serial.length() < 10) {
            return null;
        }

        // A serial made only of zeros, such as "0000000000", is empty once its zeros are removed,
        // so it is rejected.
        if (serial.replace("0", "").equals("")) {
            return null;
        }

        return serial;
    }

    /**
     * Sends {"methodId": methodName} as JSON to extendFunc. Any exception is logged and turned
     * into MODULE_NOT_EXIST.
     */
    private static String queryModulesInfo(String methodName) {
        String result = MODULE_NOT_EXIST;

        try {
            JSONObject extra = new JSONObject();
            extra.put("methodId", methodName);
            result = ModulesManager.getInst().extendFunc("mpay", "deviceInfo", extra.toString());
            LoggingCore.detail("DeviceInfoCache getDeviceInfo: " + methodName + " " + result);
        }
        catch(Exception e) {
            LoggingCore.logStacktrace(e);
            result = MODULE_NOT_EXIST;
        }

        return result;
    }

    /**
     * Never returns null. A missing permission, a null device ID or an exception all give an empty
     * string.
     */
    private static String readImeiFromSystem(Context context) {
        String imei = null;

        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            if(Utils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                LoggingCore.detail("DeviceInfoCache getIMEIImpl from System API");

                imei = tm.getDeviceId();

                if(imei == null) {
                    imei = "";
                }
            }
        }
        catch(Exception e) {
            LoggingCore.logStacktrace(e);
        }

        if(imei != null) {
            return imei;
        }
        else {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        if(modulesReady) {
            return queryModulesInfo("getImei");
        }

        // Because readImeiFromSystem never returns null, the system is queried at most once, even
        // when that read fails.
        if(imeiCache == null) {
            LoggingCore.detail("DeviceInfoCache getIMEI");
            imeiCache = readImeiFromSystem(context);
        }

        return imeiCache;
    }

    @SuppressLint("MissingPermission")
    public static String getMacAddr(Context context) {
        if(modulesReady) {
            return queryModulesInfo("getMacAddress");
        }

        if(macAddrCache == null) {
            LoggingCore.detail("DeviceInfoCache getMacAddr");

            String addr = null;

            // The MAC address is read only below API 23 with ACCESS_WIFI_STATE granted. Otherwise
            // addr stays null, so macAddrCache stays null and the check runs again on every call.
            if(Build.VERSION.SDK_INT < 23 && Utils.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();

                if(wi != null) {
                    LoggingCore.detail("DeviceInfoCache getMacAddrImpl from System API");
                    addr = wi.getMacAddress();

                    if (addr == null) {
                        addr = "";
                    }
                }
            }

            macAddrCache = addr;
        }

        return macAddrCache;
    }

    public static String getUDID(Context context) {
        if(modulesReady) {
            return queryModulesInfo("getUDID");
        }

        if (udidCache != null) {
            return udidCache;
        }

        String idSrc = null;

        // Persistent ID 1 (ANDROID_ID)
        String android_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used only if it is non-empty, differs from the excluded constant and has
        // at least 15 characters. Failing that, the build serial is tried, then a fixed
        // placeholder.
        if (android_ID != null && !android_ID.equals("") && !android_ID.equals("9774d56d682e549c")) {
            if (android_ID.length() >= 15) {
                idSrc = "ANDROID_ID_4_LOGIN:" + android_ID;
            }
        }

        // Persistent ID 2 (Build.Serial)
        if (idSrc == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                String serial = getBuildSerial(context);

                if (serial != null) {
                    idSrc = "BUILD_SERIAL_4_LOGIN:" + serial;
                }
            }
        }

        // Non-persistent ID
        if (idSrc == null) {
            idSrc = "NULL_ID_4_LOGIN: (null)";
        }

        // The chosen source keeps its label prefix before hashing with MD5 and hex-encoding. Every
        // device that reaches the placeholder therefore gets the same UDID.
        byte[] digest = SecurityUtils.md5(idSrc.getBytes());
        udidCache = SecurityUtils.hexlify(digest);
        LoggingCore.detail("DeviceInfoCache getAndCacheUDID: " + udidCache);
        return udidCache;
    }

    /**
     * Tests for the class by name, so the static initializer calls ModulesManager only when the
     * class is installed.
     */
    public static boolean isModulesManagerExist() {
        return Utils.isClassInstalled("com.netease.ntunisdk.modules.api.ModulesManager");
    }
}
