/*
 * When the app to share to is missing, shows a long toast naming it and tries to open its store
 * page through a market: uri. If nothing handles that uri, it falls back to the Play Store web
 * page, and a failure there is only logged.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.ntunisdk.base.UniSdkUtils;

/** The app to share to is not on the device: say so and open its page in the store. */
class MarketJumper {
    private static final String TAG = "UniSDK share_compat";

    static void onNoAppInstalledProcess(Activity activity, String appName, String packageName) {
        UniSdkUtils.i(TAG, "no app installed: " + appName + " / " + packageName);
        // getIdentifier gives 0 when the app has no such string resource, which selects the
        // English fallback text below.
        int textId = activity.getResources().getIdentifier("ngshare_compat_app_not_installed", "string", activity.getPackageName());
        // A null or empty app name falls back to the package name in the message.
        String name = TextUtils.isEmpty(appName) ? packageName : appName;
        String text = textId == 0 ? name + " is not installed" : activity.getString(textId, name);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, "no market app: " + t.getMessage());
            openInBrowser(activity, packageName);
        }
    }

    private static void openInBrowser(Context ctx, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "no browser either: " + t.getMessage());
        }
    }
}
