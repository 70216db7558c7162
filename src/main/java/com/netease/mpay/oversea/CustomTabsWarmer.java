/*
 * Keeps the Custom Tabs client handed to onCustomTabsServiceConnected in a static field and
 * creates a session from it lazily. Callers then prefetch a URL into that session and take it for
 * one launch. Because the fields are static, the client from any connected instance serves every
 * caller. takeSession clears the session, so the next mayLaunchUrl creates a fresh one.
 */
package com.netease.mpay.oversea;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsWarmer extends CustomTabsServiceConnection {

    private static CustomTabsClient client;
    private static CustomTabsSession session;

    /**
     * When no client is connected, createSession leaves the session null and the hint is skipped
     * without error.
     */
    public static void mayLaunchUrl(Uri uri) {
        if (session == null) {
            createSession();
        }
        if (session != null) {
            session.mayLaunchUrl(uri, null, null);
        }

    }

    private static void createSession() {
        if (session == null && client != null) {
            session = client.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                }
            });
        }
    }


    /**
     * Hands the session over and clears the field, so a second call returns null until
     * mayLaunchUrl creates another.
     */
    public static CustomTabsSession takeSession() {
        CustomTabsSession session = CustomTabsWarmer.session;
        CustomTabsWarmer.session = null;
        return session;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
        client = customTabsClient;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears only the client; a session already created stays until it is taken.
        client = null;
    }
}
