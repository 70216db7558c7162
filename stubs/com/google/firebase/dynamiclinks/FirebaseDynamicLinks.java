// Stands in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links, not served here): a
// dynamic link is read from the intent's data, the long form (https://<domain>/?link=...&amv=...&utm_*=...);
// an intent without one gives null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks sInstance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDynamicLinks();
        }
        return sInstance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        if (link == null) {
            return Tasks.forResult(null);
        }
        Bundle utm = new Bundle();
        for (String name : data.getQueryParameterNames()) {
            if (name.startsWith("utm_")) {
                utm.putString(name, data.getQueryParameter(name));
            }
        }
        int minVersion = 0;
        try {
            minVersion = Integer.parseInt(data.getQueryParameter("amv"));
        } catch (NumberFormatException e) {
            // no minimum version in the link
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link), System.currentTimeMillis(), minVersion, data, utm));
    }
}
