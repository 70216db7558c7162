/*
 * Opens a URL in a Custom Tab. It first sends a prefetch hint through CustomTabsWarmer and then
 * takes that warmed session, which may be null. When the SDK channel id is non-empty, it limits
 * the tab to that browser package.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.widget.LogUtil2;

public class BrowserLauncher {

    private Uri uri;

    public BrowserLauncher(String url) {
        uri = Uri.parse(url);
    }

    /**
     * Returns false only when launchUrl throws ActivityNotFoundException, for example when no
     * installed app handles the URL or the pinned package is absent. Otherwise it returns true.
     */
    public boolean launchBrowser(Activity activity) {
        String packageId = SdkContext.getInstance().getChannelId();
        // Must run before takeSession: that call clears the shared session, so the prefetch hint
        // has to go into it first.
        CustomTabsWarmer.mayLaunchUrl(uri);
        CustomTabsSession session = CustomTabsWarmer.takeSession();
        CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
                .setUrlBarHidingEnabled(true)
                .setInstantAppsEnabled(true)
                .setShowTitle(false)
                .build();
        if (!TextUtils.isEmpty(packageId)) {
            LogUtil2.Logger.log("open browser:" + packageId);
            intent.intent.setPackage(packageId);
        }
        try {
            intent.launchUrl(activity, uri);

        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
