/*
 * Groups device and app helpers: language handling for activities and string lookups, permission
 * and storage checks, manifest meta-data, time zone and timestamp strings, email masking and
 * validation, system property reads, age arithmetic and a connectivity check. The shared state is
 * the JVM default Locale. getLocale sets it to the SDK language, release resets it to the
 * application configuration's locale, and the synchronized string getters save it on entry and
 * restore it on exit. Most helpers catch exceptions and return a fallback instead of throwing.
 */
package com.netease.mpay.oversea.h.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtil {

    /**
     * Does nothing for a null or finishing activity. The activity's Configuration object is
     * changed in place and then applied to the base context's resources.
     */
    public static void applyLocale(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Configuration config = activity.getResources().getConfiguration();
        // getLocale also installs this locale as the JVM default.
        Locale locale = getLocale();
        if (locale == null) return;
        if (Build.VERSION.SDK_INT > 17) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns any meta-data value as text, e.g. an integer entry 5 comes back as "5". A missing
     * key, an absent meta-data bundle (its exception is caught) or a failed package lookup gives
     * null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get(key);
            if (value == null) return null;
            return String.valueOf(value);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * True only when write-external-storage is granted and external storage is mounted; any
     * throwable counts as false.
     */
    public static boolean hasStoragePermission(Context context) {
        try {
            return (NetworkUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        } catch (Throwable ignored) {

        }
        return false;
    }

    public static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Raw UTC offset in whole seconds, ignoring daylight saving, e.g. UTC+8 gives "28800" and
     * UTC-5 gives "-18000".
     */
    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        return "" + tz.getRawOffset() / 1000;
    }

    /**
     * Resets the JVM default locale to the application context's configured locale, which on API
     * 24+ is the first entry of its locale list. Failures are ignored.
     */
    public static void release(Activity activity) {

        if (activity == null) return;

        try {
            Context appContext = activity.getApplicationContext();
            Configuration conf = appContext.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale.setDefault(conf.getLocales().get(0));
            } else {
                Locale.setDefault(conf.locale);
            }
        } catch (Throwable t) {

        }

    }

    /**
     * Returns the Locale for the SDK's current language and also makes it the JVM default, a
     * global side effect.
     */
    public static Locale getLocale() {
        GameLanguage language = SdkContext.getInstance().getLanguage();
        Locale newLocale = toLocale(language);
        Locale.setDefault(newLocale);
        return newLocale;
    }

    /**
     * A null language falls back to English.
     */
    private static Locale toLocale(GameLanguage language) {
        if (language == null) {
            language = GameLanguage.EN;
        }
        return new Locale(language.getLanguage(), language.getRegion());
    }

    public static String getTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHMMSS");
        Date date = new Date();
        String createTime;
        try {
            createTime = simpleDateFormat.format(date.getTime());
        } catch (Exception ignored) {
            // If formatting fails, the epoch milliseconds are returned instead, so the result is
            // never null.
            createTime = "" + System.currentTimeMillis();
        }
        return createTime;
    }

    public static class ErrorChecker {

        /**
         * True only when the context and connectivity service exist and the active network is both
         * available and connected.
         */
        public static boolean check(Context context) {
            if (context == null) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
    }

    /**
     * Copies the configuration so the context's own stays untouched. On API 17+ a configuration
     * context supplies the localized resources, and older builds construct a Resources over the
     * same assets and display metrics. A null language returns the context's resources unchanged.
     */
    private static Resources getLocalizedResources(Context context, GameLanguage language) {

        if (language == null) {
            return context.getResources();
        }

        Locale locale = toLocale(language);
        Resources resources = context.getResources();
        Configuration conf = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            context = context.createConfigurationContext(conf);
            resources = context.getResources();
        } else {
            conf.locale = locale;
            resources = new Resources(context.getAssets(), resources.getDisplayMetrics(), conf);
        }

        return resources;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static String maskEmail(String email) {

        if (TextUtils.isEmpty(email)) {
            return email;
        }

        String[] emails = email.split("@");

        if (emails.length != 2) {
            return email;
        }

        int len = emails[0].length();
        if (len <= 5) {
            emails[0] = emails[0].substring(0, 1) + "***";
        } else if (len <= 8) {
            emails[0] = emails[0].substring(0, 3) + "***";
        } else {
            emails[0] = emails[0].substring(0, 3) + "***" + emails[0].substring(len - 3, len);
        }

        email = emails[0] + "@" + emails[1];

        return email;

    }

    /**
     * Tries the plugin's dynamic string first and falls back to resources localized to the SDK
     * language when that string is null or empty; any exception yields "". Class-level locking
     * keeps concurrent calls from interleaving their save and restore of the default locale.
     */
    public synchronized static String getString(Context context, int resId) {

        if (context == null) return "";

        Locale localBefore = Locale.getDefault();

        try {
            String result = PluginHelper.getDynamicString(context, resId);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            Resources resources = getLocalizedResources(context, SdkContext.getInstance().getLanguage());
            return resources.getString(resId);
        } catch (Exception e) {

        } finally {
            if (localBefore != null) {
                Locale.setDefault(localBefore);
            }
        }
        return "";
    }

    /**
     * Follows the same order as getString, but the dynamic string serves as a String.format
     * pattern and the resource string receives the same arguments. A mismatch between pattern and
     * arguments ends in the catch and returns "".
     */
    public synchronized static String getFormattedString(Context context, int resId, Object... formatArgs) {

        if (context == null) return "";

        Locale localBefore = Locale.getDefault();
        try {
            String pattern = PluginHelper.getDynamicString(context, resId);
            if (!TextUtils.isEmpty(pattern)) {
                return String.format(pattern, formatArgs);
            }
            Resources resources = getLocalizedResources(context, SdkContext.getInstance().getLanguage());
            return resources.getString(resId, formatArgs);
        } catch (Exception e) {

        } finally {
            if (localBefore != null) {
                Locale.setDefault(localBefore);
            }
        }
        return "";
    }

    public synchronized static String getLocalizedStringOrDefault(Context context, int resId, String defaultString) {

        if (context == null) return "";

        Locale localBefore = Locale.getDefault();
        String result;
        try {
            Resources resources = getLocalizedResources(context, SdkContext.getInstance().getLanguage());
            // defaultString is passed as the format argument of the resource string, so it appears
            // only where that pattern places it; an unknown resId throws and the method returns
            // "".
            result = resources.getString(resId, defaultString);
            return result;
        } catch (Exception e) {

        } finally {
            if (localBefore != null) {
                Locale.setDefault(localBefore);
            }
        }
        return "";
    }

    /**
     * Apps targeting API 23+ use ContextCompat, all others PermissionChecker; any exception counts
     * as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {

        try {
            int result;

            if (getTargetSdkVersion(context) >= 23) {

                result = ContextCompat.checkSelfPermission(context, permission);

            } else {

                result = PermissionChecker.checkSelfPermission(context, permission);

            }

            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns 0 when package info cannot be read, which routes hasPermission to the
     * PermissionChecker branch.
     */
    private static int getTargetSdkVersion(Context context) {

        int targetSDK = 0;

        try {

            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;

            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            targetSDK = packageInfo.applicationInfo.targetSdkVersion;

        } catch (PackageManager.NameNotFoundException ex) {
            Logger.log(ex);
        } catch (Exception ex) {
            Logger.log(ex);
        }

        return targetSDK;
    }

    public static boolean isValidEmail(String email) {

        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String pattern = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
        Pattern emailPattern = Pattern.compile(pattern);
        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Reads the property through reflection on the hidden SystemProperties.getInt; every failure
     * is logged and yields defaultValue.
     */
    public static int getSystemPropertyInt(String key, int defaultValue) {
        int ret = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            ret = (Integer) get.invoke(null, key, defaultValue);
        } catch (SecurityException e) {
            Logger.log(e);
        } catch (NoSuchMethodException e) {
            Logger.log(e);
        } catch (ClassNotFoundException e) {
            Logger.log(e);
        } catch (IllegalAccessException e) {
            Logger.log(e);
        } catch (IllegalArgumentException e) {
            Logger.log(e);
        } catch (InvocationTargetException e) {
            Logger.log(e);
        } catch (Throwable t) {
            Logger.log(t);
        }
        return ret;
    }

    public static int calculateAge(int year, int month, int day) {
        Date now = Calendar.getInstance().getTime();
        int age;

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int currentYear = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added to match the caller's 1-based month.
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        // Starts from the year difference plus one and subtracts one when the current month is
        // earlier than the given month, or is the same month with the day on or before the given
        // day. For example, month 6, day 15, evaluated on that same month and day 24 years later,
        // gives 24.
        age = currentYear - year + 1;

        if (currentMonth < month) {
            age--;
        }
        else if (currentMonth == month) {
            if (currentDay <= day) {
                age--;
            }
        }
        return age;
    }
}
