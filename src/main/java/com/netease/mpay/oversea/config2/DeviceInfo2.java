/*
 * Snapshots the host app and device once, when built from an Activity: package, version code, API
 * levels, ABIs, hardware, brand, model, locale tag, time zone, Play Services status and app label.
 * Getters expose these values, getQrBitmap renders the app's own icon, and buildSystemInfo packs
 * the device fields into one JSON header value for requests. If the package lookup fails, the
 * constructor falls back to fixed defaults instead of failing.
 */
package com.netease.mpay.oversea.config2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.PlatformSupport;
import com.netease.mpay.oversea.widget.LogUtil2;

public class DeviceInfo2 {
    private String packageName;
    private String appName;
    private String versionCode;
    private int targetSdkVersion;
    /**
     * runtimeQ marks a device on API 29 or later and targetQ an app targeting 29 or later;
     * isAndroidQTarget needs both.
     */
    private boolean runtimeQ = false;
    private boolean targetQ = false;
    private boolean harmonyOs = false;
    private int sdkVersion;
    private String abi;
    private String hardware;
    private String brand;
    private String model;
    private String timezone;
    private String language;
    private int gmsStatus = 0;
    private Context context;

    DeviceInfo2(Activity activity) {
        // Only the application context is kept, so the object does not hold the Activity itself;
        // the Activity is used once more below for the Play Services check.
        this.context = activity.getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
            versionCode = String.valueOf(info.versionCode);
            String.valueOf(info.versionName);
            int targetSdk = targetSdkVersion = info.applicationInfo.targetSdkVersion;
            int SDK_INT = Build.VERSION.SDK_INT;
            runtimeQ = SDK_INT >= 29;
            targetQ = targetSdk >= 29;
            sdkVersion = SDK_INT;
            // SUPPORTED_ABIS needs API 21; Arrays.toString yields a bracketed list such as
            // "[arm64-v8a, armeabi-v7a]", while older devices report the single CPU_ABI value.
            if(SDK_INT >= 21){
                abi = Arrays.toString(Build.SUPPORTED_ABIS);
            }else{
                abi = Build.CPU_ABI;
            }
            hardware = Build.HARDWARE;
            brand = Build.BRAND;
            model = Build.MODEL;
            harmonyOs = isHarmonyOs();
            gmsStatus = PlatformSupport.getPlayServicesStatus(activity);
            try {
                // toLanguageTag needs API 21; older devices turn a form like "en_US" into "en-US".
                if(SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    language = Locale.getDefault().toLanguageTag();
                }else{
                    language = Locale.getDefault().toString().replace("_", "-");
                }
            }catch (Throwable ex){
                language = "";
            }
            try {
                timezone = TimeZone.getDefault().getID();
            }catch (Throwable ex1){
                timezone = "";
            }
        } catch (Exception ex) {
            packageName = "";
            versionCode = "";
            targetSdkVersion = 28;
            runtimeQ = true;
            sdkVersion = Build.VERSION.SDK_INT;
            abi = Build.CPU_ABI;
            hardware = Build.HARDWARE;
            brand = Build.BRAND;
            model = Build.MODEL;
            try {
                if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP){
                    language = Locale.getDefault().toLanguageTag();
                }else{
                    String lan = Locale.getDefault().toString();
                    language = (lan != null) ? lan.replace("_", "-") : "";
                }
            }catch (Throwable ex1){
                language = "";
            }
            try {
                timezone = TimeZone.getDefault().getID();
            }catch (Throwable ex1){
                timezone = "";
            }
        }
        try {
            // Read outside the main try so the label is attempted on both paths; the CharSequence
            // is cast to String, and any failure, including a failed cast, leaves an empty name.
            appName = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }catch (Exception ex){
            appName = "";
        }
    }

    public static Drawable loadAppIcon(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationInfo(pkgName, 0).loadIcon(pm);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws this app's own icon; a null icon or any drawing error yields null rather than an
     * exception.
     */
    public Bitmap getQrBitmap() {
        try {
            return drawableToBitmap(loadAppIcon(context, packageName));
        } catch (Throwable ex) {
            return null;
        }
    }

    public String getAppName() {
        return appName;
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public boolean isAndroidQTarget() {
        return runtimeQ && targetQ;
    }

    public boolean isHarmonyOs(){
        try {
            Class.forName("ohos.system.version.SystemVersion");
            return true;
        }catch (Throwable ex){
            return false;
        }
    }

    /**
     * Sizes the bitmap to the drawable's intrinsic size and uses RGB_565 only for opaque
     * drawables, ARGB_8888 otherwise. A drawable without an intrinsic size reports -1, which
     * createBitmap rejects with an exception.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width=drawable.getIntrinsicWidth();
        int height=drawable.getIntrinsicHeight();
        Bitmap bitmap= Bitmap.createBitmap(width,height,drawable.getOpacity()!= PixelFormat.OPAQUE? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(bitmap);
        drawable.setBounds(0,0,width,height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * system_name is "harmony" or "android" and the API level is sent as a string. Putting a null
     * value removes the key from a JSONObject, so unset fields are left out; if a put throws,
     * whatever was added so far is still returned.
     */
    public RequestParam buildSystemInfo(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("system_name",this.harmonyOs ? "harmony": "android");
            obj.put("system_version",this.sdkVersion + "");
            obj.put("instruction_architecture",this.abi);
            obj.put("cpu_model",this.hardware);
            obj.put("device_brand",this.brand);
            obj.put("device_model",this.model);
            obj.put("system_timezone",this.timezone);
            obj.put("system_lang",this.language);
            obj.put("gms_status", this.gmsStatus);
            obj.put("system_run_platform","a");
            String infoStr = obj.toString();
            LogUtil2.Logger.log("SYSTEM_INFO:" + infoStr);
            return new KeyValueParam("System-Info", infoStr);
        }catch (Exception ex){
            return new KeyValueParam("System-Info", obj.toString());
        }
    }
}
