/*
 * Holds the library version and a user-agent string combining it with the device's Android
 * release.
 */
package com.dev.downloader.constant;

import android.os.Build;

public class Version {
    public static final String value = "3.4.7"; //如果要升级版本，从这里改就好了
    public static final String UA = "Orbit/" + Version.value + " (android " + Build.VERSION.RELEASE+")";
}
