/*
 * Loads a plugin APK from disk into a PluginInfo that the rest of the plugin core uses in place of
 * an installed package. loadPlugin reads the archive's package metadata. It then builds, in order,
 * a PluginContext bound to the host context, a PluginResources over a fresh AssetManager pointed
 * at the APK, a DexClassLoader for its code, and MD5 fingerprints of its signing certificates. The
 * host Context given to the constructor supplies private directories, the base configuration and
 * the host resources used as fallback.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.ReflectUtil;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final public class PluginParser {

    private static final String TAG = "PluginParser";
    /**
     * Supplies private directories, display metrics and configuration for every plugin loaded
     * through this parser.
     */
    private final Context mHostContext;

    public PluginParser(Context context) {
        this.mHostContext = context;
    }

    /**
     * contextNow is used only for its PackageManager. The new PackageInfo keeps just the
     * application info, name, versions and an empty permission array, so nothing else parsed from
     * the archive is carried into the plugin.
     */
    public PluginInfo loadPlugin(Context contextNow, File dexFile, PluginLanguage language) {

        PackageInfo packageInfo = contextNow.getPackageManager().getPackageArchiveInfo(dexFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        PluginInfo plugin = new PluginInfo();
        plugin.mPackageInfo = new PackageInfo();
        plugin.mPackageInfo.applicationInfo = packageInfo.applicationInfo;
        // sourceDir is written on the ApplicationInfo object taken from the parsed archive,
        // pointing it at the given file path.
        plugin.mPackageInfo.applicationInfo.sourceDir = dexFile.getAbsolutePath();
        plugin.mPackageInfo.packageName = packageInfo.packageName;
        plugin.mPackageInfo.versionCode = packageInfo.versionCode;
        plugin.mPackageInfo.versionName = packageInfo.versionName;
        plugin.mPackageInfo.permissions = new PermissionInfo[] {};

        plugin.mPluginContext = new PluginContext(mHostContext, plugin);
        plugin.mResources = createResources(dexFile, packageInfo.packageName, language);
        // The asset manager is read back from the resources, so createResources must run first; it
        // is the instance created for this APK.
        plugin.mAssetManager = plugin.mResources.getAssets();
        plugin.mClassLoader = createClassLoader(dexFile);
        plugin.mSignatures = getApkSignatures(dexFile);

        return plugin;
    }

    /**
     * Collects the hex MD5 of each certificate that signed AndroidManifest.xml. The list is empty
     * when the file is missing, the entry is absent or unsigned, or an Exception or Throwable is
     * thrown before any certificate is added; a failure partway through the loop returns what was
     * collected so far.
     */
    private ArrayList<String> getApkSignatures(File apkFile) {
        ArrayList<String> signList = new ArrayList<>();
        if (!apkFile.exists()) {
            return signList;
        }

        final String android_anifest = "AndroidManifest.xml";
        try {
            JarFile jarfile = new JarFile(apkFile);
            JarEntry jarEntry = jarfile.getJarEntry(android_anifest);
            if(jarEntry != null) {
                // the entry must be read before its certificates become available
                byte[] readBuffer = new byte[2048];
                InputStream is = jarfile.getInputStream(jarEntry);
                int returnCode = is.read(readBuffer, 0, readBuffer.length);
                PluginLogger.detail("checkSignature read returnCode : " + returnCode);

                is.close();
                // An unsigned entry gives null here, leaving the list empty.
                Certificate[] certs = jarEntry.getCertificates();
                if (certs != null) {
                    for (Certificate cert : certs) {
                        byte[] bytes = cert.getEncoded();
                        if (bytes != null) {
                            PluginLogger.detail("skin signature: " + SkinUtils.hexBytesToString(SkinUtils.md5(bytes)));
                            // One string per certificate, computed from its encoded form, so an
                            // APK signed with two certificates yields two entries.
                            signList.add(SkinUtils.hexBytesToString(SkinUtils.md5(bytes)));
                        }
                    }
                }
            }

        } catch (Exception e) {
            PluginLogger.detail("skin checkSignature throw Exception");
            PluginLogger.logStackTrace(e);
        }catch (Throwable e){
            PluginLogger.detail("skin checkSignature throw Throwable");
            PluginLogger.logStackTrace(e);
        }
        PluginLogger.detail("skin checkSignature:false");
        return signList;
    }

    /**
     * Optimized dex goes to the host's private "dex" directory and native libraries are searched
     * in its private "valibs" directory. The parent is the loader that defined Context, not the
     * host application's loader, so delegation reaches platform classes rather than host classes.
     */
    private ClassLoader createClassLoader(File apk) {
        File fileDir = mHostContext.getDir("dex", Context.MODE_PRIVATE);
        File libDir = mHostContext.getDir("valibs", Context.MODE_PRIVATE);

        return new DexClassLoader(apk.getAbsolutePath(), fileDir.getAbsolutePath(), libDir.getAbsolutePath(), Context.class.getClassLoader());
    }

    /**
     * The configuration is a copy, so the locale override leaves the host's Configuration
     * untouched; only a non-null language with a non-null locale changes it. The PluginResources
     * gets the host application's resources as fallback, skin mapping on and dynamic text off.
     */
    private Resources createResources(File apk, String packageName, PluginLanguage language) {
        Resources hostResources = mHostContext.getResources();
        AssetManager assetManager = createAssetManager(apk);
        Configuration config = new Configuration(hostResources.getConfiguration());
        Resources contextResource = mHostContext.getApplicationContext().getResources();
        if(language != null && language.getPluginLocale() != null) {
            if(Build.VERSION.SDK_INT > 17) {
                config.setLocale(language.getPluginLocale());
            } else {
                config.locale = language.getPluginLocale();
            }
        }
        return new PluginResources(contextResource, assetManager, hostResources.getDisplayMetrics(), config, packageName, true, false);
    }

    /**
     * The AssetManager constructor and addAssetPath are hidden from the public SDK, so both are
     * reached reflectively with the APK path; any exception is logged and null returned.
     */
    private AssetManager createAssetManager(File apk) {

        AssetManager assetManager;
        try {
            Class<AssetManager> cls = AssetManager.class;
            assetManager = cls.newInstance();
            ReflectUtil.invokeMethod(cls, assetManager, "addAssetPath", new Class[] { String.class },
                    apk.getAbsolutePath());
        } catch (Exception e) {
            PluginLogger.e(TAG, "createAssetManager Exception : " + e.getMessage());
            return null;
        }

        return assetManager;
    }
}
