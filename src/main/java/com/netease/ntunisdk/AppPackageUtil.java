/*
 * Maps lower-cased app names from PackageTable to their package lists and asks PackageManager
 * whether any of those packages is installed. init must run before hasPlatformInstalled can find a
 * name; unknown names give false. The map is guarded by its own lock.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Which of the apps in PackageTable are on the device, by package or by platform name (hasPlatform). */
class AppPackageUtil {
    private static final String TAG = "UniSDK share_compat";

    /** platform name (lower case app name, e.g. "line") -> its packages */
    private static final Map<String, List<String>> sPlatforms = new HashMap<>();

    static void init(Context ctx) {
        synchronized (sPlatforms) {
            sPlatforms.clear();
            for (int i = 0; i < PackageTable.TABLE.size(); i++) {
                PackageTable.Row row = PackageTable.TABLE.valueAt(i);
                // Keys are lower-cased with Locale.US, so the mapping does not depend on the
                // device locale. The lookup does not lower-case its argument, and a later row with
                // the same name replaces an earlier one.
                sPlatforms.put(row.appName.toLowerCase(Locale.US), row.packages);
            }
        }
        UniSdkUtils.d(TAG, "AppPackageUtil init: " + sPlatforms.keySet());
    }

    static boolean hasPlatformInstalled(Context ctx, String platform) {
        List<String> packages;
        synchronized (sPlatforms) {
            // Only the map lookup holds the lock; the PackageManager calls run outside it.
            packages = sPlatforms.get(platform);
        }
        if (null == packages) {
            return false;
        }
        // Returns true at the first installed package, so a platform with two packages where only
        // the second is installed still gives true.
        for (String packageName : packages) {
            if (hasPackageInstalled(ctx, packageName)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasPackageInstalled(Context ctx, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is mapped to false.
            return null != ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
