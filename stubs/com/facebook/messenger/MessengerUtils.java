// Stands in for facebook-messenger's com.facebook.messenger.MessengerUtils (no registry serves facebook-messenger):
// sends the media to the Messenger app for a result, or opens Messenger in the Play Store when it is not installed.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.FacebookSdk;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    private static final int PROTOCOL_VERSION_20150314 = 20150314;

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        try {
            activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
            } catch (Exception ex) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
            }
            return;
        }
        // Sends without first asking Messenger which protocol versions it supports, unlike the
        // real MessengerUtils, which opens the Play Store when this version is missing.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setPackage(PACKAGE_NAME);
        shareIntent.putExtra(Intent.EXTRA_STREAM, params.uri);
        shareIntent.setType(params.mimeType);
        shareIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", PROTOCOL_VERSION_20150314);
        shareIntent.putExtra("com.facebook.orca.extra.APPLICATION_ID", FacebookSdk.getApplicationId());
        activity.startActivityForResult(shareIntent, requestCode);
    }
}
