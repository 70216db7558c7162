/*
 * Produces a device identifier for use before login. At class load it checks whether the
 * ModulesManager class exists and returns a non-empty UDID through its mpay deviceInfo function.
 * If so, every getDeviceId call forwards to that function. Otherwise the id is built locally from
 * the Android ID or the hardware serial, MD5-hashed, hex-encoded and kept in a static cache, with
 * permission and target-SDK checks gating access to the serial.
 */
package com.netease.mcount.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

public class DeviceIdUtil {
    /**
     * Computed once during class initialization, so the module check runs on first use of this
     * class and its result never changes for the process; a module that becomes ready later is not
     * picked up.
     */
    final static private boolean modulesUdidAvailable = isModulesUdidReady();

    /**
     * Holds the hashed local id after the first fallback computation; it stays null while the
     * module path is in use.
     */
    private static String cachedUdid;

    //用于登陆前的UDID获取
    public static String getDeviceId(Context context) {
        // The module result is not cached here, so each call goes through getDeviceInfo again.
        if (modulesUdidAvailable) {
            return getDeviceInfo("getUDID");
        }
        if (cachedUdid != null) {
            return cachedUdid;
        }

        String udidToCache = null;

        String _android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Accepts the Android ID only when it is non-empty, differs from one fixed excluded value
        // and has at least 15 characters; a 16-character id becomes "ANDROID_ID_4_LOGIN:" plus
        // that id before hashing.
        if (_android_id != null && !_android_id.equals("") && !_android_id.equals("9774d56d682e549c") && _android_id.length() >= 15) {
            udidToCache = "ANDROID_ID_4_LOGIN:" + _android_id;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // On API 9 and later a rejected Android ID falls back to the serial, which may itself
            // be null and then reach the placeholder below.
            String builSerialID = getSerialIdentifier(context);

            if (builSerialID != null) {
                udidToCache = "BUILD_SERIAL_4_LOGIN:" + builSerialID;
            }
        } else {
            // Below API 9 the raw Android ID is used without a prefix, and it may be null.
            udidToCache = _android_id;
        }

        if (udidToCache == null) {
            udidToCache = "NULL_ID_4_LOGIN: (null)";
        }

        // Hashing gives one output format whatever the source; getBytes uses the platform default
        // charset.
        cachedUdid = SdkUtils.bytesToHex(SdkUtils.md5(udidToCache.getBytes()));

        SdkUtils.logMessage("DeviceInfoCache getAndCacheUDID: " + cachedUdid);

        return cachedUdid;
    }

    /**
     * Asks the ModulesManager mpay deviceInfo extension for the value named by methodID, passed as
     * {"methodId": ...} JSON; any exception is reported and an empty string is returned, which
     * isModulesUdidReady treats as unavailable.
     */
    private static String getDeviceInfo(String methodID) {
        String ret = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", methodID);
            ret = ModulesManager.getInst().extendFunc("mpay", "deviceInfo", jsonObject.toString());
            SdkUtils.logMessage("DeviceInfoCache getDeviceInfo: " + methodID + " " + ret);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return ret;
    }

    public static boolean isModulesManagerPresent() {
        return SdkUtils.classExists("com.netease.ntunisdk.modules.api.ModulesManager");
    }

    private static boolean hasPermission(Context context, String permission) {
        boolean bret;
        try {
            int ret;

            // Picks the permission check by the app's target SDK; getTargetSdk returns 0 on
            // failure, which selects PermissionChecker.
            if (getTargetSdk(context) >= Build.VERSION_CODES.M) {
                ret = ContextCompat.checkSelfPermission(context, permission);
            } else {
                ret = PermissionChecker.checkSelfPermission(context, permission);
            }

            bret = (ret == PackageManager.PERMISSION_GRANTED);// 0和-1
        } catch (Exception e) {
            // Any failure during the check counts as not granted.
            bret = false;
        }
        return bret;
    }

    /**
     * Returns the serial only if it passes the filters below: at least 10 characters and not made
     * only of '0' characters. "0000000000" becomes empty once zeros are removed and is rejected,
     * as is any shorter value such as "ABC123".
     */
    @SuppressLint("MissingPermission")
    private static String getSerialIdentifier(Context context) {
        String serial;
        // From API 28 the serial requires READ_PHONE_STATE; earlier versions read the Build.SERIAL
        // field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            serial = getSerialIfPermitted(context);
        } else {
            serial = Build.SERIAL;
        }
        if (serial == null) {
            return null;
        }
        if (serial.length() < 10) {
            return null;
        }
        if (serial.replace("0", "").equals("")) {
            return null;
        }

        return serial;

    }

    /**
     * Reads targetSdkVersion from this app's own package info; returns 0 if the lookup throws.
     */
    private static int getTargetSdk(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ready only when the ModulesManager class can be loaded and a UDID query returns something
     * other than the empty string; the class check comes first so getDeviceInfo is not called when
     * the class is absent.
     */
    private static boolean isModulesUdidReady() {
        if (!isModulesManagerPresent()) {
            return false;
        }

        if ("".equals(getDeviceInfo("getUDID"))) {
            return false;
        }

        return true;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.P)
    private static String getSerialIfPermitted(Context context) {
        // Build.getSerial can throw when access is refused; that case, like a missing permission,
        // yields null.
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                return Build.getSerial();
            }
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }
}
