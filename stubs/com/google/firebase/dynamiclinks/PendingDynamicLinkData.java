// Stands in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (firebase-dynamic-links, not served here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

/**
 * Holds one parsed link's target, click time, minimum version, redirect URI and UTM bundle;
 * getExtensions gives a new empty Bundle each call.
 */
public class PendingDynamicLinkData {
    private final Uri link;
    private final long clickTimestamp;
    private final int minimumAppVersion;
    private final Uri redirectUrl;
    private final Bundle utmParameters;

    PendingDynamicLinkData(Uri link, long clickTimestamp, int minimumAppVersion, Uri redirectUrl, Bundle utmParameters) {
        this.link = link;
        this.clickTimestamp = clickTimestamp;
        this.minimumAppVersion = minimumAppVersion;
        this.redirectUrl = redirectUrl;
        this.utmParameters = utmParameters;
    }

    public Uri getLink() {
        return link;
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }

    public Bundle getExtensions() {
        return new Bundle();
    }

    public int getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public Uri getRedirectUrl() {
        return redirectUrl;
    }

    public Bundle getUtmParameters() {
        return utmParameters;
    }
}
