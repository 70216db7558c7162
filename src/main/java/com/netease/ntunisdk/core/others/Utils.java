/*
 * Helpers that check a runtime permission of this process and whether a class can be loaded.
 */
package com.netease.ntunisdk.core.others;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class Utils {
    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        // Before API 23 permissions are granted at install, so true comes back without a check.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isClassInstalled(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
