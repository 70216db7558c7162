/*
 * Collects device, OS, locale, network and app facts for reporting, each through an independent
 * static method with no shared state. Methods that can fail catch the error, log it through
 * SdkUtils and return a fixed fallback (empty string, 0, "-1" or "10001") instead of throwing.
 * Several branch on Build.VERSION.SDK_INT to use the newer platform API where it exists and an
 * older one otherwise.
 */
package com.netease.mcount.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class DeviceInfo2 {

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /*
    *获取设备分辨率
    */
    public static String getResolution(Context context) {
        // Stays empty if the window service or display lookup throws; otherwise it holds the
        // default display's width by height in pixels, e.g. "1080x2340".
        String resolution = "";
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        } catch (Throwable e) {
            SdkUtils.logMessage("Device resolution cannot be determined");
        }
        return resolution;
    }

    /**
     * Returns true when su exists at /system/bin or /system/xbin and hasSetuidBit accepts its
     * listing; existence is checked first, so no process is started for a missing file.
     */
    public static boolean getRoot() {
        try {
            if (new File("/system/bin/su").exists() && hasSetuidBit("/system/bin/su")) {
                return true;
            }
            if (new File("/system/xbin/su").exists() && hasSetuidBit("/system/xbin/su")) {
                return true;
            }

        } catch (Exception e) {
            SdkUtils.handleError(e);
        }

        return false;
    }

    /**
     * Runs ls -l on the file and looks at the fourth character of the first output line, the
     * owner-execute position of the mode string, returning true for 's' or 'x'; e.g. "-rwsr-xr-x"
     * gives 's'. No output, output shorter than four characters, or an IOException gives false.
     */
    private static boolean hasSetuidBit(String fileName) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + fileName);

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lineOutput = in.readLine();
            if (lineOutput != null && lineOutput.length() >= 4) {
                char flagChar = lineOutput.charAt(3);
                return flagChar == 's' || flagChar == 'x';
            }
        } catch (IOException e) {
            SdkUtils.handleError(e);
        } finally {
            // The child process is destroyed in every case, so it does not linger after the first
            // line is read.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    /**
     * Returns the display density scale factor, such as 3.0 on a screen at three times the
     * baseline density, not a raw dots-per-inch value.
     */
    public static float getDpi(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getFont(Context context) {
        return "";
    }

    /**
     * On API 9 and later this returns the package's lastUpdateTime, otherwise firstInstallTime,
     * both in milliseconds since the epoch; 0 is returned if the package lookup fails.
     */
    public static long getInstallTime(Context context) {
        long lastUpdateTime = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                lastUpdateTime = packageInfo.lastUpdateTime;
            } else {
                lastUpdateTime = packageInfo.firstInstallTime;
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return lastUpdateTime;
    }

    public static String getOs() {
        return "Android";
    }

    /**
     * Joins language and country with a dash, e.g. "zh-CN"; an empty country gives a trailing dash
     * such as "en-". From API 24 it takes the first entry of the default LocaleList.
     */
    public static String getOsLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /* 检测VPN状态 */
    public static String getVpn(Context context) {

        // Three-state result: "1" means a VPN is active, "0" means none is, and "-1" means unknown
        // because the permission is missing or the query threw.
        String retContent = "-1";

        if (!SdkUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return retContent;
        }
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isVpnConnected = false;
        try {
            // From API 23 the active network's capabilities are checked for the VPN transport; a
            // null capabilities object counts as no VPN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.net.Network activeNetwork = conn.getActiveNetwork();
                NetworkCapabilities networkCapabilities = conn.getNetworkCapabilities(activeNetwork);
                isVpnConnected = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                // On older versions, a null NetworkInfo for the VPN type throws here and leaves
                // the result at "-1".
                isVpnConnected = netInfo.isConnectedOrConnecting();
            }
            retContent = isVpnConnected ? "1" : "0";
        } catch (Exception e) {
            SdkUtils.logMessage("VPN status unknown");
        }

        return retContent;
    }

    /**
     * Uses the process default Locale, which the app can change with Locale.setDefault, so the
     * result can differ from getOsLanguage on API 24 and later.
     */
    public static String getAppLanguage() {
        Locale locale = Locale.getDefault();
        String retStr = locale.getLanguage() + "-" + locale.getCountry();
        return retStr;
    }

    /*
      *  运营商数据
      */
    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        String carrier = "";

        // Devices with no phone radio report nothing; CDMA phones use the SIM operator code and
        // others the registered network operator code, both given as MCC plus MNC strings.
        if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                carrier = telephonyManager.getSimOperator();
            } else {
                carrier = telephonyManager.getNetworkOperator();
            }
        }

        // Null and empty operator values both end as the empty string.
        if (TextUtils.isEmpty(carrier)) {
            SdkUtils.logMessage("No carrier found");
            carrier = "";
        }
        return carrier;
    }

    /**
     * Reads the system font scale by reflection through
     * ActivityManagerNative.getDefault().getConfiguration(), copying it into a fresh
     * Configuration; any reflection failure is logged and 0 is returned, so 0 means unknown rather
     * than a real scale.
     */
    public static float getFontSize() {
        float fontScale = 0;
        try {
            String activityManagerNative = "android.app.ActivityManagerNative";
            Class<?> activityManagerNativeClz = Class.forName(activityManagerNative);
            Object activityManagerNatObj = activityManagerNativeClz.getMethod("getDefault").invoke(activityManagerNativeClz);
            Object configurationInfo = activityManagerNatObj.getClass().getMethod("getConfiguration").invoke(activityManagerNatObj);
            Configuration configuration = new Configuration();
            configuration.updateFrom((Configuration) configurationInfo);
            fontScale = configuration.fontScale;
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return fontScale;
    }

    public static String getNetworkType(Context context) {
        // Result codes: "10001" for no usable network, "10000" for Wi-Fi, and otherwise the active
        // network's subtype number as a string.
        String connType = "10001";
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return connType;
        }

        NetworkInfo info = null;
        try {
            info = connMgr.getActiveNetworkInfo();
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }

        if (info == null || !info.isAvailable()) {
            return "10001";
        }
        // if wifi is connected treat it as the default type
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi that is connected or connecting wins even if mobile data is also up.
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return "10000";
            }
        }

        // if data connection is on return it's subtype (mobile)
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                // The subtype comes from the active network info, not from the mobile NetworkInfo
                // checked above.
                connType = String.valueOf(info.getSubtype());
                return connType;
            }
        }
        // Reached when neither Wi-Fi nor mobile is connected or connecting, even though some
        // active network is available.
        return "10001";
    }

    public static String getClientInfo(Context context) {
        String userAgent = "";
        try {
            // WebSettings.getDefaultUserAgent exists from API 17; earlier versions and failures
            // return the empty string.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                userAgent = WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }

        return userAgent;
    }
}
